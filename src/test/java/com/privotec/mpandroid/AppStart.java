/*
 * Drives the whole app once from start to end, as Android and the game would, and prints the
 * results instead of asserting them. Before MainActivity is built, the test starts the back end,
 * serves an analytics section whose key expires an hour ahead, and fills the store catalogue. It
 * then waits for onPSDKReady and hands over to helpers, each playing the game's part with one
 * group of services. After pause, stop and destroy, it prints what the analytics and attribution
 * libraries and the back end received. A second start checks the bundle download, then shows the
 * app shelf and an interstitial. The helpers share state through static lists on the JNI wrapper
 * classes and through the Harness log, so their order matters.
 */
package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.inject.Injector;
import com.privotec.backend.BackEndServer;
import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.GameDataManagerWrapperJni;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrDelegateWrapperJni;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.RewardedAdsDelegateWrapperJni;
import com.privotec.mobile.acs.services.RewardedAdsServiceBridge;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.S3ServiceWrapperJni;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapperJni;
import com.privotec.mobile.services.SocialGameServiceBridge;
import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.monetization.appshelf.WebViewActivity;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

/**
 * The start (README: mvn -q -Pstart test): starts the back-end stand-in, runs MainActivity as Android
 * would, plays the game's part with each service and prints the app's log as it goes and what the
 * services did; then pauses, stops and destroys it, and starts it a second time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The app's log goes to standard output from here on, so everything logged from the back
		// end's start onward is printed as it happens.
		ShadowLog.stream = System.out;
		BackEndServer backEnd = BackEnd.start();
		System.out.println("== back-end stand-in on localhost:" + BackEndServer.HTTP_PORT + " and :" + BackEndServer.HTTPS_PORT
				+ ", serving " + backEnd.getRoot());
		// The key expires 3600 * 1000 ms, one hour, from now. It is served before MainActivity
		// exists, so the first configuration fetch already gets it.
		AnalyticsBackEnd.serve(AnalyticsBackEnd.analytics(System.currentTimeMillis() + 3600 * 1000));
		// The Amazon store stand-in's catalogue (as Amazon's SDK tester would have it); nobody pays.
		PurchasingManager.putItem("com.privotec.mpandroid_fullversion", Item.ItemType.ENTITLED, "$4.99", "Full version");
		PurchasingManager.putItem("com.privotec.mpandroid_removeads", Item.ItemType.ENTITLED, "$1.99", "Remove ads");
		PurchasingManager.putItem("com.privotec.mpandroid_level2", Item.ItemType.ENTITLED, "$0.99", "Level 2");
		PurchasingManager.putItem("com.privotec.mpandroid_coins", Item.ItemType.CONSUMABLE, "$0.99", "Coins");

		System.out.println("== starting MainActivity");
		// visible() attaches the window, so views get laid out and have real sizes; the banner and
		// mail-capture output depend on that.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		// The condition is never true, so this simply runs the main looper for the full 1000 ms,
		// letting startup work that follows onPSDKReady finish. The other runUntil(() -> false,
		// ...) calls are the same kind of timed pause.
		Harness.runUntil(() -> false, 1000);
		MainActivity activity = app.get();
		Injector services = DI.getRootInjector();

		System.out.println("== the SDK's start");
		// Each value is whether MainActivity logged that callback name, so false means the
		// callback never came.
		System.out.println("StartupDelegate got startNewSession: " + Harness.logged("MainActivity", "startNewSession")
				+ ", onConfigurationReady: " + Harness.logged("MainActivity", "onConfigurationReady")
				+ ", onPSDKReady: " + Harness.logged("MainActivity", "onPSDKReady"));
		System.out.println("SplashDelegate got onSplashAdded: " + Harness.logged("MainActivity", "onSplashAdded")
				+ ", onSplashRemoved: " + Harness.logged("MainActivity", "onSplashRemoved"));
		ServiceManager sm = ServiceManager.instance();
		ConfigurationFetcher fetcher = sm.getConfigurationFetcher();
		File cache = new File(activity.getCacheDir(), "ttpsdk/configuration.json");
		// Waits up to 10000 ms until the "global" section is readable and the fetched
		// configuration has been written to the cache file.
		Harness.runUntil(() -> fetcher.getString("global") != null && cache.exists(), 10000);
		System.out.println("configuration fetched from the stand-in: global " + fetcher.getDictionary("global")
				+ ", externalConfiguration " + fetcher.getString("externalConfiguration") + "; logger level now "
				+ sm.getLogger().mLogLevel + "; cached in " + cache + ": " + cache.exists());
		System.out.println("external flags: buyMePopupEnabled " + sm.getExtConfiguration().isBuyMePopupEnabled()
				+ " (psdk.json), rateMePopupEnabled " + sm.getExtConfiguration().isRateMePopupEnabled() + " (server over psdk.json's true)");
		printRuntimeConfig(sm.getRuntimeConfig());
		System.out.println("dynamic app expansion contents: " + sm.getDynamicAppExpansionContentMap());

		System.out.println("== banners");
		// The injector's instance, not a new wrapper as in the unit test. show() is called first
		// so the other values describe a shown banner.
		PSDKBannersServiceWrapper banners = services.getInstance(PSDKBannersServiceWrapper.class);
		System.out.println("the game's PSDKBannersServiceWrapper: show " + banners.show() + ", active "
				+ banners.isActive() + ", height " + banners.getAdHeight() + "dp at density " + banners.getDensity()
				+ ", aligned to top " + banners.isAlignedToTop() + ", blocking view needed " + banners.isBlockingViewNeeded()
				+ ", scale scene " + banners.shouldScaleScene());
		// 100 ms for the banner to be added to the content view before it is inspected.
		Harness.runUntil(() -> false, 100);
		System.out.println("banner in MainActivity's layout: " + banner(activity));

		showSessionStart(activity);

		System.out.println("== the game shows a rewarded ad through RewardedAdsServiceBridge");
		RewardedAdsServiceBridge rewardedAds = services.getInstance(RewardedAdsServiceBridge.class);
		System.out.println("isAdReady: " + rewardedAds.isAdReady());
		rewardedAds.showAd();
		// The wait ends when the native side's list holds adDidClose, up to 5000 ms. The print
		// then shows every callback the ad produced.
		Harness.runUntil(() -> RewardedAdsDelegateWrapperJni.received.contains("adDidClose"), 5000);
		System.out.println("rewarded ads, native side received: " + RewardedAdsDelegateWrapperJni.received);

		System.out.println("== the game's social game calls");
		// Social calls are made only after the native side was told the service connected, waiting
		// up to 5000 ms.
		Harness.runUntil(() -> SocialGameDelegateWrapperJni.CALLS.contains("socialServiceConnected"), 5000);
		SocialGameServiceBridge social = services.getInstance(SocialGameServiceBridge.class);
		System.out.println("getUserName() = " + social.getUserName());
		System.out.println("submitScore(highScores, 1200) = " + social.submitScore("highScores", 1200));
		social.unlockAchievement("firstWin");
		System.out.println("unlockAchievement(firstWin) sent (the service always answers false)");
		System.out.println("Play games keeps: scores " + Leaderboards.SCORES + ", achievements " + Achievements.ACHIEVEMENTS.values());
		System.out.println("the game's native side got: " + SocialGameDelegateWrapperJni.CALLS);

		System.out.println("== the game logs analytics events");
		AnalyticsService gameAnalytics = services.getInstance(AnalyticsService.class);
		// The game side reports level 3 from here on, before any event is logged.
		GameDataManagerWrapperJni.level = 3;
		// Names and values are comma-separated lists paired by position: Mode=story,
		// Difficulty=easy.
		gameAnalytics.logEventWithParams("TT_Level Started", "Mode,Difficulty", "story,easy", false);
		// Started with true and closed by endTimedEvent under the same name.
		gameAnalytics.logEventWithParam("TT_Scene Duration", "Scene Name", "Map", true);
		gameAnalytics.endTimedEvent("TT_Scene Duration");
		sm.getAnalytics().logEvent(7, "Level Up", new JSONObject().put("Level", 4), false);
		sm.getAnalytics().logComplexEvent("missionCompleted", new JSONObject().put("missionID", "m1"));
		sm.getAnalytics().requestEngagement("shopOffer", new JSONObject().put("level", 4));
		sm.getAnalytics().reportPurchase("0.99", "USD", "com.privotec.mpandroid.coins");
		// The install-referrer broadcast reaches the app's receivers like Play's. The 1500 ms
		// pause after it lets the events and the referrer be sent before the next section runs.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=standin"));
		Harness.runUntil(() -> false, 1500);

		System.out.println("== the game's services");
		gameServices();
		purchases();
		notificationMailAndCamera(activity);
		youTube(activity);

		System.out.println("== pausing, stopping and destroying MainActivity");
		// The 1000 ms pause after destroy lets the session's closing work run before the collected
		// events are printed.
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 1000);
		System.out.println("Flurry (stand-in) got:\n  " + String.join("\n  ", FlurryAgent.events()));
		System.out.println("Kinesis recorder (stand-in) handed over on submit:\n  " + String.join("\n  ", KinesisRecorder.submitted()));
		System.out.println("DeltaDNA's collect and engage URLs (back-end stand-in) got:\n  " + String.join("\n  ", backEnd.posts()));
		System.out.println("AppsFlyer (stand-in) got:\n  " + String.join("\n  ", AppsFlyerLib.reports()));
		System.out.println("back end served: " + backEnd.requests());

		System.out.println("== starting MainActivity again");
		// Clearing the log makes the onPSDKReady wait below match the second start, not the first.
		// served records how many requests the first run made, so only the second run's requests
		// are searched for a bundle download.
		ShadowLog.clear();
		int served = backEnd.requests().size();
		app = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		printRuntimeConfig(ServiceManager.instance().getRuntimeConfig());
		// False means the second start used the installed bundle without fetching /rtc/bundles/
		// again.
		System.out.println("bundle downloaded again: " + backEnd.requests().subList(served, backEnd.requests().size()).stream()
				.anyMatch(request -> request.contains("/rtc/bundles/")));
		appShelfAndInterstitial(app.get());
		System.out.println("== pausing, stopping and destroying MainActivity");
		Harness.finish(app);
	}

	/**
	 * One line with the runtime config's status, its last error, the installed bundle version and
	 * where a relative path resolves.
	 */
	private static void printRuntimeConfig(RuntimeConfig rtc) {
		System.out.println("runtime config: " + rtc.getStatus() + " (" + rtc.getPSDKLastError().getDescription() + "), installed bundle version "
				+ rtc.getGldVersion() + ", levels/level1.json at " + rtc.relativeToAbsolute("levels/level1.json"));
	}

	/** The AdMob banner in MainActivity's content view: whether it is visible, and its ad's size. */
	static String banner(MainActivity activity) {
		// Only the first AdView among the content view's children is reported. The ad's size is
		// read from that view's first child, and "none" means there is no AdView at all.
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
		// A full-screen layout added to the content view holds the web view; after loadUrl it is
		// expected as the layout's first child.
		RelativeLayout layout = new RelativeLayout(activity);
		activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Each delegate callback is logged under the tag YouTube, so the Harness log can be used
		// to wait for them.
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
		// The thumbnail is fetched from the back end into the cache directory. The wait below ends
		// on the onImageDownload callback, up to 10000 ms.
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
		// The write is queued rather than committed at once, so the value is polled for up to 3000
		// ms before it is read back.
		storage.writeKeyValue("bestScore", "4200");
		Harness.runUntil(() -> storage.readKeyValue("bestScore") != null, 3000);
		System.out.println("KeyValueStorage: wrote bestScore=4200, read back after the queued commit: " + storage.readKeyValue("bestScore"));
		UserDataService userData = services.getInstance(UserDataService.class);
		userData.put("sceneName", "menu");
		userData.save();
		// save() writes userData.json into the private directory the application service returns
		// for "privateDir"; the file's contents are printed as proof.
		java.io.File file = new java.io.File(services.getInstance(ApplicationService.class).getPrivateDir("privateDir"), "userData.json");
		System.out.println("UserDataService: sceneName=" + userData.get("sceneName") + ", saved " + file.getName() + ": " + read(file));
		java.io.File local = new java.io.File(services.getInstance(ApplicationService.class).getFilesDir(), "s3/levels.json");
		// One resource that exists and one that does not. The wait ends once the game side was
		// told about both, up to 5000 ms. read() prints an error line instead of failing if the
		// local file is absent.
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
		// A non-empty price for level2 shows the product data has arrived from the store, up to
		// 5000 ms.
		Harness.runUntil(() -> !"".equals(inApp.getProductPriceAndCurrencyString("inAppProduct_level2")), 5000);
		// Consumables are printed without a SKU or lock state. For the others, the game variable
		// named after the product reads 1 when it is unlocked.
		for (String product : new String[] {"inAppProductFullVersion", "inAppProductRemoveAds", "inAppProduct_adsonly", "inAppProduct_level2", "inAppProduct_coins"}) {
			System.out.println("product " + product + (inApp.productIsConsumable(product) ? " (consumable)" : ", SKU " + inApp.getProductId(product))
					+ ": price '" + inApp.getProductPriceAndCurrencyString(product) + "' " + inApp.getProductCurrencyCode(product)
					+ (inApp.productIsConsumable(product) ? "" : ", for the game " + (new ActionUtilsWrapperJni().getVar(product) == 1f ? "unlocked" : "locked")));
		}
		System.out.println("the game buys inAppProduct_level2");
		inApp.purchase("inAppProduct_level2");
		// The wait ends when the game side has been sent inAppPurchaseRefund, up to 15000 ms. The
		// lock state and isPurchased printed after it show where the purchase left the product.
		Harness.runUntil(() -> ActionUtilsWrapperJni.RECEIVED.contains("inAppPurchaseRefund"), 15000);
		System.out.println("the game was told: " + ActionUtilsWrapperJni.RECEIVED + "; inAppProduct_level2 for the game: "
				+ (new ActionUtilsWrapperJni().getVar("inAppProduct_level2") == 1f ? "unlocked" : "locked") + ", isPurchased: " + inApp.isPurchased("inAppProduct_level2"));
	}

	/** As the game would: a local notification scheduled and delivered, a mail with a capture, a picture. */
	private static void notificationMailAndCamera(MainActivity activity) throws Exception {
		System.out.println("== a local notification, a mail and the camera");
		Injector services = DI.getRootInjector();
		// The trigger time is in seconds since the epoch, one hour (3600 s) ahead, not in
		// milliseconds.
		services.getInstance(LocalNotificationService.class).scheduleNotification("dailyReward",
				(int) (System.currentTimeMillis() / 1000) + 3600, "Your daily reward is waiting", "notification.wav", "{\"reward\":5}");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// peek leaves the alarm scheduled; fireAlarm then delivers it at once, regardless of its
		// trigger time.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		System.out.println("scheduled: an alarm at " + new java.util.Date(alarm.getTriggerAtMs()) + " for "
				+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + "; it goes off now");
		alarms.fireAlarm(alarm);
		Harness.runUntil(() -> Harness.logged("MainActivity", "handleNotification"), 2000);
		// Checks for handleNotification(3) in particular, a stricter match than the plain
		// handleNotification the wait used.
		System.out.println("delivered to MainActivity (in the foreground): " + Harness.logged("MainActivity", "handleNotification(3)"));

		// External storage is marked mounted before the mail is composed with a capture, which is
		// read back below from a file path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmailComposerService mail = services.getInstance(EmailComposerService.class);
		mail.sendMail("friend@example.com", "My game", mail.getHTMLContents("mail.html"), "", 0, 0, 100, 100, true);
		// The mail goes out through a chooser, and the send intent is its EXTRA_INTENT.
		// nextStarted discards any earlier started activities that are not choosers.
		Intent chooser = nextStarted(activity, Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("mail chooser \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" opened: " + send.getType() + " to "
				+ send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ", subject \"" + send.getStringExtra(Intent.EXTRA_SUBJECT) + "\", text \""
				+ send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim() + "\", attached " + send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The capture is decoded from the attachment URI's path and compared with the content
		// view's and display's sizes.
		Bitmap capture = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		View content = activity.findViewById(android.R.id.content);
		System.out.println("attached capture: " + capture.getWidth() + "x" + capture.getHeight() + " (MainActivity's content view "
				+ content.getWidth() + "x" + content.getHeight() + ", the display " + activity.getWindowManager().getDefaultDisplay().getWidth()
				+ "x" + activity.getWindowManager().getDefaultDisplay().getHeight() + ")");

		CameraService camera = services.getInstance(CameraService.class);
		camera.takePicture();
		// A null action takes whatever the app started next, here the camera activity
		// CameraService opened.
		Intent started = nextStarted(activity, null);
		CameraActivity cameraActivity = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		ShadowActivity.IntentForResult platform = shadowOf(cameraActivity).getNextStartedActivityForResult();
		System.out.println("camera activity started: " + started.getComponent().getShortClassName() + ", it asks the platform's camera: "
				+ platform.intent.getAction() + "; the camera app answers with a 160x120 picture");
		shadowOf(cameraActivity).receiveResult(platform.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		Bitmap picture = camera.getTransferedBitmap();
		System.out.println("picture handed back through CameraService: " + picture.getWidth() + "x" + picture.getHeight());
	}

	/** The next activity the app started with that action (null: any), waiting for it while the main looper runs. */
	private static Intent nextStarted(Activity activity, String action) {
		// A one-element array, since the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		Harness.runUntil(() -> {
			// Drains the started-activity queue. Intents that do not match are discarded for good,
			// and found[0] stays null if nothing matches within 5000 ms.
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (action == null || action.equals(next.getAction())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		}, 5000);
		return found[0];
	}

	private static String read(java.io.File file) {
		try {
			// Trimmed so a trailing newline does not break the printed line. A missing file gives
			// the exception's text instead of an error.
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
		} catch (java.io.IOException e) {
			return "(not there: " + e + ")";
		}
	}

	/** The game's part: show sessionStart through LocationMgrServiceBridge, click in the page it opens. */
	private static void showSessionStart(MainActivity activity) throws Exception {
		System.out.println("== sessionStart through LocationMgrServiceBridge");
		LocationMgrServiceBridge locations = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
		// A nonzero isLocationReady means the location can be shown; its content may take up to
		// 20000 ms to load.
		Harness.runUntil(() -> locations.isLocationReady("sessionStart") != 0, 20000);
		System.out.println("isLocationReady(sessionStart) = " + locations.isLocationReady("sessionStart"));
		System.out.println("show(sessionStart) = " + locations.show("sessionStart"));
		Harness.runUntil(() -> LocationMgrDelegateWrapperJni.received.contains("onLocationShown sessionStart 1"), 5000);
		System.out.println("banner while the pop-up is up: " + banner(activity));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The pop-up page is the last child added to the content view.
		WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
		String url = shadowOf(page).getLastLoadedUrl();
		System.out.println("promotion page opened: " + url + " (skin's index.html on disk: "
				+ new File(url.substring(7, url.indexOf('?'))).isFile() + ")");
		String click = "{\"actions\":[{\"type\":\"click\",\"adUnitId\":\"au-puzzle\",\"link\":\"amzn://apps/android?p=com.privotec.puzzle\"}]}";
		// Robolectric's WebView runs no page script, so the click is sent as the page would send
		// it: a URL whose response parameter holds the URL-encoded actions JSON, passed straight
		// to the web view client.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec:action?response=" + URLEncoder.encode(click, "UTF-8"));
		Harness.runUntil(() -> LocationMgrDelegateWrapperJni.received.contains("onLocationClosed sessionStart 1"), 5000);
		// The click's link becomes the data of the next started activity. Impressions and clicks
		// are kept per ad unit in a preferences file named after it.
		System.out.println("page's click opened: " + shadowOf(activity).getNextStartedActivity().getData()
				+ "; au-puzzle impressions/clicks: " + activity.getSharedPreferences("adUnitGatheredDataau-puzzle", Context.MODE_PRIVATE).getAll());
		// 200 ms for the banner to come back after the pop-up closes.
		Harness.runUntil(() -> false, 200);
		System.out.println("banner after it closed: " + banner(activity));
		System.out.println("the game's native side received: " + LocationMgrDelegateWrapperJni.received);
	}

	/**
	 * The game's part in the second start (a new location manager: no pop-up interval running): the
	 * app shelf for moreApps, closed by its page's close button, then the interstitial location gameOver.
	 */
	private static void appShelfAndInterstitial(MainActivity activity) {
		System.out.println("== the app shelf (moreApps) and an interstitial (gameOver) through LocationMgrServiceBridge");
		LocationMgrServiceBridge locations = DI.getRootInjector().getInstance(LocationMgrServiceBridge.class);
		// The shared list is cleared, so the waits below match only this start's messages and the
		// final print shows only these.
		List<String> received = LocationMgrDelegateWrapperJni.received;
		received.clear();
		Harness.runUntil(() -> locations.isLocationReady("moreApps") != 0 && locations.isLocationReady("gameOver") != 0, 20000);
		System.out.println("loaded: isLocationReady(moreApps) = " + locations.isLocationReady("moreApps")
				+ ", isLocationReady(gameOver) = " + locations.isLocationReady("gameOver"));
		System.out.println("house ads configuration: " + locations.getHouseAdsConfiguration().trim().replaceAll("\\s+", " "));
		System.out.println("show(moreApps) = " + locations.show("moreApps"));
		// show(moreApps) starts WebViewActivity for a result, and the shelf is built from that
		// very intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<WebViewActivity> shelf = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		// Robolectric's setup does not give window focus, so it is given here as it would be once
		// the shelf is on screen.
		shelf.windowFocusChanged(true);
		WebView page = (WebView) shadowOf(shelf.get()).getContentView();
		Harness.runUntil(() -> received.contains("onLocationShown moreApps 1"), 5000);
		System.out.println("app shelf opened: " + shadowOf(page).getLastLoadedUrl());
		// The page's close button, sent as the URL it would load.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "privotec://appshelf?close=yes&scroll=no");
		Harness.runUntil(() -> received.contains("onLocationClosed moreApps 1"), 5000);
		// The shelf is destroyed after its close is reported, taking it through the lifecycle as
		// Android would.
		shelf.pause().stop().destroy();
		System.out.println("MainActivity got onAppshelfClosed: " + Harness.logged("MainActivity", "onAppshelfClosed"));

		System.out.println("show(gameOver) = " + locations.show("gameOver"));
		Harness.runUntil(() -> received.contains("onLocationShown gameOver 3"), 5000);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The interstitial is the last view laid over MainActivity's content; clicking it closes
		// it.
		View interstitial = content.getChildAt(content.getChildCount() - 1);
		System.out.println("AdMob interstitial laid over MainActivity: " + interstitial.getClass().getSimpleName() + "; the viewer taps it closed");
		interstitial.performClick();
		Harness.runUntil(() -> received.contains("onLocationClosed gameOver 3"), 5000);
		System.out.println("the game's native side received: " + received);
	}
}
