/*
 * Checks the configuration fetcher against the local back end by counting requests for the remote
 * configuration path. A start should fetch once and apply the server's global log level. A resume
 * that starts a new session fetches again. When the server can't serve the file, the configuration
 * cached from an earlier run is used and still reported as loaded.
 */
package com.privotec.publishingsdk.configurationfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFetcherImplTest {
	/**
	 * Path of the remote configuration on the back end; fetches() counts requests whose text
	 * contains it.
	 */
	private static final String REMOTE = "remote-config/v3/amazon/com.privotec.mpandroid";

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	private static long fetches() {
		// Streams over a copy of the recorded requests rather than the live collection.
		return new ArrayList<String>(BackEnd.start().requests()).stream().filter(r -> r.contains(REMOTE)).count();
	}

	private ConfigurationFetcher startApp() {
		BackEnd.start();
		// Clears the log so that later logged checks only see lines from this start.
		ShadowLog.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		return ServiceManager.instance().getConfigurationFetcher();
	}

	@Test
	public void fetchesOnStartAndNewSessionAndAppliesGlobalLogLevel() {
		long before = fetches();
		ConfigurationFetcher fetcher = startApp();
		// Waits until the logger takes level 3 from the fetched global section.
		assertTrue(Harness.runUntil(() -> ServiceManager.instance().getLogger().mLogLevel == 3, 10000));
		assertEquals(3, fetcher.getDictionary("global").get("logLevel"));
		assertEquals("{\"rateMePopupEnabled\":false}", fetcher.getString("externalConfiguration"));
		assertTrue(Harness.runUntil(() -> Harness.logged("MainActivity", "onConfigurationLoaded"), 5000));
		// A single start must cause exactly one fetch.
		assertEquals(before + 1, fetches());

		// back after more than sessionTime: a new session, which fetches again
		ServiceManager.instance().getAppLifeCycleMgr().setConfigParams(-1, 3600);
		ShadowLog.clear();
		// The pause followed by a resume drives the life-cycle manager's resume decision, which
		// should start a new session.
		mApp.pause().resume();
		assertTrue(Harness.runUntil(() -> Harness.logged("MainActivity", "onConfigurationLoaded"), 10000));
		assertTrue(Harness.logged("MainActivity", "startNewSession"));
		assertEquals(before + 2, fetches());
	}

	@Test
	public void cachedConfigurationUsedWhenServerIsDown() {
		startApp();
		File cache = new File(mApp.get().getCacheDir(), "ttpsdk/configuration.json");
		// The cache file is written only after a successful fetch, so the server is taken away
		// only after this.
		assertTrue(Harness.runUntil(cache::exists, 10000));
		// Finishes the first app so the second start reads the cache from a fresh launch.
		Harness.finish(mApp);

		File remote = new File(BackEnd.start().getRoot(), REMOTE);
		File away = new File(remote.getPath() + ".away");
		// Renaming the file stops the back end from serving it; the finally block renames it back.
		assertTrue(remote.renameTo(away));
		try {
			ConfigurationFetcher fetcher = startApp();
			AtomicReference<Boolean> fetched = new AtomicReference<Boolean>();
			fetcher.addConfigurationFetcherDelegate(ok -> fetched.set(ok));
			assertTrue(Harness.runUntil(() -> Harness.logged("MainActivity", "onConfigurationLoaded"), 10000));
			// The delegate is told the load succeeded even though the data came from the cache.
			assertEquals(Boolean.TRUE, fetched.get());
			assertEquals(3, fetcher.getDictionary("global").get("logLevel"));
			// The cached external configuration still turns the rate-me popup off.
			assertFalse(ServiceManager.instance().getExtConfiguration().isRateMePopupEnabled());
		} finally {
			away.renameTo(remote);
		}
	}
}
