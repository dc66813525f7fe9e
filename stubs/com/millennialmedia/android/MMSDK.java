// Stand-in for the Millennial Media 5.x SDK's settings (com.millennialmedia.android.MMSDK).
package com.millennialmedia.android;

public final class MMSDK {
	private MMSDK() {
	}

	/** The view id a Millennial banner is given. */
	public static int getDefaultAdId() {
		return 1;
	}
}
