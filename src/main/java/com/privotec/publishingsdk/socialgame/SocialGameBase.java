/*
 * Default social-game backend that does nothing: each boolean action returns false, getUserName
 * returns an empty string, and the void methods are empty. GoogleServiceBridge overrides these,
 * and SocialGameServiceImpl keeps this class when it builds no bridge.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;

import java.util.Map;

public class SocialGameBase {
	/**
	 * Request codes 1661, 1662 and 1663 let onActivityResult tell the resolution dialog,
	 * leaderboard screen and achievement screen apart.
	 */
	public static final int REQUEST_CODE_RESOLVE_ERR = 1661;
	public static final int REQUEST_LEADERBOARD = REQUEST_CODE_RESOLVE_ERR + 1;
	public static final int REQUEST_ACHIEVEMENTS = REQUEST_CODE_RESOLVE_ERR + 2;

	public SocialGameBase() {
	}

	public void connect() {

	}

	public void disConnect() {

	}

	public void fullConnect() {

	}

	public String getUserName() {
		return "";
	}

	public void init(SocialGameDelegate delegate,
			Map<String, Object> leaderboard, Map<String, Object> achievements,
			Activity context) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public boolean revealAchievement(String achievementName) {
		return false;
	}

	public boolean showAchievements() {
		return false;
	}

	public boolean showLeaderboards(String leaderboardName) {
		return false;
	}

	public boolean submitAchievements(String achievementName, int score) {
		return false;
	}

	public boolean submitScore(String leaderboardName, int score) {
		return false;
	}

	public boolean unlockAchievement(String achievementName) {
		return false;
	}
}
