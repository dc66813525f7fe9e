/*
 * Captures once, at construction, the activity, its package name, version name and cache directory
 * path, which the SDK then reads through getters.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class PublishingSDKAppInfo {

	private static final String TAG = "PublishingSDKAppInfo";

	private final Activity mActivity;
	private final String mAppId;
	private final String mAppVer;
	private final String mCacheDir;

	public PublishingSDKAppInfo(Activity activity) {
		mActivity = activity;
		mAppId = activity.getPackageName();
		String version = null;
		try {
			version = activity.getPackageManager().getPackageInfo(mAppId, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "version name not found: " + e.getMessage());
		}
		// Null when the package manager cannot find the app's own package; the error is only
		// logged.
		mAppVer = version;
		mCacheDir = activity.getCacheDir().getAbsolutePath();
	}

	public Activity getActivity() {
		return mActivity;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAppVer() {
		return mAppVer;
	}

	public String getCacheDir() {
		return mCacheDir;
	}
}
