/*
 * Implements SocialGameService by passing each call unchanged to one SocialGameBase chosen in the
 * constructor. A store string containing "google" and not "amazon" selects GoogleServiceBridge,
 * which is initialised at once; otherwise the base that does nothing stays, and every call returns
 * its default.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

public class SocialGameServiceImpl implements SocialGameService {
	private SocialGameBase mSocialGame;

	public SocialGameServiceImpl(SocialGameDelegate delegate,
			Map<String, Object> leaderboard, Map<String, Object> achievements,
			Activity activity) {
		String store = "google";
		// The default instance keeps mSocialGame non-null, so the forwarding methods never see
		// null.
		this.mSocialGame = new SocialGameBase();
		// With store set to "google" the check passes, so the bridge replaces the default and
		// receives the delegate, maps and activity through init.
		if (store != null && !store.contains("amazon")
				&& store.contains("google")) {
			this.mSocialGame = new GoogleServiceBridge();
			this.mSocialGame.init(delegate, leaderboard, achievements, activity);
		}
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public void connect() {
		this.mSocialGame.connect();
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public void disConnect() {
		this.mSocialGame.disConnect();
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public void fullConnect() {
		this.mSocialGame.fullConnect();
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public String getUserName() {
		return this.mSocialGame.getUserName();
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The hosting activity must route its results through here so the bridge can clear its
		// resolving flag and report closed screens.
		this.mSocialGame.onActivityResult(requestCode, resultCode, data);
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean revealAchievement(String achievementName) {
		return this.mSocialGame.revealAchievement(achievementName);
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean showAchievements() {
		return this.mSocialGame.showAchievements();
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean showLeaderboards(String leaderboardName) {
		return this.mSocialGame.showLeaderboards(leaderboardName);
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean submitAchievements(String achievementName, int score) {
		return this.mSocialGame.submitAchievements(achievementName, score);
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean submitScore(String leaderboardName, int score) {
		return this.mSocialGame.submitScore(leaderboardName, score);
	}

	@Override // com.privotec.publishingsdk.services.SocialGameService
	public boolean unlockAchievement(String achievementName) {
		return this.mSocialGame.unlockAchievement(achievementName);
	}
}
