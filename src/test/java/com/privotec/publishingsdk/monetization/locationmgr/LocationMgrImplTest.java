/*
 * Tests the location manager through the bridge the native side calls, with delegate calls
 * collected in a static list. start() launches the app and waits until the named locations are
 * ready and the SDK reports ready. The tests check that sessionStart loads before the SDK is
 * reported ready and that only one location is in view at a time. They check that callbacks from
 * different threads reach the native side in the order they were made. They also check readiness
 * rules read from a rewritten remote configuration, which tearDown restores along with the copied
 * page directories.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrImplTest {
	/**
	 * Ready value meaning the location's source exists.
	 */
	private static final long EXIST = 1;
	private static final List<String> received = LocationMgrDelegateWrapperJni.received;

	private final File mBackEnd = BackEnd.start().getRoot();
	private final File mRemote = new File(mBackEnd, "remote-config/v3/amazon/com.privotec.mpandroid");
	/**
	 * Promotion page content on the back end, one directory per location.
	 */
	private final File mPages = new File(mBackEnd, "rest/promotions/amazon/com.privotec.mpandroid");
	/**
	 * Original remote configuration saved by readinessRules; when it is set, tearDown writes it
	 * back and deletes the copied page directories.
	 */
	private String mShippedRemote;
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() throws Exception {
		Harness.finish(mApp);
		if (mShippedRemote != null) {
			FileUtils.writeStringToFile(mRemote, mShippedRemote, StandardCharsets.UTF_8);
			FileUtils.deleteDirectory(new File(mPages, "rotate"));
			FileUtils.deleteDirectory(new File(mPages, "bonus"));
		}
	}

	/** Starts the app and waits until the given locations are ready (the SDK too). */
	private LocationMgrServiceBridge start(String... ready) {
		received.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
		LocationMgrServiceBridge bridge = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
		// Every named location must report EXIST before the wait succeeds.
		assertTrue(Harness.runUntil(() -> Arrays.stream(ready).allMatch(l -> bridge.isLocationReady(l) == EXIST), 20000));
		assertTrue(Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 5000));
		return bridge;
	}

	@Test
	public void sessionStartLoadsBeforePsdkReadyAndShowsOnceThroughTheBridge() {
		LocationMgrServiceBridge bridge = start("sessionStart", "levelEnd");
		assertTrue(received.contains("onLocationLoaded sessionStart 1"));
		received.clear();
		// the start waited for the sessionStart location before reporting the SDK ready
		List<String> log = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.toList());
		assertTrue(log.stream().anyMatch(msg -> msg.startsWith("Waiting for sessionStart")));
		int loaded = log.indexOf("onLocationLoaded sessionStart");
		// The load must be logged, and come before onPSDKReady.
		assertTrue(loaded >= 0 && loaded < log.indexOf("onPSDKReady"));

		assertTrue(bridge.isLocationConfigured("sessionStart"));
		assertEquals(EXIST, bridge.show("sessionStart"));
		// While shown, the manager reports its view as visible.
		assertTrue(ServiceManager.instance().getLocationMgr().isViewVisible());
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown sessionStart 1"), 5000));
		// levelEnd is refused because sessionStart is already in view.
		assertEquals(0, bridge.show("levelEnd"));
		assertTrue(Harness.logged("LocationMgrImpl", "levelEnd cant be shown because one of the location is allready in view"));
		// A location that is showing is not ready, and an unknown name is never ready.
		assertEquals(0, bridge.isLocationReady("sessionStart"));
		assertEquals(0, bridge.isLocationReady("unknown"));
	}

	@Test
	public void aFailureFromAWorkerThreadThenALoadOnTheUiThreadReachTheNativeSideInThatOrder() throws Exception {
		start("levelEnd");
		// The private sync manager is the delegate the SDK itself calls, so callbacks can be
		// injected through it.
		Field sync = ServiceManager.class.getDeclaredField("mDelegateSyncMgr");
		sync.setAccessible(true);
		LocationMgrDelegate sdk = (LocationMgrDelegate) sync.get(ServiceManager.instance());
		received.clear();
		Thread worker = new Thread(() -> sdk.onLocationFailed("levelEnd", PublishingSDKErrors.PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR));
		worker.start();
		// Joining makes the failure happen before the load, which is then sent from the test
		// thread.
		worker.join();
		sdk.onLocationLoaded("levelEnd", EXIST);
		// The spaces around the name match only the levelEnd calls.
		Supplier<List<String>> levelEnd = () -> received.stream().filter(call -> call.contains(" levelEnd ")).collect(Collectors.toList());
		assertTrue(Harness.runUntil(() -> levelEnd.get().size() == 2, 5000));
		// The load is the second call, after the failure, so the order was kept.
		assertEquals("onLocationLoaded levelEnd 1", levelEnd.get().get(1));
	}

	@Test
	public void readinessRules() throws Exception {
		mShippedRemote = FileUtils.readFileToString(mRemote, StandardCharsets.UTF_8);
		JSONObject remote = new JSONObject(mShippedRemote);
		// One interval of 2 seconds, Chartboost limited to one appearance per session, and five
		// locations with different sources, start sessions, repeats and a forced one.
		remote.put("locationMgr", new JSONObject("{\"timeIntervalSequence\": [2],"
				+ " \"sources\": {\"chartboost\": {\"numOfAppearancesInSession\": 1}}, \"locations\": {"
				+ " \"sessionStart\": {\"source\": [\"promotionPage\"]}, \"levelEnd\": {\"source\": [\"chartboost\"]},"
				+ " \"rotate\": {\"source\": [\"chartboost\", \"promotionPage\"], \"firstDisplayAtSession\": 1, \"showEveryXDisplays\": 0},"
				+ " \"later\": {\"source\": [\"chartboost\"], \"firstDisplayAtSession\": 2, \"showEveryXDisplays\": 1},"
				+ " \"bonus\": {\"source\": [\"promotionPage\"], \"forceShow\": true}}}"));
		FileUtils.writeStringToFile(mRemote, remote.toString(), StandardCharsets.UTF_8);
		// rotate and bonus get copies of the sessionStart page content so their promotion pages
		// can load.
		FileUtils.copyDirectory(new File(mPages, "sessionStart"), new File(mPages, "rotate"));
		FileUtils.copyDirectory(new File(mPages, "sessionStart"), new File(mPages, "bonus"));
		LocationMgrServiceBridge bridge = start("rotate", "bonus", "levelEnd");
		LocationMgr mgr = ServiceManager.instance().getLocationMgr();
		received.clear();

		// later first shows at session 2, and this is session 1.
		assertEquals(0, bridge.isLocationReady("later"));
		assertTrue(Harness.logged("LocationMgrImpl", "location's firstDisplayAtSession: 2"));

		// "rotate" shows its first source, Chartboost, then moves on to the promotion page
		assertEquals(EXIST, bridge.show("rotate"));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown rotate 1"), 5000));
		// a showEveryXDisplays of 0 counts as every display
		mgr.reportLocation("rotate");
		assertTrue(Harness.logged("LocationMgrImpl", "counting report for location - rotate"));
		// levelEnd is not ready because rotate used Chartboost's one appearance for the session.
		assertEquals(0, bridge.isLocationReady("levelEnd"));
		assertTrue(Harness.logged("LocationMgrImpl", "configuredNumOfAppearancesInSession is: 1"));
		// rotate is still ready, now through its next source, the promotion page.
		assertEquals(EXIST, bridge.isLocationReady("rotate"));

		mApp.get().onBackPressed();
		assertTrue(Harness.runUntil(() -> received.contains("onLocationClosed rotate 1"), 5000));
		// The manager records that the back button closed the location.
		assertTrue(mgr.isClosedByBackButton());
		// the next interval (2, raised to 5 seconds) now runs; a forced location skips it
		assertEquals(0, bridge.isLocationReady("rotate"));
		assertTrue(Harness.logged("LocationMgrImpl", "and the interval is: 5"));
		// bonus has forceShow, so it is ready during the interval.
		assertEquals(EXIST, bridge.isLocationReady("bonus"));

		// disabled, even the forced promotion page location is neither ready nor shown
		bridge.enable(false);
		// While disabled, locations report as not configured.
		assertFalse(bridge.isLocationConfigured("levelEnd"));
		assertEquals(0, bridge.isLocationReady("bonus"));
		assertEquals(0, bridge.show("bonus"));
		bridge.enable(true);
		assertTrue(bridge.isLocationConfigured("levelEnd"));

		// After an ad purchase, enabling again still leaves levelEnd not configured.
		ServiceManager.instance().purchaseAd();
		bridge.enable(true);
		assertFalse(bridge.isLocationConfigured("levelEnd"));
	}
}
