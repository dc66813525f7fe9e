// Stand-in for the game's native (cocos2d-x C++) side of RewardedAdsDelegateWrapperJni, which is not
// rebuilt: it keeps, in order, the rewarded ad calls the game receives, and logs each one.
package com.privotec.mobile.acs.services;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RewardedAdsDelegateWrapperJni {
	private static final String TAG = "RewardedAdsDelegateWrapperJni";

	/** The calls the native side received, oldest first. */
	public static final List<String> received = new CopyOnWriteArrayList<String>();

	public RewardedAdsDelegateWrapperJni() {
	}

	private static void receive(String call) {
		received.add(call);
		Log.i(TAG, call);
	}

	public void adIsReady() {
		receive("adIsReady");
	}

	public void adIsNotReady() {
		receive("adIsNotReady");
	}

	public void adWillShow() {
		receive("adWillShow");
	}

	public void adDidClose() {
		receive("adDidClose");
	}

	public void adShouldReward() {
		receive("adShouldReward");
	}

	public void adShouldNotReward() {
		receive("adShouldNotReward");
	}
}
