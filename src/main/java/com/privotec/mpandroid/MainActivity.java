package com.privotec.mpandroid;

import org.cocos2dx.lib.Cocos2dxActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.AppRewardedAdsDelegate;
import com.privotec.mobile.services.SocialGameDelegateWrapper;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;
import com.google.inject.Injector;
import com.privotec.mobile.acs.services.KeyValueStorage;
import com.privotec.mobile.acs.services.ProgressDialogService;
import com.privotec.mobile.acs.services.S3Service;
import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mobile.acs.services.LocationMgrServiceBridge;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;

/**
 * The game's one activity: it registers the SDK's delegates, starts the SDK from psdk.json and
 * forwards its lifecycle to the SDK's AppLifeCycleMgr.
 */
public class MainActivity extends Cocos2dxActivity implements StartupDelegate, BannersDelegate, SplashDelegate,
		DynamicAppExpansionDelegate, ConfigurationDelegate {
	private static final String TAG = "MainActivity";

	private ServiceManager mServiceManager;
	private ProgressDialogService mProgressDialog;
	private LocationMgrServiceBridge mLocationMgrBridge;
	private AmazonInAppPurchaseService mInApp;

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
		Injector services = DI.getRootInjector();
		services.getInstance(KeyValueStorage.class).setMainActivity(this);
		services.getInstance(S3Service.class).setMainActivity(this);
		services.getInstance(AnalyticsService.class).setMainActivity(this);
		ProgressDialogService.progress_dialog = R.layout.progress_dialog;
		mProgressDialog = services.getInstance(ProgressDialogService.class);
		mProgressDialog.initService(this);
		mLocationMgrBridge = services.getInstance(LocationMgrServiceBridge.class);
		mLocationMgrBridge.setMainActivity(this);
		ServiceManager.setLocationMgrDelegate(mLocationMgrBridge);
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
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onResume();
			mServiceManager.getAppLifeCycleMgr().appIsReady();
		}
	}

	@Override
	protected void onPause() {
		mProgressDialog.pauseProgressDialog();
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
			mServiceManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mServiceManager == null || !mServiceManager.getAppLifeCycleMgr().onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mInApp.activityResult(requestCode, resultCode, data);
		if (mServiceManager != null) {
			mServiceManager.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
			if (mServiceManager.getSocialGameService() != null) {
				mServiceManager.getSocialGameService().onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/** The game's (native side's) way to the location manager. */
	public LocationMgrServiceBridge getLocationMgrBridge() {
		return mLocationMgrBridge;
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
				new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message + "\n" + text)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
