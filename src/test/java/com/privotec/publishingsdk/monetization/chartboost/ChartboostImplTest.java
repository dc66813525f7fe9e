/*
 * Checks that the levelEnd location still becomes ready when its promotion page fails to download,
 * with Chartboost showing an interstitial in its place. The interstitial is shown through the
 * bridge, added to the content view and removed again when clicked.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChartboostImplTest {
	private static final List<String> received = LocationMgrDelegateWrapperJni.received;
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void chartboostStandsInForAMissingPromotionPage() {
		BackEnd.start();
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
		LocationMgrServiceBridge bridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
		// The location reports ready value 1 even though the promotion page download failed, as
		// the log check below shows.
		assertTrue(Harness.runUntil(() -> bridge.isLocationReady("levelEnd") == 1, 20000));
		// the stand-in has no promotion page for levelEnd
		assertTrue(Harness.logged("PromotionPageImpl", "failed to download content.json"));
		assertTrue(received.contains("onLocationLoaded levelEnd 1"));

		// Cleared so the show and close calls are checked on their own.
		received.clear();
		assertEquals(1, bridge.show("levelEnd"));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown levelEnd 1"), 5000));
		ViewGroup content = mApp.get().findViewById(android.R.id.content);
		// The shown interstitial is the last child added to the content view.
		View interstitial = content.getChildAt(content.getChildCount() - 1);
		// Not a web view, so this is not a promotion page.
		assertFalse(interstitial instanceof WebView);

		interstitial.performClick();
		assertTrue(Harness.runUntil(() -> received.contains("onLocationClosed levelEnd 1"), 5000));
		// After the close the view has been taken out of the content view.
		assertNull(interstitial.getParent());
	}
}
