/*
 * Checks that DeltaDNA events and engagement requests are posted to the back end under the
 * customer user id, and that the same id comes back after the app is finished and started again.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import static com.privotec.mpandroid.AnalyticsBackEnd.reached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DeltaDNAAgentTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	@Test
	public void eventsAndEngagementsArePostedWithOneUserIdPerInstall() throws Exception {
		mApp = AnalyticsBackEnd.start();
		String userId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
		ServiceManager.instance().getAnalytics().logComplexEvent("ddnaJob", new JSONObject().put("missionID", "m1"));
		ServiceManager.instance().getAnalytics().requestEngagement("ddnaOffer", new JSONObject().put("level", 2));
		// The engage post begins with path and environment key, then a body with the decision
		// point followed by the user id; startsWith fixes that field order.
		String engage = "/deltadna/engage/standin-deltadna-env-key {\"decisionPoint\":\"ddnaOffer\",\"userID\":\"" + userId + "\"";
		assertTrue(Harness.runUntil(() -> BackEnd.start().posts().stream().anyMatch(p -> p.startsWith(engage)), 5000));
		assertEquals("D", reached("ddnaJob"));
		assertTrue(BackEnd.start().posts().stream().anyMatch(p -> p.startsWith("/deltadna/collect/standin-deltadna-env-key {")
				&& p.contains("\"ddnaJob\",\"userID\":\"" + userId + "\"") && p.contains("\"eventParams\":{\"missionID\":\"m1\"}")));
		// The first run ends here, so the second start reads the id the first one kept; tearDown
		// then finishes only the second app.
		Harness.finish(mApp);

		mApp = AnalyticsBackEnd.start();
		assertEquals(userId, ServiceManager.instance().getAnalyticsExt().getCustomerUserId());
	}
}
