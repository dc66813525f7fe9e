/*
 * Starts the app against the local back end and checks that the gameLevelData section builds the
 * game level data service and the runtime configuration. It then checks that a language change
 * made through the service manager reaches the game level data service.
 */
package com.privotec.publishingsdk.gld;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GameLevelDataImplTest {
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	@Test
	public void builtForGameLevelDataSectionAndFollowsLanguage() {
		BackEnd.start();
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		assertTrue(ServiceManager.instance().getGameLevelData() instanceof GameLevelDataImpl);
		// the gameLevelData section also configures RuntimeConfig (psdk.json has no runtimeConfig)
		assertNotNull(ServiceManager.instance().getRuntimeConfig());
		// The init log shows the language and base directory the service was given at start.
		assertTrue(Harness.logged("GameLevelDataImpl", "init: language en, local base dir levels"));

		// Setting the language on the service manager is expected to be passed on to the game
		// level data service.
		ServiceManager.instance().setLanguage("fr");
		assertTrue(Harness.logged("GameLevelDataImpl", "setLanguage: fr"));
		// Waits for the SDK to finish starting before tearDown; the result is not asserted.
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
	}
}
