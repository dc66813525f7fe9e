/*
 * The constructor starts Chartboost and installs one delegate through the static
 * Chartboost.setDelegate. Load callbacks are filtered by mLocations, while show, click and close
 * callbacks pass through for any location. mDelegate is read each time a callback runs, so
 * setAltDelegate affects every later callback. A location is ready only while the source is
 * enabled, the location has been set, and Chartboost holds a cached interstitial for it.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The "chartboost" pop-up source: one Chartboost interstitial per location, cached when the location
 * manager names the location and again after each close. Chartboost's callbacks go to the location
 * manager, or to the wrapper given by setAltDelegate, with this object as the caller.
 */
public class ChartboostImpl extends Source {

	/**
	 * Not final: setAltDelegate replaces it, and the Chartboost callbacks read it on every event.
	 */
	private LocationInternalDelegate mDelegate;
	/**
	 * A synchronized set, read by the Chartboost callbacks and changed by setLocation and
	 * clearLocations.
	 */
	private final Set<String> mLocations = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set when Chartboost handled a back press, and cleared by each show.
	 */
	private boolean mClosedByBackButton = false;

	public ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, LocationInternalDelegate delegate) {
		super(appInfo);
		mDelegate = delegate;
		ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(config, null, null);
		Chartboost.startWithAppId(appInfo.getActivity(), configuration.getString("appId"), configuration.getString("appSignature"));
		Chartboost.setDelegate(new ChartboostDelegate() {
			@Override
			public void didCacheInterstitial(String location) {
				// Cache results for locations that were cleared or never set are dropped.
				if (mLocations.contains(location)) {
					mDelegate.onLocationLoaded(location, ChartboostImpl.this);
				}
			}

			@Override
			public void didFailToLoadInterstitial(String location) {
				if (mLocations.contains(location)) {
					mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_LOAD_ERROR, ChartboostImpl.this);
				}
			}

			@Override
			public void didDisplayInterstitial(String location) {
				// Not filtered by mLocations, so a display still reaches the delegate after
				// clearLocations.
				mDelegate.onShown(location, ChartboostImpl.this);
			}

			@Override
			public void didClickInterstitial(String location) {
				mDelegate.onClicked(location, ChartboostImpl.this);
			}

			@Override
			public void didDismissInterstitial(String location) {
				// cached again first, so the location comes back as loaded once the next one is in
				Chartboost.cacheInterstitial(location);
				mDelegate.onClosed(location, ChartboostImpl.this);
			}
		});
	}

	public void setAltDelegate(LocationInternalDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void clearLocations() {
		mLocations.clear();
	}

	@Override
	public void setLocation(String location) {
		mLocations.add(location);
		// Caching starts at once; the result arrives later through didCacheInterstitial or
		// didFailToLoadInterstitial.
		Chartboost.cacheInterstitial(location);
	}

	@Override
	public boolean close() {
		Chartboost.closeImpression();
		// Returns true whether or not an impression was showing.
		return true;
	}

	@Override
	public void enable(boolean enable) {
		mEnabled = enable;
	}

	@Override
	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}

	@Override
	public boolean isLocationReady(String location) {
		// hasInterstitial keeps the location unready between a dismiss and the next successful
		// cache.
		return mEnabled && mLocations.contains(location) && Chartboost.hasInterstitial(location);
	}

	@Override
	public boolean show(String location) {
		if (!isLocationReady(location)) {
			return false;
		}
		// Cleared before showing, so a later back press is judged only for this impression.
		mClosedByBackButton = false;
		Chartboost.showInterstitial(location);
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// A false result from Chartboost leaves the back press to the caller and keeps the flag as
		// it was.
		if (Chartboost.onBackPressed()) {
			mClosedByBackButton = true;
			return true;
		}
		return false;
	}
}
