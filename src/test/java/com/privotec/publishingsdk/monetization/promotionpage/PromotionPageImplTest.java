/*
 * Robolectric tests of promotion pages. Each test starts MainActivity and waits for "onPSDKReady",
 * then works either with the app's own page through the DI-provided LocationMgrServiceBridge or
 * with a PromotionPageImpl built by ownPromotionPage. That page's delegate is a proxy that records
 * every callback into mCalls. Page JSON comes from the local back end's file tree at mPage, and
 * tests that add location folders beside it delete them in finally. Impression and click counts
 * are read from per-ad-unit shared preferences through count.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mpandroid.BackEnd;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionPageImplTest {
	/**
	 * A page link carrying URL-encoded JSON in its response parameter, with one click action for
	 * au-puzzle and its store link; handing it to shouldOverrideUrlLoading acts like a tap inside
	 * the page.
	 */
	private static final String CLICK = "privotec:action?response=" + URLEncoder.encode(
			"{\"actions\":[{\"type\":\"click\",\"adUnitId\":\"au-puzzle\",\"link\":\"amzn://apps/android?p=com.privotec.puzzle\"}]}");
	/**
	 * Static list filled by the location delegate's JNI wrapper, shared by all tests, so it is
	 * cleared before each show whose callbacks are checked.
	 */
	private static final List<String> received = LocationMgrDelegateWrapperJni.received;

	private final File mPage = new File(BackEnd.start().getRoot(), "rest/promotions/amazon/com.privotec.mpandroid/sessionStart/index.json");
	/**
	 * A CopyOnWriteArrayList lets callbacks be appended on other threads while the test thread
	 * reads or sublists it.
	 */
	private final List<String> mCalls = new CopyOnWriteArrayList<String>();
	private ActivityController<MainActivity> mApp;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume in one call.
		mApp = Robolectric.buildActivity(MainActivity.class).setup();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 10000);
	}

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/** A promotion page of the test's own, reporting to mCalls. */
	private PromotionPageImpl ownPromotionPage(String serverDomain) {
		// Every call on the delegate, whatever its name, appends the method name and first
		// argument, e.g. "onLocationFailed gone", which the tests then look for.
		LocationInternalDelegate recorder = (LocationInternalDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {LocationInternalDelegate.class}, (proxy, method, args) -> mCalls.add(method.getName() + " " + args[0]));
		// The store and orientation go into the page URL; a null serverDomain is used only by
		// tests that never fetch from a server.
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("store", "amazon");
		config.put("orientation", "landscape");
		config.put("serverDomain", serverDomain);
		return new PromotionPageImpl(ServiceManager.instance().getAppLifeCycleMgr(), config, new PublishingSDKAppInfo(mApp.get()), null, recorder);
	}

	private int count(String adUnitId, String what) {
		// Preferences file name is "adUnitGatheredData" plus the ad unit id; a key never written
		// reads as 0.
		return mApp.get().getSharedPreferences("adUnitGatheredData" + adUnitId, Context.MODE_PRIVATE).getInt(what, 0);
	}

	@Test
	public void pageFromTheBackEndOpensInPlaceCountsAndCloses() {
		// Cache root the SDK fills: one folder per location (content.json, index.html) and
		// adUnits/<id> for each ad unit's creatives.
		String dir = mApp.get().getCacheDir() + "/ttpsdk/promoPage/";
		// content.json is saved once the ad units are selected
		assertTrue(Harness.runUntil(() -> DI.getRootInjector().getInstance(LocationMgrServiceBridge.class).isLocationReady("sessionStart") == 1
				&& new File(dir + "sessionStart/content.json").isFile(), 20000));
		assertTrue(new File(dir + "sessionStart/index.html").isFile());
		assertTrue(new File(dir + "adUnits/au-racing/banner.svg").isFile());

		// Cleared so only callbacks caused by this show are looked for.
		received.clear();
		// The bridge returns an int, 1 meaning the page was shown.
		assertEquals(1, DI.getRootInjector().getInstance(LocationMgrServiceBridge.class).show("sessionStart"));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationShown sessionStart 1"), 5000));
		ViewGroup content = mApp.get().findViewById(android.R.id.content);
		// The page is the last child added to the activity's content view, which shows it is
		// opened in place rather than in its own activity.
		WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
		// The loaded URL is the cached index.html with store and location appended as query
		// parameters.
		assertEquals("file://" + dir + "sessionStart/index.html?store=amazon&location=sessionStart", shadowOf(page).getLastLoadedUrl());
		// Showing counted one impression for each of the two ad units on the page.
		assertEquals(1, count("au-puzzle", "impressions"));
		assertEquals(1, count("au-racing", "impressions"));

		// true means the page's client handled the link itself; handling the click closes the
		// page, counts the click and starts an activity with the link as its data.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CLICK));
		assertTrue(Harness.runUntil(() -> received.contains("onLocationClosed sessionStart 1"), 5000));
		// Closing removed the WebView from the content view.
		assertNull(page.getParent());
		assertEquals(1, count("au-puzzle", "clicks"));
		assertEquals("amzn://apps/android?p=com.privotec.puzzle", shadowOf(mApp.get()).getNextStartedActivity().getDataString());
		// The page was closed by a click, so the back-button flag stays false.
		assertFalse(ServiceManager.instance().getLocationMgr().isClosedByBackButton());
	}

	@Test
	public void activityBroadcastsBecomeShownClickedAndOneClose() throws Exception {
		// The test's own page, so the shown, clicked and closed callbacks land in mCalls.
		PromotionPageImpl owner = ownPromotionPage(null);
		PromotionPage pp = new PromotionPage(new PublishingSDKAppInfo(mApp.get()), owner);
		// Ad units come from the back end's sessionStart JSON; the first is selected so its
		// impressions and clicks are counted.
		pp.fromJson(new JSONObject(new String(Files.readAllBytes(mPage.toPath()), "UTF-8")));
		pp.getAdUnits().get(0).setSelected(true);
		String adUnit = pp.getAdUnits().get(0).getAdUnitId();
		// Two rounds on the same PromotionPage: the first ends with a click, the second with the
		// back button.
		for (boolean back : new boolean[] {false, true}) {
			mCalls.clear();
			// A fresh view each round, so isClosedByBackButton reflects only that round.
			PromotionPageWebView view = new PromotionPageWebView(owner, null, pp);
			view.openUrl("file:///cache/promoPage/shop/index.html", mApp.get(), "amazon", "shop", false, true);
			// openUrl started PromotionPageWebViewActivity for a result; its intent is used to
			// build the real activity.
			Intent intent = shadowOf(mApp.get()).getNextStartedActivityForResult().intent;
			ActivityController<PromotionPageWebViewActivity> activity = Robolectric.buildActivity(PromotionPageWebViewActivity.class, intent).setup();
			activity.windowFocusChanged(true);
			if (back) {
				activity.get().onBackPressed();
			} else {
				WebView web = (WebView) shadowOf(activity.get()).getContentView();
				// a link without a response is taken and does nothing
				assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "privotec:action"));
				assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CLICK));
			}
			// Short pause so the click or back press is processed before the activity is torn
			// down.
			Harness.runUntil(() -> false, 200);
			// Destroying the activity after a click or back press must still give exactly one
			// onClosed, as the lists below check.
			activity.pause().stop().destroy();
			Harness.runUntil(() -> mCalls.contains("onClosed shop"), 2000);
			assertEquals(back ? Arrays.asList("onShown shop", "onClosed shop")
					: Arrays.asList("onShown shop", "onClicked shop", "onClosed shop"), mCalls);
			assertEquals(back, view.isClosedByBackButton());
		}
		// Each round added one impression to the selected ad unit: 1 + 1 = 2.
		assertEquals(2, pp.getAdUnits().get(0).toJson().getInt("totalImpressions"));
		// Only the click round counted a click.
		assertEquals(1, count(adUnit, "clicks"));
	}

	@Test
	public void newDataWithTheSameAdUnitsKeepsEachOnce() throws Exception {
		PromotionPageImpl owner = ownPromotionPage(null);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(mPage.toPath()), "UTF-8"));
		PromotionPage pp = new PromotionPage(new PublishingSDKAppInfo(mApp.get()), owner);
		pp.fromJson(json);
		PromotionPage same = new PromotionPage(new PublishingSDKAppInfo(mApp.get()), owner);
		same.fromJson(json);
		// Merging a page whose ad units have the same ids keeps each unit once: 2, not 4.
		pp.mergeData(same, "merged");
		assertEquals(2, pp.getAdUnits().size());
	}

	@Test
	public void adUnitsWithoutCreativesToDownloadFailTheLocation() throws Exception {
		// one ad unit's creative set names no resources, the other's resource is not on the server
		File page = new File(mPage.getParentFile().getParentFile(), "gone/index.json");
		// At least one Campaign Ad Unit must download, but au-none names no resource and au-gone's
		// banner is not on the server, so none can.
		FileUtils.writeStringToFile(page, "{\"promotionPage\": {\"skinUrl\": \"https://localhost:18443/promotions/skins/classic.zip\","
				+ " \"minMaxAdUnitToDownload\": [{\"type\": \"Campaign Ad Unit\", \"min\": 1, \"max\": 2}], \"adUnits\": ["
				+ " {\"adUnitId\": \"au-none\", \"version\": 1, \"bundleId\": \"com.privotec.none\", \"type\": \"Campaign Ad Unit\","
				+ " \"creativeSets\": [{\"resources\": {}}]},"
				+ " {\"adUnitId\": \"au-gone\", \"version\": 1, \"bundleId\": \"com.privotec.gone\", \"type\": \"Campaign Ad Unit\","
				+ " \"creativeSets\": [{\"resources\": {\"banner\": \"https://localhost:18443/promotions/creatives/au-gone/banner.svg\"}}]}]}}",
				StandardCharsets.UTF_8);
		try {
			PromotionPageImpl owner = ownPromotionPage("localhost:18443");
			// Registers the location; the configuration fetch then downloads it and reports the
			// outcome to the proxy.
			owner.setLocation("gone");
			owner.onConfigurationFetched(true);
			assertTrue(Harness.runUntil(() -> mCalls.contains("onLocationFailed gone"), 10000));
		} finally {
			// Removes the folder so the extra location is not seen by other tests.
			FileUtils.deleteDirectory(page.getParentFile());
		}
	}

	@Test
	public void aCachedPageThatCannotBeReadFailsOnA304AndTheNextLocationStillLoads() throws Exception {
		// Same cache root the app's own page uses.
		String dir = mApp.get().getCacheDir() + "/ttpsdk/promoPage/";
		// the app has downloaded sessionStart (kept with its ETag) and then levelEnd, which the stand-in lacks
		assertTrue(Harness.runUntil(() -> Harness.logged("PromotionPageImpl", "failed to download content.json"), 20000));
		// the cached sessionStart page has lost its ad units, and an old ad unit's folder is left
		FileUtils.writeStringToFile(new File(dir + "sessionStart/content.json"), "{\"promotionPage\": {\"minMaxAdUnitToDownload\": []}}", StandardCharsets.UTF_8);
		// An ad unit folder that no page names, expected to be removed by the next successful
		// download.
		File old = new File(dir + "adUnits/au-old");
		assertTrue(old.mkdirs());
		// Copies sessionStart's server folder as "shop", so the back end serves that location too.
		File shop = new File(mPage.getParentFile().getParentFile(), "shop");
		FileUtils.copyDirectory(mPage.getParentFile(), shop);
		try {
			PromotionPageImpl owner = ownPromotionPage("localhost:18443");
			owner.setLocation("sessionStart");
			owner.setLocation("shop");
			owner.onConfigurationFetched(true);
			// sessionStart gets a 304 for its kept ETag, but its cached copy cannot be read, so it
			// fails; shop is still loaded afterwards.
			assertTrue(Harness.runUntil(() -> mCalls.contains("onLocationFailed sessionStart") && mCalls.contains("onLocationLoaded shop"), 10000));
			// the download of shop cleans up the ad unit folders no page names
			assertTrue(Harness.runUntil(() -> !old.exists(), 5000));
		} finally {
			// Removes the copied location from the back end's tree.
			FileUtils.deleteDirectory(shop);
		}
	}

	@Test
	public void weakETagIsStrippedA304KeepsTheCachedPageAndDisabledDoesNotShow() throws Exception {
		// Builds a TLS context from the PKCS12 key store target/backend.p12 so the server can
		// serve HTTPS.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/backend.p12")) {
			keys.load(in, "backend".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "backend".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 picks a free port, read back below through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		byte[] json = Files.readAllBytes(mPage.toPath());
		List<String> sent = new CopyOnWriteArrayList<String>();
		// Records each If-None-Match header, "null" when absent, and always answers with the weak
		// ETag W/"v1".
		server.createContext("/", exchange -> {
			String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
			sent.add(String.valueOf(tag));
			exchange.getResponseHeaders().set("ETag", "W/\"v1\"");
			// A 304 comes back only if the request carries the strong form "v1", i.e. the SDK
			// removed the W/ prefix before sending it.
			boolean same = "\"v1\"".equals(tag);
			// Length -1 sends a 304 with no body; a 200 carries the sessionStart JSON.
			exchange.sendResponseHeaders(same ? 304 : 200, same ? -1 : json.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(same ? new byte[0] : json);
			}
		});
		server.start();
		try {
			PromotionPageImpl owner = ownPromotionPage("localhost:" + server.getAddress().getPort());
			owner.setLocation("shop");
			owner.onConfigurationFetched(true);
			assertTrue(Harness.runUntil(() -> owner.isLocationReady("shop"), 10000));
			// Lets the ETag be written after the location becomes ready.
			Harness.runUntil(() -> false, 500);
			assertEquals("\"v1\"", new LocalStorage(mApp.get()).getString("ETag-shop"));

			// Disabling makes the location not ready, though its cached page stays.
			owner.enable(false);
			assertFalse(owner.isEnabled());
			assertFalse(owner.isLocationReady("shop"));

			int before = mCalls.size();
			owner.onConfigurationFetched(true);
			assertTrue(Harness.runUntil(() -> owner.isLocationReady("shop"), 10000));
			// The first request carried no tag; the second sent the stripped tag and so received a
			// 304.
			assertEquals(Arrays.asList("null", "\"v1\""), sent);
			assertTrue(Harness.logged("PromotionPageImpl", "no changes were made to location page"));
			// Only callbacks from the second fetch are checked: the 304 must reuse the cached page
			// instead of failing.
			assertFalse(mCalls.subList(before, mCalls.size()).contains("onLocationFailed shop"));
			// loaded again, but a disabled promotion page does not show
			assertFalse(owner.show("shop"));
		} finally {
			// Stops the server with no delay.
			server.stop(0);
		}
	}
}
