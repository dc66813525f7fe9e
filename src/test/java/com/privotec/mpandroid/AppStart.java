package com.privotec.mpandroid;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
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
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.RepositoryService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.S3ServiceWrapperJni;
import com.privotec.mobile.acs.services.UserDataService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.services.CameraService;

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

		System.out.println("== the game shows a rewarded ad through RewardedAdsServiceBridge");
		RewardedAdsServiceBridge rewardedAds = new RewardedAdsServiceBridge();
		System.out.println("isAdReady: " + rewardedAds.isAdReady());
		rewardedAds.showAd();
		Harness.runUntil(() -> RewardedAdsDelegateWrapperJni.received.contains("adDidClose"), 5000);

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
		notificationMailAndCamera(app.get());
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

	/** As the game would: a local notification scheduled and delivered, a mail with a capture, a picture. */
	private static void notificationMailAndCamera(MainActivity activity) throws Exception {
		System.out.println("== a local notification, a mail and the camera");
		Injector services = DI.getRootInjector();
		services.getInstance(LocalNotificationService.class).scheduleNotification("dailyReward",
				(int) (System.currentTimeMillis() / 1000) + 3600, "Your daily reward is waiting", "notification.wav", "{\"reward\":5}");
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		System.out.println("scheduled: an alarm at " + new java.util.Date(alarm.getTriggerAtMs()) + " for "
				+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() + "; it goes off now");
		alarms.fireAlarm(alarm);
		Harness.runUntil(() -> Harness.logged("MainActivity", "handleNotification"), 2000);
		System.out.println("delivered to MainActivity (in the foreground): " + Harness.logged("MainActivity", "handleNotification(3)"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmailComposerService mail = services.getInstance(EmailComposerService.class);
		mail.sendMail("friend@example.com", "My game", mail.getHTMLContents("mail.html"), "", 0, 0, 100, 100, true);
		Intent chooser = nextStarted(activity, Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("mail chooser \"" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" opened: " + send.getType() + " to "
				+ send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ", subject \"" + send.getStringExtra(Intent.EXTRA_SUBJECT) + "\", text \""
				+ send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim() + "\", attached " + send.getParcelableExtra(Intent.EXTRA_STREAM));

		CameraService camera = services.getInstance(CameraService.class);
		camera.takePicture();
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
		Intent[] found = new Intent[1];
		Harness.runUntil(() -> {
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
			return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
		} catch (java.io.IOException e) {
			return "(not there: " + e + ")";
		}
	}
}
