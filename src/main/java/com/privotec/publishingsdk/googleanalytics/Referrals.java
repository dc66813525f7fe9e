package com.privotec.publishingsdk.googleanalytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Install referral tracking for a Google Analytics tracking id: the install referrer that Android
 * delivers with com.android.vending.INSTALL_REFERRER is reported once, with the tracking id,
 * through the SDK's analytics. ServiceManager keeps no reference; the registered receiver does.
 */
public class Referrals {
	private static final String TAG = Referrals.class.getSimpleName();
	public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	public static final String EXTRA_REFERRER = "referrer";
	public static final String EVENT_INSTALL_REFERRER = "Install Referrer";

	private final String mTrackingId;
	private boolean mReported;

	public Referrals(Activity activity, String trackingId) {
		mTrackingId = trackingId;
		// The receiver unregisters itself from this same context after its first report.
		final Context context = activity;
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String referrer = intent.getStringExtra(EXTRA_REFERRER);
				// An empty referrer does not count; the receiver stays registered for a later
				// broadcast.
				if (referrer == null || referrer.isEmpty()) {
					Log.w(TAG, "install referrer without a referrer - ignored");
					return;
				}
				// a broadcast already queued when the first was taken still arrives here
				if (mReported) {
					return;
				}
				// Set before unregistering, so no later broadcast reports a second time.
				mReported = true;
				context.unregisterReceiver(this);
				report(referrer);
			}
		}, new IntentFilter(ACTION_INSTALL_REFERRER));
	}

	private void report(String referrer) {
		ServiceManager serviceManager = ServiceManager.instance();
		// Without a ServiceManager the referrer is dropped; mReported is already set, so it is not
		// tried again.
		if (serviceManager == null) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("Tracking ID", mTrackingId);
		params.put("Referrer", referrer);
		serviceManager.getAnalytics().logEvent(EVENT_INSTALL_REFERRER, params, false);
		Log.d(TAG, "install referrer reported for " + mTrackingId + ": " + referrer);
	}
}
