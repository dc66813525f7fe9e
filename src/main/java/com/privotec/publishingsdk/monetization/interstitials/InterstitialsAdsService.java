package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

/**
 * One interstitial provider for InterstitialsImpl, keyed by its ad tag: it caches an ad (mCached
 * tells whether one is ready), shows it, and reports to mDelegate.
 */
public abstract class InterstitialsAdsService {
	protected final String TAG = getClass().getSimpleName();
	protected PublishingSDKAppInfo mAppInfo;
	protected LocationInternalDelegate mDelegate;
	/**
	 * volatile, so readers on other threads see the latest value.
	 */
	protected volatile boolean mCached = false;

	/** The orientation, configuration and object name are the provider entry's; a native provider needs none of them. */
	public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] activityOrientation, ConfigurationFetcherHelper configFetcher,
			String adTag, String objectName, LocationInternalDelegate delegate) {
		// Only the app info and the delegate are kept here.
		mAppInfo = appInfo;
		mDelegate = delegate;
	}

	public abstract boolean cacheAd();

	public abstract void show();

	public abstract void stopAds();
}
