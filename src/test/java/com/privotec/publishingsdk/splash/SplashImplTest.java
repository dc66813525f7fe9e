/*
 * Robolectric tests of the splash sequence, judged by the callbacks MainActivity logs under its
 * own tag and by what sits in the content view. The first test runs the full activity lifecycle.
 * The others call the private static ServiceManager.setup by reflection with a config holding only
 * a global and a splash section, so each can feed its own image list. They then either drive the
 * lifecycle manager by hand or read the parsed screen list.
 */
package com.privotec.publishingsdk.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;

@RunWith(RobolectricTestRunner.class)
public class SplashImplTest {

	/**
	 * Only the first test assigns this, so tearDown has to check it for null.
	 */
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		if (mApp != null) {
			// The reflection-based tests never start an activity here; they stop the SDK through
			// the lifecycle manager's onDestroy instead.
			Harness.finish(mApp);
		}
	}

	private List<String> appCalls() {
		List<String> calls = new ArrayList<String>();
		// ShadowLog keeps log calls in the order made, so indexOf comparisons on this list test
		// the order of callbacks.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			calls.add(item.msg);
		}
		return calls;
	}

	private boolean splashShown(ViewGroup content) {
		// An empty content view counts as no splash; otherwise only the topmost child is checked
		// for an ImageView.
		return content.getChildCount() > 0 && content.getChildAt(content.getChildCount() - 1) instanceof ImageView;
	}

	@Test
	public void eachImageShowsForItsTimeThenSplashIsRemovedBeforePsdkReady() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		ViewGroup content = mApp.get().findViewById(android.R.id.content);
		assertTrue(Harness.runUntil(() -> appCalls().contains("onSplashAdded"), 5000));
		long added = System.currentTimeMillis();
		assertTrue(splashShown(content));

		assertTrue(Harness.runUntil(() -> appCalls().contains("onPSDKReady"), 10000));
		// The splash must have stayed up at least 1900 ms of wall-clock time between the two
		// waits.
		assertTrue(System.currentTimeMillis() - added >= 1900);
		assertEquals(2, ShadowLog.getLogsForTag("SplashImpl").stream().filter(i -> i.msg.equals("next splash in: 1000")).count());
		List<String> calls = appCalls();
		// Removal must be logged before readiness.
		assertTrue(calls.indexOf("onSplashRemoved") < calls.indexOf("onPSDKReady"));
		assertTrue(!splashShown(content));
	}

	/** The SDK with only a splash section listing the given images, on the private setup path. */
	private ServiceManager setup(MainActivity activity, String images) throws Exception {
		// Looked up by its exact parameter types; a changed signature makes this throw
		// NoSuchMethodException.
		Method setup = ServiceManager.class.getDeclaredMethod("setup", String.class, Activity.class,
				StartupDelegate.class, String.class);
		setup.setAccessible(true);
		// The images text is spliced in raw, so callers must pass a JSON array.
		String json = "{\"global\":{\"store\":\"amazon\",\"language\":\"en\",\"orientation\":\"landscape\"},"
				+ "\"splash\":{\"included\":true,\"images\":" + images + "}}";
		// The null receiver works because setup is static; the activity serves as both Activity
		// and StartupDelegate.
		return (ServiceManager) setup.invoke(null, json, activity, activity, null);
	}

	@Test
	public void anImageThatCannotBeReadIsSkippedAndTheSplashStillEnds() throws Exception {
		// get() without create(): no lifecycle runs, so the test steps the SDK itself.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		ServiceManager.setSplashDelegate(activity);
		ServiceManager sm = setup(activity, "[{\"imagepath\":\"splash1.png\",\"mintime\":1},{\"imagepath\":\"missing.png\",\"mintime\":1}]");
		try {
			// onResume, then appIsReady, driven by hand in that order.
			sm.getAppLifeCycleMgr().onResume();
			sm.getAppLifeCycleMgr().appIsReady();
			assertTrue(Harness.runUntil(() -> appCalls().contains("onPSDKReady"), 10000));
			List<String> calls = appCalls();
			int removed = calls.indexOf("onSplashRemoved");
			// onSplashAdded must be present and logged before onSplashRemoved, which comes before
			// onPSDKReady.
			assertTrue(calls.indexOf("onSplashAdded") >= 0 && calls.indexOf("onSplashAdded") < removed && removed < calls.indexOf("onPSDKReady"));
			assertTrue(!splashShown(activity.findViewById(android.R.id.content)));
		} finally {
			// In finally, so the SDK is stopped even when an assertion fails.
			sm.getAppLifeCycleMgr().onDestroy();
		}
	}

	/**
	 * Returns the toString of the private mSplashParams.splashScreens list, then destroys the SDK
	 * so no instance outlives the call.
	 */
	private String splashScreens(String images) throws Exception {
		ServiceManager sm = setup(Robolectric.buildActivity(MainActivity.class).get(), images);
		Field paramsField = ServiceManager.class.getDeclaredField("mSplashParams");
		paramsField.setAccessible(true);
		Object params = paramsField.get(sm);
		Field screens = params.getClass().getDeclaredField("splashScreens");
		screens.setAccessible(true);
		String result = screens.get(params).toString();
		sm.getAppLifeCycleMgr().onDestroy();
		return result;
	}

	@Test
	public void entriesMissingAKeyAreSkippedAndAnEmptyListFallsBackToDefault() throws Exception {
		// Of three entries, only the third has both imagepath and mintime, so only splash2.png is
		// kept; a mintime of 3 shows as 3000.
		assertEquals("[Pair{splash2.png 3000}]", splashScreens(
				"[{\"imagepath\":\"splash1.png\"},{\"mintime\":2},{\"imagepath\":\"splash2.png\",\"mintime\":3}]"));
		// Whether every entry is dropped or the list is empty, the single Default.png entry at
		// 1000 is used.
		assertEquals("[Pair{Default.png 1000}]", splashScreens("[{\"mintime\":2}]"));
		assertEquals("[Pair{Default.png 1000}]", splashScreens("[]"));
	}
}
