/*
 * Starts the app against the analytics back end, reports three purchases and checks what the
 * AppsFlyer library recorded. Only the launch, carrying the SDK's customer user id, and the one
 * purchase with a nonzero price and a currency should reach it. The log line shows the purchase
 * call still went to the other analytics agents.
 */
package com.privotec.publishingsdk.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.appsflyer.AppsFlyerLib;
import com.privotec.mpandroid.AnalyticsBackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerImplTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		AnalyticsBackEnd.finish(mApp);
	}

	@Test
	public void launchIsTrackedOnceFetchedAndPricedPurchasesAreReported() throws Exception {
		mApp = AnalyticsBackEnd.start();
		String userId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
		// The zero-priced purchase and the one with an empty currency are expected to be left out
		// of the AppsFlyer reports checked below.
		ServiceManager.instance().getAnalytics().reportPurchase("0", "USD", "free");
		ServiceManager.instance().getAnalytics().reportPurchase("1.99", "", "noCurrency");
		ServiceManager.instance().getAnalytics().reportPurchase("0.99", "EUR", "coins");
		// The condition is never true, so this just waits out its 300 ms limit while the reports
		// are delivered.
		Harness.runUntil(() -> false, 300);

		assertTrue(AppsFlyerLib.reports().contains("launch key=standin-appsflyer-dev-key customerUserId=" + userId));
		assertEquals("[purchase value=0.99 currency=EUR key=standin-appsflyer-dev-key]",
				AppsFlyerLib.reports().stream().filter(r -> r.startsWith("purchase")).collect(Collectors.toList()).toString());
		assertTrue(Harness.logged("AnalyticsImpl", "Log: reportPurchase sent to: FlurryTTAgent, TTAnalyticsAgent"));
	}
}
