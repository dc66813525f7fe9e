// Stand-in for Google Play services' GooglePlayServicesUtil: names a connection error code.
package com.google.android.gms.common;

public class GooglePlayServicesUtil {
	public static String getErrorString(int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SIGN_IN_REQUIRED :
				return "SIGN_IN_REQUIRED";
			case ConnectionResult.NETWORK_ERROR :
				return "NETWORK_ERROR";
			// Only two codes are named here; the real helper names every code.
			default :
				return "UNKNOWN_ERROR_CODE";
		}
	}
}
