package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.privotec.backend.BackEndServer;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;

import android.view.ViewGroup;
import android.webkit.WebView;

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
		System.out.println("== starting MainActivity");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		Harness.runUntil(() -> false, 1000);

		System.out.println("== what the services did");
		System.out.println("StartupDelegate got onPSDKReady: " + Harness.logged("MainActivity", "onPSDKReady"));
		System.out.println("back end served: " + backEnd.requests());
		showSessionStart(app.get());

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
	}

	/** The game's part: show sessionStart through LocationMgrServiceBridge, click in the page it opens. */
	private static void showSessionStart(MainActivity activity) throws Exception {
		System.out.println("== sessionStart through LocationMgrServiceBridge");
		LocationMgrServiceBridge locations = activity.getLocationMgrBridge();
		Harness.runUntil(() -> locations.isLocationReady("sessionStart") != 0, 20000);
		System.out.println("isLocationReady(sessionStart) = " + locations.isLocationReady("sessionStart"));
		System.out.println("show(sessionStart) = " + locations.show("sessionStart"));
		Harness.runUntil(() -> LocationMgrDelegateWrapperJni.received.contains("onLocationShown sessionStart 1"), 5000);
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
		String url = shadowOf(page).getLastLoadedUrl();
		System.out.println("promotion page opened: " + url + " (skin's index.html on disk: "
				+ new File(url.substring(7, url.indexOf('?'))).isFile() + ")");
		String click = "{\"actions\":[{\"type\":\"click\",\"adUnitId\":\"au-puzzle\",\"link\":\"amzn://apps/android?p=com.privotec.puzzle\"}]}";
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec:action?response=" + URLEncoder.encode(click, "UTF-8"));
		Harness.runUntil(() -> LocationMgrDelegateWrapperJni.received.contains("onLocationClosed sessionStart 1"), 5000);
		System.out.println("page's click opened: " + shadowOf(activity).getNextStartedActivity().getData()
				+ "; au-puzzle impressions/clicks: " + activity.getSharedPreferences("adUnitGatheredDataau-puzzle", 0).getAll());
		System.out.println("the game's native side received: " + LocationMgrDelegateWrapperJni.received);
	}
}
