/*
 * Checks the interstitials location. Through the bridge, gameOver loads with ready value 3, shows,
 * closes on a click and then loads again. Built directly with one provider that has an empty ad
 * tag and one whose class does not exist, the location reports a failure each time it is set. A
 * dynamic proxy records the direct instance's delegate calls instead of the native side.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.view.View;
import android.view.ViewGroup;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsImplTest {
	private static final List<String> received = LocationMgrDelegateWrapperJni.received;
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	private void start() {
		BackEnd.start();
		received.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void gameOverInterstitialLoadsShowsClosesAndLoadsAgain() {
		start();
		LocationMgrServiceBridge bridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
		// an interstitial plays music: source exists (1) | playing music (2)
		assertTrue(Harness.runUntil(() -> bridge.isLocationReady("gameOver") == 3, 20000));
		assertTrue(received.contains("onLocationLoaded gameOver 3"));

		assertEquals(3, bridge.show("gameOver"));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown gameOver 3"), 5000));
		ViewGroup content = mApp.get().findViewById(android.R.id.content);
		View interstitial = content.getChildAt(content.getChildCount() - 1);
		// Cleared before the click so the first recorded call is the close, followed by the
		// reload.
		received.clear();
		interstitial.performClick();
		assertTrue(Harness.runUntil(() -> received.contains("onLocationLoaded gameOver 3"), 5000));
		assertEquals("onLocationClosed gameOver 3", received.get(0));
		// The closed interstitial has been removed from the content view.
		assertNull(interstitial.getParent());
	}

	@Test
	public void aProviderThatFailsToLoadFailsTheLocation() throws Exception {
		start();
		// A thread-safe list, since delegate calls may come from other threads while the test
		// polls it.
		List<String> calls = new CopyOnWriteArrayList<String>();
		// Every delegate method called on the proxy is recorded as its name followed by its first
		// argument.
		LocationInternalDelegate recorder = (LocationInternalDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {LocationInternalDelegate.class}, (proxy, method, args) -> calls.add(method.getName() + " " + args[0]));
		// an AdMob ad unit without an id, and a provider class that is not there
		JSONArray providers = new JSONArray("[{\"className\": \"" + AdMobInterstitialsProvider.class.getName() + "\", \"adTag\": \"\"},"
				+ " {\"className\": \"com.privotec.NoSuchProvider\", \"adTag\": \"x\"}]");
		// The configuration map holds only the providers array; the life-cycle manager comes from
		// the running app.
		InterstitialsImpl interstitials = new InterstitialsImpl(new PublishingSDKAppInfo(mApp.get()), Map.of("providers", providers),
				ServiceManager.instance().getAppLifeCycleMgr(), "en", recorder);
		interstitials.setLocation("gameOver");
		assertTrue(Harness.runUntil(() -> calls.contains("onLocationFailed gameOver"), 5000));
		// A failed location is neither ready nor shown.
		assertFalse(interstitials.isLocationReady("gameOver"));
		assertFalse(interstitials.show("gameOver"));

		// set again (a new configuration), the provider tries again and fails again
		calls.clear();
		interstitials.setLocation("gameOver");
		assertTrue(Harness.runUntil(() -> calls.contains("onLocationFailed gameOver"), 5000));
	}
}
