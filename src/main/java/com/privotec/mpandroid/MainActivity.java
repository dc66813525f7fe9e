/*
 * Connects the game's services and the publishing SDK to this activity. onCreate registers the SDK
 * delegates, hands the activity to each service it takes from the root injector, and only then
 * calls ServiceManager.start before setting up banners and purchases. onStart, onResume and
 * onActivityResult also reach the purchase service. Every lifecycle call reaches the SDK's
 * lifecycle manager and social service only when the SDK started. The activity also answers the
 * services' callbacks: screenshots for the email composer, the foreground flag for notifications,
 * dialogs, and purchase queries passed on to the purchase service.
 */
package com.privotec.mpandroid;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Injector;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.acs.services.EmailComposerService;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.LocalNotificationService;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.TakeScreenShotInterface;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.services.AudioManagerService;
import com.privotec.mobile.services.AudioRecorder;
import com.privotec.mobile.services.CameraService;
import com.privotec.mobile.services.LocalNotificationReceiver;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.SplashDelegate;

/**
 * The game's one activity: it registers the SDK's delegates, starts the SDK from psdk.json and
 * forwards its lifecycle to the SDK's AppLifeCycleMgr.
 */
public class MainActivity extends Cocos2dxActivity implements StartupDelegate, BannersDelegate, SplashDelegate,
		DynamicAppExpansionDelegate, ConfigurationDelegate, TakeScreenShotInterface {
	private static final String TAG = "MainActivity";

	/**
	 * Null when the SDK did not start and after onDestroy. Every forward checks it, so the game
	 * keeps running without the SDK.
	 */
	private ServiceManager mServiceManager;
	private ProgressDialogService mProgressDialog;
	/**
	 * Taken from the injector in onCreate. The lifecycle methods and the purchase entry points
	 * below use it without a null check.
	 */
	private AmazonInAppPurchaseService mInApp;
	private LocalNotificationService mLocalNotifications;
	/**
	 * True from onResume until onPause, and read through isForeground.
	 */
	private boolean mForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceManager.setRewardedAdsDelegate(new AppRewardedAdsDelegate(this));
		ServiceManager.setSocialGameDelegate(new SocialGameDelegateWrapper());
		// The banners go in the content view.
		ServiceManager.setBannersDelegateAndLayout((ViewGroup) findViewById(android.R.id.content), this);
		ServiceManager.setSplashDelegate(this);
		ServiceManager.setDynamicAppExpansionDelegate(this);
		ServiceManager.setConfigurationDelegate(this);
		// The picker and camera activities and the purchase setup below fetch their services from
		// this same root injector.
		Injector services = DI.getRootInjector();
		services.getInstance(KeyValueStorage.class).setMainActivity(this);
		services.getInstance(S3Service.class).setMainActivity(this);
		services.getInstance(AnalyticsService.class).setMainActivity(this);
		ProgressDialogService.progress_dialog = R.layout.progress_dialog;
		mProgressDialog = services.getInstance(ProgressDialogService.class);
		mProgressDialog.initService(this);
		LocationMgrServiceBridge locationMgrBridge = services.getInstance(LocationMgrServiceBridge.class);
		locationMgrBridge.setMainActivity(this);
		ServiceManager.setLocationMgrDelegate(locationMgrBridge);
		mLocalNotifications = services.getInstance(LocalNotificationService.class);
		mLocalNotifications.setMainActivity(this);
		mLocalNotifications.setLocalNotificationReceiverClass(LocalNotificationReceiver.class);
		LocalNotificationReceiver.setMainActivity(this);
		EmailComposerService emailComposer = services.getInstance(EmailComposerService.class);
		emailComposer.setMainActivity(this);
		emailComposer.setScreenShotInterface(this);
		services.getInstance(AudioManagerService.class).setMainActivity(this);
		services.getInstance(AudioRecorder.class).setMainActivity(this);
		services.getInstance(CameraService.class).setMainActivity(this);
		// Called after every delegate and activity reference above is set. A null result is only
		// logged, and the banner and purchase setup below still run.
		mServiceManager = ServiceManager.start(this, this);
		if (mServiceManager == null) {
			Log.e(TAG, "the publishing SDK did not start");
		}
		services.getInstance(PSDKBannersServiceWrapper.class).init(this);
		mInApp = services.getInstance(AmazonInAppPurchaseService.class);
		mInApp.init(this);
		mInApp.start(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mInApp.activityStart(getApplicationContext());
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onStart();
			if (mServiceManager.getSocialGameService() != null) {
				mServiceManager.getSocialGameService().connect();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mProgressDialog.resumeProgressDialogIfNeeded();
		mInApp.activityResumes();
		mForeground = true;
		// Back in the game: the next local notification posted starts a new list.
		mLocalNotifications.setNotificationsIssuedCounter(0);
		mLocalNotifications.getNotificationMessages().clear();
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onResume();
			// appIsReady follows onResume on every resume, not only the first one.
			mServiceManager.getAppLifeCycleMgr().appIsReady();
		}
	}

	@Override
	protected void onPause() {
		// Here the SDK hears of the pause before the inherited onPause runs, the reverse of
		// onResume's order.
		mProgressDialog.pauseProgressDialog();
		mForeground = false;
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onPaused();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onStop();
			if (mServiceManager.getSocialGameService() != null) {
				mServiceManager.getSocialGameService().disConnect();
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onDestroy();
			// Cleared so that a later onBackPressed or onActivityResult skips the SDK instead of
			// reaching a lifecycle manager that was already told of destruction.
			mServiceManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The SDK gets the first say. The inherited back handling runs only when the SDK did not
		// start or reports the press as unhandled.
		if (mServiceManager == null || !mServiceManager.getAppLifeCycleMgr().onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase service sees every result first. The SDK and the social service then get
		// the same codes, with no filtering by request code here.
		mInApp.activityResult(requestCode, resultCode, data);
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
			if (mServiceManager.getSocialGameService() != null) {
				mServiceManager.getSocialGameService().onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the recording permission request is handled. grantResults is empty when the request
		// was interrupted, hence the length check before hasGranted.
		if (requestCode == PermissionsManager.RECORD_REQUEST_CODE && grantResults.length > 0
				&& PermissionsManager.getInstance().hasGranted(grantResults)) {
			try {
				// Recording starts only once the user has granted. An IOException from the
				// recorder is only logged here.
				DI.getRootInjector().getInstance(AudioRecorder.class).startAfterPermissions();
			} catch (IOException e) {
				Log.e(TAG, "recording not started: " + e);
			}
		}
	}

	/** The game's mute alert (AudioManagerService); the button pressed is logged to analytics. */
	public void displayMuteAlert(final String title, final String message, final String ok, final String help,
			final String dontShowAgain) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The help button logs its own label, while the other two log fixed values. The
				// help entry reported therefore depends on the text the caller passes.
				new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(ok, (dialog, which) -> logMuteAlert(AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_OK))
						.setNeutralButton(help, (dialog, which) -> logMuteAlert(help))
						.setNegativeButton(dontShowAgain,
								(dialog, which) -> logMuteAlert(AnalyticsService.FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN)).show();
			}
		});
	}

	private void logMuteAlert(String button) {
		DI.getRootInjector().getInstance(AnalyticsService.class).logEventWithParam(AnalyticsService.FLURRY_EVENT_MUTE_ALERT,
				AnalyticsService.FLURRY_PARAM_MUTE_ALERT_BUTTON, button, false);
	}

	// TakeScreenShotInterface: the content view's part given in percentages, drawn on the UI thread.

	@Override
	public Bitmap takeScreenShot(final float originX, final float originY, final float width, final float height) {
		// Runs as a task on the UI thread, so the views are measured and drawn there while the
		// calling thread waits on get.
		FutureTask<Bitmap> capture = new FutureTask<Bitmap>(() -> {
			View content = findViewById(android.R.id.content);
			// Example: content 1080x1920, origin 10 and 50, size 100 and 100 gives x=108, y=960,
			// w=min(1080, 972)=972 and h=min(1920, 960)=960. The area is clipped at the right and
			// bottom edges.
			int x = Math.round(content.getWidth() * originX / 100), y = Math.round(content.getHeight() * originY / 100);
			int w = Math.min(Math.round(content.getWidth() * width / 100), content.getWidth() - x);
			int h = Math.min(Math.round(content.getHeight() * height / 100), content.getHeight() - y);
			// An origin at or past an edge, or a zero size, gives no capture. So does content that
			// has not been laid out yet, since its size is then zero.
			if (w <= 0 || h <= 0) {
				return null;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Shifting by the origin makes the view draw the requested part at the bitmap's
			// top-left. The rest falls outside the bitmap.
			canvas.translate(-x, -y);
			content.draw(canvas);
			return bitmap;
		});
		runOnUiThread(capture);
		try {
			// Called on the UI thread, runOnUiThread runs the task at once and get returns
			// straight away. From another thread, get waits for the UI thread.
			return capture.get();
		} catch (Exception e) {
			// An exception thrown while drawing arrives here wrapped and gives null, which the
			// interface treats as no capture.
			Log.e(TAG, "no screenshot: " + e);
			return null;
		}
	}

	// LocalNotificationReceiver: a notification that arrives while the game is in the foreground.

	@Override
	public boolean isForeground() {
		return mForeground;
	}

	@Override
	public void handleNotification(Intent intent, int getFrom) {
		// Only logs the notification's extras. getFrom is printed as given.
		Log.i(TAG, "handleNotification(" + getFrom + "): " + intent.getStringExtra("notification_id") + " \""
				+ intent.getStringExtra("notification_message") + "\" " + intent.getStringExtra("extra_params"));
	}

	// StartupDelegate

	@Override
	public void startNewSession() {
		Log.i(TAG, "startNewSession");
	}

	@Override
	public void onConfigurationReady() {
		Log.i(TAG, "onConfigurationReady");
	}

	@Override
	public void onPSDKReady() {
		Log.i(TAG, "onPSDKReady");
	}

	// SplashDelegate

	@Override
	public void onSplashAdded() {
		Log.i(TAG, "onSplashAdded");
	}

	@Override
	public void onSplashRemoved() {
		Log.i(TAG, "onSplashRemoved");
	}

	// ConfigurationDelegate

	@Override
	public void onConfigurationLoaded() {
		Log.i(TAG, "onConfigurationLoaded");
	}

	// BaseActivity

	@Override
	public void onAppshelfClosed() {
		Log.i(TAG, "onAppshelfClosed");
	}

	@Override
	public boolean isLogEnable() {
		return true;
	}

	@Override
	public String getInAppKey() {
		return null;
	}

	@Override
	public void purchase() {
		// These purchase entry points delegate to the one purchase service that onCreate took from
		// the injector.
		mInApp.purchaseImpl();
	}

	@Override
	public boolean isPurchasedImpl(String id) {
		return mInApp.isPurchasedImpl(id);
	}

	@Override
	public void markInAppAsPurchasedImpl(String prod) {
		mInApp.markInAppAsPurchasedImpl(prod);
	}

	@Override
	public void log(String msg) {
		Log.d(TAG, msg);
	}

	@Override
	public void showMessageBox(final String title, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built on the UI thread, so showMessageBox and showInfoMessage can be called from
				// any thread.
				new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	@Override
	public void showInfoMessage(final String title, final String message, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The extra text goes on its own line below the message.
				new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message + "\n" + text)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
