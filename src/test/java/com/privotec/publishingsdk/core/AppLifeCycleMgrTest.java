/*
 * Checks how the life-cycle manager classifies a resume by the time spent in the background, and
 * how the game time manager adds up played time. resumeAfter fakes the background time by writing
 * the private pause timestamp. The time test replaces the clock through an anonymous subclass so
 * every reading is fixed.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class AppLifeCycleMgrTest {

	private ActivityController<MainActivity> mApp;
	private AppLifeCycleMgr mMgr;

	@Before
	public void setUp() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		mMgr = ServiceManager.instance().getAppLifeCycleMgr();
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/**
	 * Pauses, then moves the stored pause time back by the given amount, so onResume sees that
	 * much background time without waiting; the value is in Utils.now units, which the parameter
	 * name gives as seconds.
	 */
	private AppLifeCycleResumeState resumeAfter(long secondsInBackground) throws Exception {
		mMgr.onPaused();
		Field field = AppLifeCycleMgr.class.getDeclaredField("mGoToBackgroundTime");
		field.setAccessible(true);
		field.setLong(mMgr, Utils.now() - secondsInBackground);
		return mMgr.onResume();
	}

	@Test
	public void backgroundTimeDecidesResumeNewSessionOrRestart() throws Exception {
		long session = mMgr.getSessionNumber();
		// A resume with no pause before it reports ALCRS_NONE.
		assertEquals(AppLifeCycleResumeState.ALCRS_NONE, mMgr.onResume());

		// 200 seconds away keeps the session, 400 starts a new one, and 4000 restarts the app.
		assertEquals(AppLifeCycleResumeState.ALCRS_RESUME, resumeAfter(200));
		assertEquals(session, mMgr.getSessionNumber());

		assertEquals(AppLifeCycleResumeState.ALCRS_NEW_SESSION, resumeAfter(400));
		assertEquals(session + 1, mMgr.getSessionNumber());
		// The new session number is also saved in local storage under PSDK_SESSION_NUMBER.
		assertEquals(session + 1, new LocalStorage(mApp.get()).getLong("PSDK_SESSION_NUMBER", 0));

		assertEquals(AppLifeCycleResumeState.ALCRS_RESTART_APP, resumeAfter(4000));
		// A restart also counts as a new session, adding one more.
		assertEquals(session + 2, mMgr.getSessionNumber());
	}

	@Test
	public void gameTimeCountsPlayedTimeOnce() {
		// A one-element array lets the anonymous subclass read a clock value the test keeps
		// changing.
		final long[] clock = {0};
		PSDKTimeManager time = new PSDKTimeManager(new PublishingSDKAppInfo(mApp.get())) {
			@Override
			public long now() {
				return clock[0];
			}
		};
		// Trace: 60000 played until the pause, the 40000 in the background are skipped, then 30000
		// after the resume, giving 90000 in all.
		long before = time.getTotalGameTime();
		clock[0] = 60000;
		time.onPaused();
		clock[0] = 100000;
		assertEquals(before + 60000, time.getTotalGameTime());
		time.onResume(AppLifeCycleResumeState.ALCRS_RESUME);
		clock[0] = 130000;
		assertEquals(before + 90000, time.getTotalGameTime());
		assertEquals(90000, time.getTotalSessionTime());
	}
}
