/*
 * Sends install referrer broadcasts to the running app and checks the Flurry events. Exactly one
 * Install Referrer event is expected, with the first referrer that was present and the tracking
 * id.
 */
package com.privotec.publishingsdk.googleanalytics;

import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ReferralsTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	@Test
	public void installReferrerIsReportedOnceWithTheTrackingId() throws Exception {
		mApp = AnalyticsBackEnd.start();
		// This broadcast has no referrer extra and is expected to produce no event.
		mApp.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		mApp.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a"));
		// A second referrer after one was reported is expected to be dropped.
		mApp.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=b"));
		// Waits out 300 ms so the broadcasts are handled before the events are read.
		Harness.runUntil(() -> false, 300);

		assertEquals("[logEvent Install Referrer {Referrer=utm_source=a, Tracking ID=UA-00000000-1}]", FlurryAgent.events().stream()
				.filter(e -> e.contains("Install Referrer")).collect(Collectors.toList()).toString());
	}
}
