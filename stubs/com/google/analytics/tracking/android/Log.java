// Stand-in for Google Analytics' (v2/v3) Log helper, not served by any registry: hands on to
// android.util.Log.
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String message) {
		android.util.Log.e("GoogleAnalytics", message);
	}
}
