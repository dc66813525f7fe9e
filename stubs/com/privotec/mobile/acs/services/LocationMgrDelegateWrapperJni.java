// Stand-in for the game's native (cocos2d-x C++) side of LocationMgrDelegateWrapperJni, which is not
// rebuilt: it keeps, in order, the location calls the game receives, and logs each one.
package com.privotec.mobile.acs.services;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationMgrDelegateWrapperJni {
	private static final String TAG = "LocationMgrDelegateWrapperJni";

	/** The calls the native side received, oldest first, e.g. "onLocationLoaded sessionStart 1". */
	public static final List<String> received = new CopyOnWriteArrayList<String>();

	public LocationMgrDelegateWrapperJni() {
	}

	private static void receive(String call) {
		received.add(call);
		Log.i(TAG, call);
	}

	public void onConfigurationLoaded() {
		receive("onConfigurationLoaded");
	}

	public void onLocationLoaded(String location, long sourceAttributes) {
		receive("onLocationLoaded " + location + " " + sourceAttributes);
	}

	public void onLocationFailed(String location, String error) {
		receive("onLocationFailed " + location + " " + error);
	}

	public void onLocationShown(String location, long sourceAttributes) {
		receive("onLocationShown " + location + " " + sourceAttributes);
	}

	public void onLocationShowFailed(String location, long sourceAttributes) {
		receive("onLocationShowFailed " + location + " " + sourceAttributes);
	}

	public void onLocationClosed(String location, long sourceAttributes) {
		receive("onLocationClosed " + location + " " + sourceAttributes);
	}
}
