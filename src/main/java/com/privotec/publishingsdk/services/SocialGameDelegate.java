/*
 * Callbacks for connecting to the social service and for its connect, leaderboard and achievement
 * screens opening and closing.
 */
package com.privotec.publishingsdk.services;

public interface SocialGameDelegate {
	void socialServiceConnected();
	void connectionFailed(String error);
	void connectDialogWillShow();
	void connectDialogDidClose();
	void leaderboardWillShow();
	void leaderboardDidClose(boolean signedOut);
	void achievementsWillShow();
	void achievementsDidClose(boolean signedOut);
}
