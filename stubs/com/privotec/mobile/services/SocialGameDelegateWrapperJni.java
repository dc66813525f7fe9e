// Stand-in for the game's native (cocos2d-x C++) side of the social game delegate: keeps each call
// it receives, in order, in CALLS so a run and tests can show what the game got.
package com.privotec.mobile.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocialGameDelegateWrapperJni {
	public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

	public SocialGameDelegateWrapperJni() {
	}

	public void achievementsDidClose(boolean achievementsShown) {
		CALLS.add("achievementsDidClose(" + achievementsShown + ")");
	}

	public void achievementsWillShow() {
		CALLS.add("achievementsWillShow");
	}

	public void connectDialogDidClose() {
		CALLS.add("connectDialogDidClose");
	}

	public void connectDialogWillShow() {
		CALLS.add("connectDialogWillShow");
	}

	public void connectionFailed(String errorStr) {
		CALLS.add("connectionFailed(" + errorStr + ")");
	}

	public void leaderboardDidClose(boolean leaderboardShown) {
		CALLS.add("leaderboardDidClose(" + leaderboardShown + ")");
	}

	public void leaderboardWillShow() {
		CALLS.add("leaderboardWillShow");
	}

	public void socialServiceConnected() {
		CALLS.add("socialServiceConnected");
	}
}
