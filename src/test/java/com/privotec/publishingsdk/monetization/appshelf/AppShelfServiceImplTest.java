/*
 * Drives the app shelf ("moreApps" location) through the location manager bridge against the local
 * back end. Once the shelf is ready, showing it starts a web view activity for a result with the
 * cached page. A tap on an app opens its store link and closes the shelf, and the back button
 * closes it with its own result code. The native delegate's received calls are checked along the
 * way. Moving the shelf index aside makes the download fail, and the location is then never ready.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.webkit.WebView;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.backend.BackEndServer;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppShelfServiceImplTest {
	/**
	 * Static list of delegate calls, shared with the other location tests; start() clears it.
	 */
	private static final List<String> received = LocationMgrDelegateWrapperJni.received;
	private final BackEndServer mBackEnd = BackEnd.start();
	private final File mShelfUrl = new File(mBackEnd.getRoot(), "app-shelf/index.json");
	/**
	 * aFailedFetchFailsMoreApps moves the index here; tearDown moves it back, and when nothing was
	 * moved the rename simply returns false.
	 */
	private final File mAside = new File(mBackEnd.getRoot(), "app-shelf/index.json.aside");
	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		Harness.finish(mApp);
		mAside.renameTo(mShelfUrl);
	}

	private LocationMgrServiceBridge start() {
		received.clear();
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
		// The bridge comes from the root injector, the same instance the app uses.
		return DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
	}

	@Test
	public void shelfFromTheBackEndOpensForMoreAppsAndClosesBackToMainActivity() {
		LocationMgrServiceBridge bridge = start();
		// A ready value of 1 means the location's source exists.
		assertTrue(Harness.runUntil(() -> bridge.isLocationReady("moreApps") == 1, 20000));
		// the server's configuration URL has a %20 in it
		assertTrue(mBackEnd.requests().contains("GET /app-shelf/config.json?shelf=More%20Games"));
		assertTrue(bridge.getHouseAdsConfiguration().contains("\"bundleId\": \"com.privotec.puzzle\""));

		assertEquals(1, bridge.show("moreApps"));
		// show is expected to have started the shelf activity for a result with the shelf request
		// code.
		IntentForResult started = shadowOf(mApp.get()).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.APPSHELF_ACTIVITY_INTENT_REQUESTCODE, started.requestCode);
		String dir = mApp.get().getCacheDir() + "/ttpsdk/appShelf";
		// The shelf page is served from the cache directory as a file URL, and the file must exist
		// there.
		assertEquals("file://" + dir + "/index.html", started.intent.getStringExtra(WebViewActivity.EXTRA_URL));
		assertTrue(new File(dir, "index.html").isFile());
		// The shelf activity is built from the intent that was started, so it sees the same
		// extras.
		ActivityController<WebViewActivity> shelf = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup();
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown moreApps 1"), 5000));

		// an app of the shelf: its store page opens and the shelf closes
		shelf.windowFocusChanged(true);
		WebView page = (WebView) shadowOf(shelf.get()).getContentView();
		// A custom-scheme URL with close=yes and an encoded store link must be handled by the
		// page's client instead of being loaded.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"privotec://appshelf?close=yes&scroll=no&link=amzn%3A%2F%2Fapps%2Fandroid%3Fp%3Dcom.privotec.racing&appNumber=2"));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationClosed moreApps 1"), 5000));
		assertTrue(Harness.logged("MainActivity", "onAppshelfClosed"));
		// The link parameter, once decoded, is opened as the next started activity.
		assertEquals("amzn://apps/android?p=com.privotec.racing", shadowOf(mApp.get()).getNextStartedActivity().getDataString());
		// Destroying the shelf after it already closed must not report a second close, as the
		// count after a short wait shows.
		shelf.pause().stop().destroy();
		Harness.runUntil(() -> false, 200);
		assertEquals(1, received.stream().filter(call -> call.startsWith("onLocationClosed")).count());

		// shown again and left by the back button, which its result tells the caller
		assertEquals(1, bridge.show("moreApps"));
		ActivityController<WebViewActivity> again = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(mApp.get()).getNextStartedActivityForResult().intent).setup();
		again.get().onBackPressed();
		// Leaving by the back button sets a result code that tells the caller how the shelf was
		// closed.
		assertEquals(WebViewActivity.APPSHELF_RESULT_CLOSE_BY_BACK_BUTTON, shadowOf(again.get()).getResultCode());
		again.pause().stop().destroy();
		// This second close brings the count of close calls to two.
		assertTrue(Harness.runUntil(() -> received.stream().filter(call -> call.startsWith("onLocationClosed")).count() == 2, 5000));
	}

	@Test
	public void aFailedFetchFailsMoreApps() {
		assertTrue(mShelfUrl.renameTo(mAside));
		LocationMgrServiceBridge bridge = start();
		assertTrue(Harness.runUntil(() -> received.contains("onLocationFailed moreApps PSDK_APP_SHELF_FAILED_TO_DOWNLOAD_ERROR"), 20000));
		assertEquals(0, bridge.isLocationReady("moreApps"));
		assertEquals(0, bridge.show("moreApps"));
		// With no shelf loaded, the house ads configuration is an empty string.
		assertEquals("", bridge.getHouseAdsConfiguration());
	}
}
