/*
 * Checks MainActivity's start-up against the SDK. One test reads the MainActivity log tag to
 * confirm the startup callbacks begin only after resume and come in order. The other calls
 * ServiceManager's private setup reflectively with incomplete JSON. tearDown finishes any app
 * still held in mApp, so the singleton SDK's work ends within its test.
 */
package com.privotec.mpandroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	/**
	 * Each MainActivity log message in the order logged; the ordering asserts compare indexes in
	 * this list.
	 */
	private List<String> startupCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void startDeliversNewSessionThenPsdkReadyAfterResume() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start();
		assertNotNull(ServiceManager.instance());
		// Nothing is logged under the tag after create and start; the callbacks begin on resume.
		assertTrue(startupCalls().isEmpty());

		mApp.resume();
		assertTrue(Harness.runUntil(() -> startupCalls().contains("onPSDKReady"), 10000));
		List<String> calls = startupCalls();
		int newSession = calls.indexOf("startNewSession");
		// indexOf gives -1 for a missing message, so the first check also proves startNewSession
		// was logged.
		assertTrue(newSession >= 0 && newSession < calls.indexOf("onConfigurationReady"));
		assertTrue(calls.indexOf("onConfigurationReady") < calls.indexOf("onPSDKReady"));
	}

	@Test
	public void psdkJsonWithoutRequiredGlobalKeyDoesNotStart() throws Exception {
		mApp = Robolectric.buildActivity(MainActivity.class);
		Method setup = ServiceManager.class.getDeclaredMethod("setup", String.class, android.app.Activity.class,
				StartupDelegate.class, String.class);
		setup.setAccessible(true);
		String noOrientation = "{\"global\":{\"store\":\"amazon\",\"language\":\"en\"}}";
		assertNull(setup.invoke(null, noOrientation, mApp.get(), mApp.get(), null));
		assertNull(setup.invoke(null, "{}", mApp.get(), mApp.get(), null));
		// The activity was only built, never created, so tearDown must not finish it.
		mApp = null;
	}
}
