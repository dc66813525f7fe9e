/*
 * Runs the app through AnalyticsBackEnd and checks how Analytics routes events. Bitmap values
 * choose the agents an event reaches, empty sections in a newly served configuration remove
 * agents, and a timed event is sent again when it ends. reached(name) returns the letters recorded
 * for an event name, and the asserts compare those letters.
 */
package com.privotec.publishingsdk.analytics;

import static com.privotec.mpandroid.AnalyticsBackEnd.reached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.flurry.android.FlurryAgent;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsImplTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	/**
	 * Joins the reached letters of all six events with spaces, in the order they are logged below.
	 */
	private static String reachedAll() {
		return String.join(" ", reached("Bit1"), reached("Bit2"), reached("Bit4"), reached("Bits3"), reached("Complex"), reached("Bit7"));
	}

	@Test
	public void eventsGoToTheAgentsTheBitmapNamesAndEngagementToDeltaDna() throws Exception {
		mApp = AnalyticsBackEnd.start();
		Analytics analytics = ServiceManager.instance().getAnalytics();
		analytics.logEvent(1, "Bit1", null, false);
		analytics.logEvent(2, "Bit2", null, false);
		analytics.logEvent(4, "Bit4", null, false);
		analytics.logEvent("Bits3", new HashMap<String, String>(), false);
		analytics.logComplexEvent("Complex", new JSONObject());
		analytics.logEvent(7, "Bit7", new JSONObject().put("k", "v"), false);
		assertTrue(analytics.requestEngagement("offer", new JSONObject()));
		// The pairs are Bit1 F, Bit2 T, Bit4 D, Bits3 (no bitmap) FT, Complex D, and Bit7 FTD,
		// since 7 is 1+2+4. The wait also needs an engage post carrying the decision point.
		assertTrue(Harness.runUntil(() -> "F T D FT D FTD".equals(reachedAll()) && BackEnd.start().posts().stream()
				.anyMatch(p -> p.startsWith("/deltadna/engage/") && p.contains("\"decisionPoint\":\"offer\"")), 5000));
		// Runs the looper 200 ms more so a late extra delivery would change the string before the
		// second assert.
		Harness.runUntil(() -> false, 200);
		assertEquals("F T D FT D FTD", reachedAll());
		AnalyticsExt ext = ServiceManager.instance().getAnalyticsExt();
		assertTrue(ext.isFlurrySessionActive());
		assertEquals("STANDINFLURRYKEY0000", ext.getFlurryAPIKey());
		assertTrue(BackEnd.start().posts().stream().anyMatch(p -> p.contains("\"userID\":\"" + ext.getCustomerUserId() + "\"")));
	}

	@Test
	public void emptySectionsRemoveAgentsAndTheTTAgentIsFlushedFirst() throws Exception {
		mApp = AnalyticsBackEnd.start();
		Analytics analytics = ServiceManager.instance().getAnalytics();
		analytics.logEvent(2, "BeforeRemoval", null, false);
		Harness.runUntil(() -> reached("BeforeRemoval").equals("T"), 5000);

		// a new session fetches the server's new configuration
		AnalyticsBackEnd.serve(new JSONObject("{\"flurry\": {}, \"ttAnalytics\": {}, \"deltaDna\": {\"key\": \"\"}}"));
		((AppLifeCycleDelegate) ServiceManager.instance().getConfigurationFetcher()).onResume(AppLifeCycleResumeState.ALCRS_NEW_SESSION);
		// The event buffered before the change must be submitted to Kinesis even though its agent
		// is being removed.
		assertTrue(Harness.runUntil(() -> KinesisRecorder.submitted().stream().anyMatch(r -> r.contains("\"BeforeRemoval\"")), 5000));

		AnalyticsExt ext = ServiceManager.instance().getAnalyticsExt();
		assertNull(ext.getFlurryAPIKey());
		assertNull(ext.getCustomerUserId());
		Harness.runUntil(() -> false, 300);
		analytics.logEvent(7, "AfterRemoval", null, false);
		Harness.runUntil(() -> false, 300);
		// With all three sections emptied no agent remains, so even value 7 reaches nothing and
		// reached gives an empty string.
		assertEquals("", reached("AfterRemoval"));
	}

	@Test
	public void timedEventIsSentWithItsDurationWhenEnded() throws Exception {
		mApp = AnalyticsBackEnd.start();
		Analytics analytics = ServiceManager.instance().getAnalytics();
		Map<String, String> params = new HashMap<String, String>();
		params.put("Stage", "1");
		analytics.logEvent("Timed", params, true);
		Harness.runUntil(() -> false, 300);
		// When logged, the timed event has only the letter F; the T is added once endLogEvent
		// runs.
		assertEquals("F", reached("Timed"));
		assertTrue(FlurryAgent.events().contains("logEvent Timed {Stage=1} timed"));

		analytics.endLogEvent("Timed", new HashMap<String, String>());
		assertTrue(Harness.runUntil(() -> reached("Timed").equals("FT"), 5000));
		assertTrue(FlurryAgent.events().contains("endTimedEvent Timed {}"));
		// The ended event carries a duration starting with 0 and the parameters given at start,
		// not the empty map passed to endLogEvent.
		assertTrue(Harness.logged("TTAnalyticsAgent", "\"eventDuration\":\"0"));
		assertTrue(Harness.logged("TTAnalyticsAgent", "\"Stage\":\"1\""));
	}
}
