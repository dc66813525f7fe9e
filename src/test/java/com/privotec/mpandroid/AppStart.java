package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.privotec.backend.BackEndServer;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapperJni;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.google.inject.Injector;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.S3ServiceWrapperJni;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.json.JSONObject;

import android.content.Intent;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;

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
		// The Amazon store stand-in's catalogue (as Amazon's SDK tester would have it); nobody pays.
		PurchasingManager.putItem("com.privotec.mpandroid_fullversion", Item.ItemType.ENTITLED, "$4.99", "Full version");
		PurchasingManager.putItem("com.privotec.mpandroid_removeads", Item.ItemType.ENTITLED, "$1.99", "Remove ads");
		PurchasingManager.putItem("com.privotec.mpandroid_level2", Item.ItemType.ENTITLED, "$0.99", "Level 2");
		PurchasingManager.putItem("com.privotec.mpandroid_coins", Item.ItemType.CONSUMABLE, "$0.99", "Coins");
		System.out.println("== starting MainActivity");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		Harness.runUntil(() -> false, 1000);

		System.out.println("== the game shows a rewarded ad through RewardedAdsServiceBridge");
		RewardedAdsServiceBridge rewardedAds = new RewardedAdsServiceBridge();
		System.out.println("isAdReady: " + rewardedAds.isAdReady());
		rewardedAds.showAd();
		Harness.runUntil(() -> RewardedAdsDelegateWrapperJni.received.contains("adDidClose"), 5000);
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
		gameServices();
		purchases();
		System.out.println("back end served: " + backEnd.requests());
		System.out.println("rewarded ads, native side received: " + RewardedAdsDelegateWrapperJni.received);

		System.out.println("== the game's social game calls");
		Harness.runUntil(() -> SocialGameDelegateWrapperJni.CALLS.contains("socialServiceConnected"), 5000);
		SocialGameServiceBridge social = new SocialGameServiceBridge();
		System.out.println("getUserName() = " + social.getUserName());
		System.out.println("submitScore(highScores, 1200) = " + social.submitScore("highScores", 1200));
		social.unlockAchievement("firstWin");
		System.out.println("unlockAchievement(firstWin) sent (the service always answers false)");
		System.out.println("Play games keeps: scores " + Leaderboards.SCORES + ", achievements " + Achievements.ACHIEVEMENTS.values());
		System.out.println("the game's native side got: " + SocialGameDelegateWrapperJni.CALLS);
		PSDKBannersServiceWrapper banners = new PSDKBannersServiceWrapper();
		System.out.println("banners (the game's PSDKBannersServiceWrapper): show " + banners.show() + ", active "
				+ banners.isActive() + ", height " + banners.getAdHeight() + "dp at density " + banners.getDensity()
				+ ", aligned to top " + banners.isAlignedToTop() + ", blocking view needed " + banners.isBlockingViewNeeded()
				+ ", scale scene " + banners.shouldScaleScene());
		Harness.runUntil(() -> false, 100);
		System.out.println("banner in MainActivity's layout: " + banner(app.get()));
		System.out.println("SplashDelegate got onSplashAdded: " + Harness.logged("MainActivity", "onSplashAdded")
				+ ", onSplashRemoved: " + Harness.logged("MainActivity", "onSplashRemoved"));
		System.out.println("dynamic app expansion contents: " + ServiceManager.instance().getDynamicAppExpansionContentMap());
		youTube(app.get());
		showSessionStart(app.get());
		System.out.println("Flurry (stand-in) got:\n  " + String.join("\n  ", FlurryAgent.events()));
		System.out.println("DeltaDNA's collect and engage URLs (back-end stand-in) got:\n  " + String.join("\n  ", backEnd.posts()));
		System.out.println("AppsFlyer (stand-in) got:\n  " + String.join("\n  ", AppsFlyerLib.reports()));

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);

		System.out.println("== starting MainActivity again (the installed bundle is now up to date)");
		ShadowLog.clear();
		app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		printRuntimeConfig(ServiceManager.instance().getRuntimeConfig());
		appShelfAndInterstitial(app.get());
		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
	}

	private static void printRuntimeConfig(RuntimeConfig rtc) {
		System.out.println("runtime config: " + rtc.getStatus() + " (" + rtc.getPSDKLastError().getDescription() + "), installed bundle version "
				+ rtc.getGldVersion() + ", levels/level1.json at " + rtc.relativeToAbsolute("levels/level1.json"));
	}

	/** The AdMob banner in MainActivity's content view: whether it is visible, and its ad's size. */
	static String banner(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AdView) {
				AdView banner = (AdView) content.getChildAt(i);
				ViewGroup.LayoutParams ad = banner.getChildCount() == 0 ? null : banner.getChildAt(0).getLayoutParams();
				return (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden")
						+ (ad == null ? ", no ad loaded" : ", ad " + ad.width + "x" + ad.height + "px");
			}
		}
		return "none";
	}

	/** As the game would: a YouTube view at 80% x 60% in the middle, a page, then a thumbnail from the back end. */
	private static void youTube(MainActivity activity) {
		System.out.println("== a YouTube view");
		RelativeLayout layout = new RelativeLayout(activity);
		activity.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
		boolean created = ServiceManager.instance().createYouTubeWebView(80, 60, 50, 50, new YouTubeWebViewDelegate() {
			public void onLoad() { Log.i("YouTube", "onLoad"); }
			public void onError() { Log.i("YouTube", "onError"); }
			public void onClose() { Log.i("YouTube", "onClose"); }
			public void onImageDownload(String videoId, String thumbUrl, boolean success, ConnectorStatus status) {
				Log.i("YouTube", "onImageDownload " + videoId + " " + thumbUrl + " " + success + " " + status);
			}
		});
		YouTubeWebView youTube = ServiceManager.instance().getYouTubeService();
		youTube.loadUrl("http://localhost:" + BackEndServer.HTTP_PORT + "/youtube/embed/video1", layout);
		WebView web = (WebView) layout.getChildAt(0);
		// Robolectric's WebView renders nothing: the page load ends here as the engine would end it.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		File thumb = new File(activity.getCacheDir(), "video1.png");
		youTube.downloadThumnail("video1", "http://localhost:" + BackEndServer.HTTP_PORT + "/youtube/video1.png", thumb.getPath());
		Harness.runUntil(() -> Harness.logged("YouTube", "onImageDownload"), 10000);
		System.out.println("created: " + created + ", isCreated: " + youTube.isCreated() + ", web view "
				+ web.getLayoutParams().width + "x" + web.getLayoutParams().height + " loaded the embed page: "
				+ shadowOf(web).getLastLoadData().data.replaceAll(".*(<iframe[^>]* src=\"[^\"]*\").*", "$1>"));
		System.out.println("thumbnail saved: " + thumb + " (" + thumb.length() + " bytes)");
		youTube.destroy();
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

	/** The game's in-app purchases: the products loaded, then a purchase the store answers unpaid. */
	private static void purchases() {
		System.out.println("== in-app purchases (Amazon store stand-in)");
		InAppPurchaseServiceBase inApp = DI.getRootInjector().getInstance(InAppPurchaseServiceBase.class);
		Harness.runUntil(() -> !"".equals(inApp.getProductPriceAndCurrencyString("inAppProduct_level2")), 5000);
		for (String product : new String[] {"inAppProductFullVersion", "inAppProductRemoveAds", "inAppProduct_adsonly", "inAppProduct_level2", "inAppProduct_coins"}) {
			System.out.println("product " + product + (inApp.productIsConsumable(product) ? " (consumable)" : ", SKU " + inApp.getProductId(product))
					+ ": price '" + inApp.getProductPriceAndCurrencyString(product) + "' " + inApp.getProductCurrencyCode(product)
					+ (inApp.productIsConsumable(product) ? "" : ", for the game " + (new ActionUtilsWrapperJni().getVar(product) == 1f ? "unlocked" : "locked")));
		}
		System.out.println("the game buys inAppProduct_level2");
		inApp.purchase("inAppProduct_level2");
		Harness.runUntil(() -> ActionUtilsWrapperJni.RECEIVED.contains("inAppPurchaseRefund"), 15000);
		System.out.println("the game was told: " + ActionUtilsWrapperJni.RECEIVED + "; inAppProduct_level2 for the game: "
				+ (new ActionUtilsWrapperJni().getVar("inAppProduct_level2") == 1f ? "unlocked" : "locked") + ", isPurchased: " + inApp.isPurchased("inAppProduct_level2"));
	}

	private static String read(java.io.File file) {
		try {
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
		} catch (java.io.IOException e) {
			return "(not there: " + e + ")";
		}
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
		System.out.println("Kinesis recorder (stand-in) handed over on submit:\n  " + String.join("\n  ", KinesisRecorder.submitted()));
	}

	/**
	 * The game's part in the second start (a new location manager: no pop-up interval running): the
	 * app shelf for moreApps, closed by its page's close button, then the interstitial location gameOver.
	 */
	private static void appShelfAndInterstitial(MainActivity activity) {
		System.out.println("== the app shelf (moreApps) and an interstitial (gameOver) through LocationMgrServiceBridge");
		LocationMgrServiceBridge locations = activity.getLocationMgrBridge();
		List<String> received = LocationMgrDelegateWrapperJni.received;
		received.clear();
		Harness.runUntil(() -> locations.isLocationReady("moreApps") != 0 && locations.isLocationReady("gameOver") != 0, 20000);
		System.out.println("loaded: isLocationReady(moreApps) = " + locations.isLocationReady("moreApps")
				+ ", isLocationReady(gameOver) = " + locations.isLocationReady("gameOver"));
		System.out.println("house ads configuration: " + locations.getHouseAdsConfiguration().trim().replaceAll("\\s+", " "));
		System.out.println("show(moreApps) = " + locations.show("moreApps"));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<WebViewActivity> shelf = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		shelf.windowFocusChanged(true);
		WebView page = (WebView) shadowOf(shelf.get()).getContentView();
		Harness.runUntil(() -> received.contains("onLocationShown moreApps 1"), 5000);
		System.out.println("app shelf opened: " + shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?close=yes&scroll=no");
		Harness.runUntil(() -> received.contains("onLocationClosed moreApps 1"), 5000);
		shelf.pause().stop().destroy();
		System.out.println("MainActivity got onAppshelfClosed: " + Harness.logged("MainActivity", "onAppshelfClosed"));

		System.out.println("show(gameOver) = " + locations.show("gameOver"));
		Harness.runUntil(() -> received.contains("onLocationShown gameOver 3"), 5000);
		ViewGroup content = activity.findViewById(android.R.id.content);
		View interstitial = content.getChildAt(content.getChildCount() - 1);
		System.out.println("AdMob interstitial laid over MainActivity: " + interstitial.getClass().getSimpleName() + "; the viewer taps it closed");
		interstitial.performClick();
		Harness.runUntil(() -> received.contains("onLocationClosed gameOver 3"), 5000);
		System.out.println("the game's native side received: " + received);
	}
}
