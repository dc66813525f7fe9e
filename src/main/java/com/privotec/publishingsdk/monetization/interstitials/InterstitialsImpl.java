package com.privotec.publishingsdk.monetization.interstitials;

import android.content.res.Configuration;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "interstitial" pop-up source: full-screen ads from the providers of the "interstitial"
 * section ("providers": [{"className", "adTag", "objectName"}], each class implementing
 * InterstitialsAdsProviders, wrapped in a NativeInterstitialsAdsService). Each provider caches an ad
 * at start and again after each show; a location is ready while a provider has one, and the first
 * such provider shows it. The providers' callbacks reach the location manager with this object as
 * the caller: loads and load failures for every location, the rest for the location being shown.
 */
public class InterstitialsImpl extends Source implements LocationInternalDelegate {
	private static final String TAG = InterstitialsImpl.class.getSimpleName();

	private final PublishingSDKAppInfo mAppInfo;
	private final LocationInternalDelegate mDelegate;
	private final List<NativeInterstitialsAdsService> mServices = new ArrayList<NativeInterstitialsAdsService>();
	private final Set<Object> mFailed = Collections.synchronizedSet(new HashSet<Object>());
	private final Set<String> mLocations = Collections.synchronizedSet(new HashSet<String>());
	private volatile String mShownLocation;
	private NativeInterstitialsAdsService mShownService;

	public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, String language, LocationInternalDelegate delegate) {
		super(appInfo);
		mAppInfo = appInfo;
		mDelegate = delegate;
		// The orientation as of construction, passed in a one-element array.
		boolean[] landscape = {appInfo.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE};
		JSONArray providers = new ConfigurationFetcherHelper(config, null, null).getJSONArray("providers");
		// A missing providers array gives no providers, and every location then stays unready.
		for (int i = 0; providers != null && i < providers.length(); i++) {
			JSONObject provider = providers.optJSONObject(i);
			NativeInterstitialsAdsService service = new NativeInterstitialsAdsService(appInfo, landscape, new ConfigurationFetcherHelper(provider, null, null),
					provider.optString("adTag"), provider.optString("className"), provider.optString("objectName"), this);
			// a provider class that could not be built is left out
			if (service.mInterstitialsAdsProviders != null) {
				mServices.add(service);
				// Caching starts at once, before any location is set; a load that arrives first
				// reports to no location.
				service.cacheAd();
			} else {
				Log.e(TAG, "no interstitials provider " + provider.optString("className"));
			}
		}
		appLifeCycleMgr.register(this);
	}

	private NativeInterstitialsAdsService cached() {
		// Providers are tried in configuration order, so the first one listed with an ad is used.
		for (NativeInterstitialsAdsService service : mServices) {
			if (service.mCached) {
				return service;
			}
		}
		return null;
	}

	@Override
	public void clearLocations() {
		mLocations.clear();
	}

	/** Reported loaded at once when an ad is cached; providers that failed try again. */
	@Override
	public void setLocation(String location) {
		mLocations.add(location);
		// With any ad cached, the new location is reported loaded at once.
		if (cached() != null) {
			mDelegate.onLocationLoaded(location, this);
			return;
		}
		for (final NativeInterstitialsAdsService service : mServices) {
			// Only providers whose last load failed retry; remove makes each retry once until it
			// fails again.
			if (mFailed.remove(service)) {
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						service.cacheAd();
					}
				});
			}
		}
	}

	@Override
	public boolean isLocationReady(String location) {
		// Only one show at a time; no location is ready while another is shown.
		return mEnabled && mShownLocation == null && mLocations.contains(location) && cached() != null;
	}

	@Override
	public boolean show(String location) {
		if (!isLocationReady(location)) {
			return false;
		}
		final NativeInterstitialsAdsService service = cached();
		// Set before the show runs, so the provider's shown callback finds the location.
		mShownLocation = location;
		mShownService = service;
		mAppInfo.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				service.show();
			}
		});
		return true;
	}

	/** A shown interstitial is closed by the viewer only. */
	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void enable(boolean enable) {
		mEnabled = enable;
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public void onDestroy() {
		for (NativeInterstitialsAdsService service : mServices) {
			service.stopAds();
		}
	}

	// the providers' callbacks

	@Override
	public void onLocationLoaded(String adTag, Object caller) {
		// A load clears the provider's failure and reports every location, even when another
		// provider already had an ad.
		mFailed.remove(caller);
		for (String location : new ArrayList<String>(mLocations)) {
			mDelegate.onLocationLoaded(location, this);
		}
	}

	@Override
	public void onLocationFailed(String adTag, PublishingSDKErrors error, Object caller) {
		Log.d(TAG, "interstitial " + adTag + " failed to load");
		mFailed.add(caller);
		// Failure reaches the locations only when no provider has an ad; otherwise they stay
		// loaded.
		if (cached() == null) {
			for (String location : new ArrayList<String>(mLocations)) {
				mDelegate.onLocationFailed(location, error, this);
			}
		}
	}

	@Override
	public void onShown(String adTag, Object caller) {
		// Shown and clicked count only while a location is being shown.
		if (mShownLocation != null) {
			mDelegate.onShown(mShownLocation, this);
		}
	}

	@Override
	public void onClicked(String adTag, Object caller) {
		if (mShownLocation != null) {
			mDelegate.onClicked(mShownLocation, this);
		}
	}

	@Override
	public void onShowFailed(String adTag, Object caller) {
		String location = mShownLocation;
		if (location != null) {
			// Cleared before reporting, so the location can be shown again from the callback; the
			// provider that failed caches a new ad.
			mShownLocation = null;
			mShownService.cacheAd();
			mDelegate.onShowFailed(location, this);
		}
	}

	/** The next ad is cached first; the location is reported loaded again once it is in. */
	@Override
	public void onClosed(String adTag, Object caller) {
		String location = mShownLocation;
		if (location != null) {
			// Cleared before onClosed, so isLocationReady no longer refuses because of this show.
			mShownLocation = null;
			mShownService.cacheAd();
			mDelegate.onClosed(location, this);
		}
	}
}
