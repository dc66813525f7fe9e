/*
 * Checks the buy-me and rate-me popup flags of the external configuration service. The flags read
 * from the bundled configuration hold until the server's externalConfiguration section arrives and
 * overrides the keys it contains. A bundled section that is empty leaves both popups enabled.
 */
package com.privotec.publishingsdk.configurationfetcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;

import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;

@RunWith(RobolectricTestRunner.class)
public class ExternalConfigurationTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	@Test
	public void flagsFromPsdkJsonOverriddenByServerSection() {
		BackEnd.start();
		// Created and started but not resumed, so only the bundled flags are in effect: buy-me
		// off, rate-me on.
		mApp = Robolectric.buildActivity(MainActivity.class).create().start();
		ExternalConfigurationService ext = ServiceManager.instance().getExtConfiguration();
		assertFalse(ext.isBuyMePopupEnabled());
		assertTrue(ext.isRateMePopupEnabled());

		mApp.resume();
		// the server's externalConfiguration has rateMePopupEnabled only
		assertTrue(Harness.runUntil(() -> !ext.isRateMePopupEnabled(), 10000));
		// The server section has no buy-me key, so the bundled value stays.
		assertFalse(ext.isBuyMePopupEnabled());
		// Waits for the SDK to report ready before tearDown; the result is not asserted.
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 10000);
	}

	@Test
	public void anEmptySectionLeavesBothPopupsEnabled() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		Method setup = ServiceManager.class.getDeclaredMethod("setup", String.class, Activity.class,
				StartupDelegate.class, String.class);
		setup.setAccessible(true);
		String json = "{\"global\":{\"store\":\"amazon\",\"language\":\"en\",\"orientation\":\"landscape\"},"
				+ "\"configurationFetcher\":{\"serverDomain\":\"localhost:18443\"},\"externalConfiguration\":{}}";
		// Calls the static private setup directly with an empty externalConfiguration section, so
		// no activity controller is involved.
		ServiceManager sm = (ServiceManager) setup.invoke(null, json, activity, activity, null);
		try {
			assertTrue(sm.getExtConfiguration().isBuyMePopupEnabled());
			assertTrue(sm.getExtConfiguration().isRateMePopupEnabled());
		} finally {
			// tearDown does nothing here because mApp stays null, so the manager is destroyed
			// directly.
			sm.getAppLifeCycleMgr().onDestroy();
		}
	}
}
