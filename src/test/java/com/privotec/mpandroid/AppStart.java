package com.privotec.mpandroid;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.privotec.backend.BackEndServer;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.RuntimeConfig;

/**
 * The start (README: mvn -q -Pstart test): runs MainActivity as Android would, prints the app's log
 * as it goes and what the services did, then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		BackEndServer backEnd = BackEnd.start();
		System.out.println("== back-end stand-in on localhost:" + BackEndServer.HTTP_PORT + " and :" + BackEndServer.HTTPS_PORT
				+ ", serving " + backEnd.getRoot());
		System.out.println("== starting MainActivity");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		Harness.runUntil(() -> false, 1000);

		System.out.println("== what the services did");
		System.out.println("StartupDelegate got onPSDKReady: " + Harness.logged("MainActivity", "onPSDKReady"));
		ServiceManager sm = ServiceManager.instance();
		ConfigurationFetcher fetcher = sm.getConfigurationFetcher();
		File cache = new File(app.get().getCacheDir(), "ttpsdk/configuration.json");
		Harness.runUntil(() -> fetcher.getString("global") != null && cache.exists(), 10000);
		System.out.println("configuration fetched from the stand-in: global " + fetcher.getDictionary("global")
				+ ", externalConfiguration " + fetcher.getString("externalConfiguration") + "; logger level now "
				+ sm.getLogger().mLogLevel + "; cached in " + cache + ": " + cache.exists());
		System.out.println("external flags: buyMePopupEnabled " + sm.getExtConfiguration().isBuyMePopupEnabled()
				+ " (psdk.json), rateMePopupEnabled " + sm.getExtConfiguration().isRateMePopupEnabled() + " (server over psdk.json's true)");
		printRuntimeConfig(sm.getRuntimeConfig());
		System.out.println("back end served: " + backEnd.requests());

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);

		System.out.println("== starting MainActivity again (the installed bundle is now up to date)");
		ShadowLog.clear();
		app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		printRuntimeConfig(ServiceManager.instance().getRuntimeConfig());
		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
	}

	private static void printRuntimeConfig(RuntimeConfig rtc) {
		System.out.println("runtime config: " + rtc.getStatus() + " (" + rtc.getPSDKLastError().getDescription() + "), installed bundle version "
				+ rtc.getGldVersion() + ", levels/level1.json at " + rtc.relativeToAbsolute("levels/level1.json"));
	}
}
