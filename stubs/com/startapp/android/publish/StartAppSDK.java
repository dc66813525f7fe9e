// Stand-in for the StartApp SDK's entry point (com.startapp.android.publish.StartAppSDK): nothing
// to set up.
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {
	private StartAppSDK() {
	}

	/**
	 * Ignored in this stub, unlike StartApp, whose init registers these app ids.
	 */
	public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
	}
}
