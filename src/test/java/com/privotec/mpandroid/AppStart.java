package com.privotec.mpandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONObject;

import android.content.Intent;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.privotec.backend.BackEndServer;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.publishingsdk.core.ServiceManager;

/**
 * The start (README: mvn -q -Pstart test): runs MainActivity as Android would, prints the app's log
 * as it goes and what the services did, then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		BackEndServer backEnd = BackEnd.start();
		System.out.println("== back-end stand-in on localhost:" + BackEndServer.HTTP_PORT + " and :" + BackEndServer.HTTPS_PORT
				+ ", serving " + backEnd.getRoot());
		AnalyticsBackEnd.serve(AnalyticsBackEnd.analytics(System.currentTimeMillis() + 3600 * 1000));
		System.out.println("== starting MainActivity");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		Harness.runUntil(() -> false, 1000);

		System.out.println("== the game logs analytics events");
		AnalyticsService gameAnalytics = new AnalyticsService();
		GameDataManagerWrapperJni.level = 3;
		gameAnalytics.logEventWithParams("TT_Level Started", "Mode,Difficulty", "story,easy", false);
		gameAnalytics.logEventWithParam("TT_Scene Duration", "Scene Name", "Map", true);
		gameAnalytics.endTimedEvent("TT_Scene Duration");
		ServiceManager.instance().getAnalytics().logEvent(7, "Level Up", new JSONObject().put("Level", 4), false);
		ServiceManager.instance().getAnalytics().logComplexEvent("missionCompleted", new JSONObject().put("missionID", "m1"));
		ServiceManager.instance().getAnalytics().requestEngagement("shopOffer", new JSONObject().put("level", 4));
		ServiceManager.instance().getAnalytics().reportPurchase("0.99", "USD", "com.privotec.mpandroid.coins");
		app.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=standin"));
		Harness.runUntil(() -> false, 1500);

		System.out.println("== what the services did");
		System.out.println("StartupDelegate got onPSDKReady: " + Harness.logged("MainActivity", "onPSDKReady"));
		System.out.println("back end served: " + backEnd.requests());
		System.out.println("Flurry (stand-in) got:\n  " + String.join("\n  ", FlurryAgent.events()));
		System.out.println("DeltaDNA's collect and engage URLs (back-end stand-in) got:\n  " + String.join("\n  ", backEnd.posts()));
		System.out.println("AppsFlyer (stand-in) got:\n  " + String.join("\n  ", AppsFlyerLib.reports()));

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
		System.out.println("Kinesis recorder (stand-in) handed over on submit:\n  " + String.join("\n  ", KinesisRecorder.submitted()));
	}
}
