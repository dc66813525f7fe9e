/*
 * Connects to a social game service for scores, leaderboards and achievements. The score and
 * achievement calls return a boolean, and the activity's results come in through onActivityResult.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService {
	void connect();
	void fullConnect();
	void disConnect();
	String getUserName();
	boolean submitScore(String leaderboard, int score);
	boolean unlockAchievement(String achievement);
	boolean revealAchievement(String achievement);
	boolean submitAchievements(String achievement, int steps);
	boolean showLeaderboards(String leaderboard);
	boolean showAchievements();
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
