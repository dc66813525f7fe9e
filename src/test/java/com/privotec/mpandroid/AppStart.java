package com.privotec.mpandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.privotec.backend.BackEndServer;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.S3ServiceWrapperJni;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.di.DI;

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
		gameServices();
		System.out.println("back end served: " + backEnd.requests());

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
	}

	/** What the game's native side would do with the game services. */
	private static void gameServices() {
		Injector services = DI.getRootInjector();
		KeyValueStorage storage = services.getInstance(KeyValueStorage.class);
		storage.writeKeyValue("bestScore", "4200");
		Harness.runUntil(() -> storage.readKeyValue("bestScore") != null, 3000);
		System.out.println("KeyValueStorage: wrote bestScore=4200, read back after the queued commit: " + storage.readKeyValue("bestScore"));
		UserDataService userData = services.getInstance(UserDataService.class);
		userData.put("sceneName", "menu");
		userData.save();
		java.io.File file = new java.io.File(services.getInstance(ApplicationService.class).getPrivateDir("privateDir"), "userData.json");
		System.out.println("UserDataService: sceneName=" + userData.get("sceneName") + ", saved " + file.getName() + ": " + read(file));
		java.io.File local = new java.io.File(services.getInstance(ApplicationService.class).getFilesDir(), "s3/levels.json");
		services.getInstance(S3Service.class).loadRemoteResource("resources/levels.json", local.getPath());
		services.getInstance(S3Service.class).loadRemoteResource("resources/missing.json", local.getPath() + ".missing");
		Harness.runUntil(() -> S3ServiceWrapperJni.calls.size() >= 2, 5000);
		System.out.println("S3Service: the game was told " + S3ServiceWrapperJni.calls + "; " + local.getName() + ": " + read(local));
		System.out.println("RepositoryService: README.txt resolves to " + services.getInstance(RepositoryService.class).resolveFilename("README.txt"));
	}

	private static String read(java.io.File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
		} catch (java.io.IOException e) {
			return "(not there: " + e + ")";
		}
	}
}
