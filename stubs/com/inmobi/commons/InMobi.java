// Stand-in for the InMobi 4.x SDK's entry point (com.inmobi.commons.InMobi): nothing to set up,
// it reports a 4.x version as the AdMob adaptors require.
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi {
	private InMobi() {
	}

	public static void initialize(Activity activity, String siteId) {
	}

	public static String getVersion() {
		return "4.5.0";
	}
}
