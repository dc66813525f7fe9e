/*
 * Robolectric tests of the rewarded-ads service. Each test starts a fresh MainActivity and waits
 * for "adIsReady", then drives the service through RewardedAdsServiceBridge as the game does. It
 * checks the ordered callbacks recorded in RewardedAdsDelegateWrapperJni.received and the log
 * lines of each provider. AdColony.viewToEnd decides whether the shown ad plays to its end, which
 * chooses between adShouldReward and adShouldNotReward, and tearDown puts it back to true.
 */
package com.privotec.publishingsdk.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceImplTest {

	private ActivityController<MainActivity> mApp;
	private final RewardedAdsServiceBridge mGame = new RewardedAdsServiceBridge();

	@Before
	public void setUp() throws Exception {
		// The combined status is static in AdsProviderDelegate; each test starts a fresh app.
		Field status = AdsProviderDelegate.class.getDeclaredField("mStatus");
		status.setAccessible(true);
		status.set(null, -1);
		// Cleared so the wait below sees this app's "adIsReady", not one left by an earlier test.
		RewardedAdsDelegateWrapperJni.received.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		assertTrue(Harness.runUntil(() -> received("adIsReady") && mGame.isAdReady(), 5000));
	}

	@After
	public void tearDown() {
		// Restores the ad to play to the end after a test that turned it off.
		AdColony.viewToEnd = true;
		Harness.finish(mApp);
	}

	private static boolean received(String call) {
		return RewardedAdsDelegateWrapperJni.received.contains(call);
	}

	private RewardedAdsServiceImpl service() {
		return (RewardedAdsServiceImpl) ServiceManager.instance().getRewardedAdsService();
	}

	/**
	 * Clears the record first, so after the wait the list holds the callbacks of this one show
	 * only.
	 */
	private void showAndClose() {
		RewardedAdsDelegateWrapperJni.received.clear();
		mGame.showAd();
		assertTrue(Harness.runUntil(() -> received("adDidClose"), 5000));
	}

	@Test
	public void gameShowsFirstReadyProvidersAdAndIsRewarded() {
		mGame.showAd();
		// Runs main-looper tasks one at a time, at most 20, until AdColony logs "Ad will show", so
		// isAdPlaying is checked while the ad is still on screen.
		for (int i = 0; i < 20 && !Harness.logged("AdColonyDelegate", "Ad will show"); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(mGame.isAdPlaying());
		assertTrue(Harness.runUntil(() -> received("adDidClose"), 5000));
		// "adIsReady" from setUp is still first because the list was not cleared before this show.
		assertEquals(Arrays.asList("adIsReady", "adWillShow", "adShouldReward", "adDidClose"),
				RewardedAdsDelegateWrapperJni.received);
		assertFalse(mGame.isAdPlaying());
		assertTrue(Harness.logged("AdColonyDelegate", "Ad will show"));
		// Vungle was not used, since AdColony was ready and is tried first.
		assertFalse(Harness.logged("VungleDelegate", "Ad will show"));
		assertTrue(Harness.runUntil(() -> Harness.logged("AdColonyBridge", "onResume"), 5000));
	}

	@Test
	public void providerDisabledThroughUpdateIsSkipped() {
		// Index 0 is driven as AdColony and index 1 as Vungle by the update calls below.
		AdsProviderBridge adColony = service().mProviders.get(0);
		AdsProviderBridge vungle = service().mProviders.get(1);
		// With AdColony off, Vungle keeps the service ready and serves the next show.
		adColony.update(false, "AdColony");
		assertTrue(mGame.isAdReady());
		showAndClose();
		assertEquals(Arrays.asList("adWillShow", "adShouldReward", "adDidClose"), RewardedAdsDelegateWrapperJni.received);
		assertTrue(Harness.logged("VungleDelegate", "Ad will show"));
		assertFalse(Harness.logged("AdColonyDelegate", "Ad will show"));

		RewardedAdsDelegateWrapperJni.received.clear();
		// Turning off both providers makes the service report "adIsNotReady"; turning AdColony
		// back on reports "adIsReady", in that order.
		vungle.update(false, "Vungle");
		assertFalse(mGame.isAdReady());
		adColony.update(true, "AdColony");
		assertTrue(mGame.isAdReady());
		assertTrue(Harness.runUntil(() -> RewardedAdsDelegateWrapperJni.received.size() >= 2, 5000));
		assertEquals(Arrays.asList("adIsNotReady", "adIsReady"), RewardedAdsDelegateWrapperJni.received);

		// AdColony without its keys stays disabled, and update, pause and resume leave it alone.
		AdColonyBridge unconfigured = new AdColonyBridge();
		// A configuration helper built on an empty map gives the bridge no keys.
		unconfigured.init(new AdsProviderDelegate(new AppRewardedAdsDelegate(mApp.get()), true),
				new ConfigurationFetcherHelper(new HashMap<String, Object>(), null, null), mApp.get());
		unconfigured.update(true, "AdColony");
		unconfigured.update(false, "AdColony");
		unconfigured.onPaused();
		unconfigured.onResume(AppLifeCycleResumeState.ALCRS_RESUME);
		assertFalse(unconfigured.isAdReady());
	}

	@Test
	public void notReadyWhileOffline() {
		Context context = mApp.get();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast tells the SDK the device is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Harness.runUntil(() -> received("adIsNotReady"), 5000));
		assertFalse(mGame.isAdReady());
		// Showing while not ready must not start an ad; the short wait gives it time to do so if
		// it would.
		mGame.showAd();
		Harness.runUntil(() -> false, 200);
		assertFalse(received("adWillShow"));
	}

	@Test
	public void adClosedWithoutRewardGivesShouldNotReward() {
		// The ad closes before its end, so the game gets adShouldNotReward instead of
		// adShouldReward.
		AdColony.viewToEnd = false;
		showAndClose();
		assertEquals(Arrays.asList("adWillShow", "adShouldNotReward", "adDidClose"), RewardedAdsDelegateWrapperJni.received);
	}
}
