/*
 * Robolectric tests of the runtime config, which downloads and unzips the gld bundle named by the
 * back end's gld.json. The first test starts the app twice and counts the bundle's requests on the
 * local back end to show that the second start reuses the installed version. The second test calls
 * ServiceManager's private setup method directly with a config holding only the global and
 * runtimeConfig sections. It rewrites gld.json between runs and restores it in finally.
 */
package com.privotec.publishingsdk.runtimeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;

import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.RuntimeConfigStatus;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigImplTest {
	/**
	 * Store and package path segment used in the back end's config and bundle folders.
	 */
	private static final String APP = "amazon/com.privotec.mpandroid";
	private static final String RUNTIME_CONFIG_ONLY = "{\"global\":{\"store\":\"amazon\",\"language\":\"en\",\"orientation\":\"landscape\"},"
			+ "\"runtimeConfig\":{\"included\":true,\"domain\":\"http://localhost:18080\",\"timeout\":8}}";

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		// Null when the test never built an activity controller.
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	private static long served(String part) {
		// Copies the back end's request list first so counting works on a snapshot, then counts
		// requests whose text contains part.
		return new ArrayList<String>(BackEnd.start().requests()).stream().filter(r -> r.contains(part)).count();
	}

	private static String read(String path) throws Exception {
		return FileUtils.readFileToString(new File(path), "UTF-8");
	}

	private RuntimeConfig startApp() {
		BackEnd.start();
		// Clears earlier logs so Harness.logged checks see only this start.
		ShadowLog.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		// Started with create, start and resume, not setup().
		assertTrue(Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000));
		return ServiceManager.instance().getRuntimeConfig();
	}

	@Test
	public void startInstallsBundleThenFindsItUpToDate() throws Exception {
		// Baseline count, since the back end and its request log outlive a single test.
		long zips = served("gld-1.zip");
		RuntimeConfig rtc = startApp();
		assertEquals(RuntimeConfigStatus.Done, rtc.getStatus());
		assertEquals(PublishingSDKErrors.PSDK_NO_ERROR, rtc.getPSDKLastError());
		assertEquals("1", rtc.getGldVersion());
		assertEquals(-1, rtc.getDownloadPercentage());
		assertTrue(read(rtc.relativeToAbsolute("levels/level1.json")).contains("First steps"));
		// level2.json is not in the bundle, so it has no absolute path.
		assertNull(rtc.relativeToAbsolute("levels/level2.json"));
		// Exactly one download of the bundle during this start.
		assertEquals(zips + 1, served("gld-1.zip"));
		// AppLifeCycleMgr waited for the bundle before onConfigurationReady
		List<String> log = new ArrayList<String>();
		ShadowLog.getLogs().forEach(item -> log.add(item.tag + ": " + item.msg));
		int unzipped = log.indexOf("ZipDecompress: Unzipping levels/level1.json");
		assertTrue(unzipped >= 0 && unzipped < log.indexOf("MainActivity: onConfigurationReady"));
		// Finishes the app but keeps its files, so the second start finds version 1 installed.
		Harness.finish(mApp);

		rtc = startApp();
		assertTrue(Harness.logged("RuntimeConfigImpl", "up to date (version:1)"));
		assertEquals(RuntimeConfigStatus.Done, rtc.getStatus());
		assertEquals("1", rtc.getGldVersion());
		// Still one request: the second start did not download the bundle again.
		assertEquals(zips + 1, served("gld-1.zip"));
	}

	// through the runtimeConfig section, on the private setup path
	private RuntimeConfig run(Activity activity) throws Exception {
		// Static setup(config JSON, activity, startup delegate, string); the activity doubles as
		// the delegate, and invoke gets null because the method is static.
		Method setup = ServiceManager.class.getDeclaredMethod("setup", String.class, Activity.class, StartupDelegate.class, String.class);
		setup.setAccessible(true);
		ShadowLog.clear();
		ServiceManager sm = (ServiceManager) setup.invoke(null, RUNTIME_CONFIG_ONLY, activity, activity, null);
		// The config has only a runtimeConfig section, so no game level data service exists.
		assertNull(sm.getGameLevelData());
		RuntimeConfig rtc = sm.getRuntimeConfig();
		// Resumed by hand, since no activity controller drives this manager's life cycle.
		sm.getAppLifeCycleMgr().onResume();
		// Done, Error and Aborted are the end states the wait accepts.
		EnumSet<RuntimeConfigStatus> ended = EnumSet.of(RuntimeConfigStatus.Done, RuntimeConfigStatus.Error, RuntimeConfigStatus.Aborted);
		assertTrue(Harness.runUntil(() -> ended.contains(rtc.getStatus()) && Harness.logged("MainActivity", "onPSDKReady"), 20000));
		sm.getAppLifeCycleMgr().onDestroy();
		return rtc;
	}

	@Test
	public void newVersionReplacesInstalledOneAndGldJsonMissingKeyFails() throws Exception {
		File root = BackEnd.start().getRoot();
		File gld = new File(root, "rtc/config/" + APP + "/1.0/gld.json");
		File bundles = new File(root, "rtc/bundles/" + APP);
		// Kept so finally can restore the back end's file for other tests.
		String original = read(gld.getPath());
		// The activity is only built, never created; it serves as context and delegate.
		Activity activity = Robolectric.buildActivity(MainActivity.class).get();
		try {
			assertEquals("1", run(activity).getGldVersion());

			// Version 2 points to a copy of the version 1 bundle under a new name, so its download
			// can be counted from 0.
			FileUtils.copyFile(new File(bundles, "gld-1.zip"), new File(bundles, "gld-2.zip"));
			FileUtils.write(gld, "{\"gldVersion\":\"2\",\"gldBundleLocation\":\"/rtc/bundles/" + APP + "/gld-2.zip\"}", "UTF-8");
			RuntimeConfig rtc = run(activity);
			assertEquals(RuntimeConfigStatus.Done, rtc.getStatus());
			assertEquals("2", rtc.getGldVersion());
			assertEquals(1, served("gld-2.zip"));

			// Version 3 without gldBundleLocation fails with the missing-key error, and
			// version.txt still reads "2" from the last install.
			FileUtils.write(gld, "{\"gldVersion\":\"3\"}", "UTF-8");
			rtc = run(activity);
			assertEquals(RuntimeConfigStatus.Error, rtc.getStatus());
			assertEquals(PublishingSDKErrors.PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR, rtc.getPSDKLastError());
			assertEquals("2", read(rtc.relativeToAbsolute("version.txt")));
		} finally {
			FileUtils.write(gld, original, "UTF-8");
			new File(bundles, "gld-2.zip").delete();
		}
	}
}
