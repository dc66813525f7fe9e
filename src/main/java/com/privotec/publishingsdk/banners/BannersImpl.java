package com.privotec.publishingsdk.banners;

import java.util.Map;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;

/**
 * The SDK's banners: one AdMob banner placed in the layout the app registered, at its bottom (or
 * top) centre. It loads as soon as it is created and is on screen while the game wants it shown;
 * the location manager and rewarded ads hide it while they cover the game. Keys of the "banners"
 * section (the fetched "banners" configuration overrides them): adUnitId, alignToTop (read once,
 * when the banner is placed), blockingView, scaleScene.
 */
public class BannersImpl extends AppLifeCycleDelegate implements Banners, Language {
	private static final String TAG = BannersImpl.class.getSimpleName();

	private final PublishingSDKAppInfo mAppInfo;
	private final ViewGroup mBannersLayout;
	private final ConfigurationFetcherHelper mConfig;
	private final AdView mAdView;
	private final boolean mAlignedToTop;
	private volatile boolean mShown;
	private volatile boolean mLoaded;

	/** Runs on the UI thread, as the SDK is set up there. */
	BannersImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr,
			ViewGroup bannersLayout, String language, String orientation, String store, BannersDelegate delegate) {
		mAppInfo = appInfo;
		mBannersLayout = bannersLayout;
		// Keys are looked up in the "banners" section.
		mConfig = new ConfigurationFetcherHelper(config, "banners", null);
		mAlignedToTop = mConfig.getBool("alignToTop", false);
		appLifeCycleMgr.register(this);

		mAdView = new AdView(appInfo.getActivity());
		mAdView.setAdSize(AdSize.BANNER);
		// An empty unit id is used when the key is missing.
		mAdView.setAdUnitId(mConfig.getString("adUnitId", ""));
		// Hidden until show(), even after an ad loads.
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Written on the ad callback thread and read by show() and getAdHeight() from any
				// thread, hence volatile.
				mLoaded = true;
				Log.i(TAG, "banner loaded, " + getAdHeight() + "dp high");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load makes show() report false and getAdHeight() 0.
				mLoaded = false;
				Log.e(TAG, "banner failed to load, error " + errorCode);
			}
		});
		// Gravity in these params takes effect only in a FrameLayout parent.
		mBannersLayout.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | (mAlignedToTop ? Gravity.TOP : Gravity.BOTTOM)));
		// Loads at once, so an ad may be ready by the first show().
		mAdView.loadAd(new AdRequest.Builder().build());
	}

	private void updateVisibility() {
		// Views may only change on the UI thread. mShown is read when the runnable runs, so quick
		// show/hide calls end on the last value.
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdView.setVisibility(mShown ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * The banner is shown from now on; it appears once an ad has loaded. Returns whether one has.
	 */
	@Override
	public boolean show() {
		Log.d(TAG, "show");
		mShown = true;
		updateVisibility();
		return mLoaded;
	}

	@Override
	public void hide() {
		Log.d(TAG, "hide");
		mShown = false;
		updateVisibility();
	}

	@Override
	public boolean isShown() {
		return mShown;
	}

	/** True while an ad is loaded, so showing puts a banner on screen. */
	@Override
	public boolean isActive() {
		return mLoaded;
	}

	/** The loaded banner's height in dp, 0 without one. */
	@Override
	public float getAdHeight() {
		// Banner height in dp, e.g. 50 for AdSize.BANNER.
		return mLoaded ? AdSize.BANNER.getHeight() : 0;
	}

	@Override
	public boolean isAlignedToTop() {
		return mAlignedToTop;
	}

	@Override
	public boolean isBlockingViewNeeded() {
		// Read from the configuration on each call, not cached.
		return mConfig.getBool("blockingView", false);
	}

	@Override
	public boolean shouldScaleScene() {
		return mConfig.getBool("scaleScene", false);
	}

	/** The banner has no text of its own; the ad network picks the ad's language. */
	@Override
	public void setLanguage(String language) {
		Log.d(TAG, "setLanguage " + language);
	}

	@Override
	public void onDestroy() {
		mAdView.destroy();
		mBannersLayout.removeView(mAdView);
	}
}
