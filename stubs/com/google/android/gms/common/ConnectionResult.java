// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient connect failed. A
// resolution is the sign-in screen, an intent the activity starts for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	private final int mErrorCode;
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (mResolution != null) {
			// Starts a plain Intent here; the real result sends its PendingIntent.
			activity.startActivityForResult(mResolution, requestCode);
		}
	}
}
