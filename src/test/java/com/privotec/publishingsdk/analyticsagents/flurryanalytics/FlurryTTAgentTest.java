/*
 * Checks the Flurry agent through FlurryAgent's recorded calls. A session is active after start
 * with the configured key, an event's JSON parameters arrive as a map, and finishing the app ends
 * the session.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.flurry.android.FlurryAgent;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class FlurryTTAgentTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	@Test
	public void sessionRunsWithTheConfiguredKeyAndEventsReachFlurry() throws Exception {
		mApp = AnalyticsBackEnd.start();
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals("STANDINFLURRYKEY0000", FlurryAgent.apiKey());

		ServiceManager.instance().getAnalytics().logEvent(1, "FlurryJob", new JSONObject().put("Count", 2), false);
		// The JSON {"Count":2} is recorded as the map {Count=2}, and it is checked with no looper
		// wait.
		assertTrue(FlurryAgent.events().contains("logEvent FlurryJob {Count=2}"));

		// Finished here rather than in tearDown, so the session's end can be asserted.
		Harness.finish(mApp);
		assertFalse(FlurryAgent.isSessionActive());
	}
}
