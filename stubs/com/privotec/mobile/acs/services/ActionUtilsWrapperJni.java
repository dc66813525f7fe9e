// Stand-in for the game's native (cocos2d-x C++) side behind ActionUtilsWrapperJni, which is not
// rebuilt: it keeps the game's variables (the purchase states the billing service sets, 1 unlocked,
// 0 locked) and, in order, the purchase notifications the game receives, logging each one.
package com.privotec.mobile.acs.services;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionUtilsWrapperJni {
	private static final String TAG = "ActionUtilsWrapperJni";

	/** The game's variables by name. */
	public static final Map<String, Float> VARS = new ConcurrentHashMap<String, Float>();
	/** The notifications the game received, oldest first, e.g. "inAppPurchaseRefund". */
	public static final List<String> RECEIVED = new CopyOnWriteArrayList<String>();

	public ActionUtilsWrapperJni() {
	}

	private static void receive(String call) {
		RECEIVED.add(call);
		Log.i(TAG, call);
	}

	public void setVar(String key, float value) {
		VARS.put(key, value);
	}

	public float getVar(String key) {
		Float value = VARS.get(key);
		return value != null ? value : 0f;
	}

	public void inAppPurchaseComplete(String userDataId) {
		receive("inAppPurchaseComplete " + userDataId);
	}

	public void inAppPurchaseRefund() {
		receive("inAppPurchaseRefund");
	}

	public void notifyInAppPurchaseSuccessSpecific(String userDataId) {
		receive("notifyInAppPurchaseSuccessSpecific " + userDataId);
	}

	public void notifyInAppPurchaseSuccessGeneral() {
		receive("notifyInAppPurchaseSuccessGeneral");
	}

	public void newPurchase(String value) {
		receive("newPurchase " + value);
	}
}
