/*
 * Each AdListener captures its own ad and forwards events only while that ad is still
 * mInterstitialAd. A new cacheAd therefore silences older ads by replacing the field, and stopAds
 * silences all of them by clearing it. Every event is reported with the ad tag as the location and
 * this provider as the caller.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

/**
 * AdMob interstitials (AdMob's mediation reaches the networks of the admob adaptors): the ad tag is
 * the AdMob ad unit id. Each cacheAd loads a new InterstitialAd; callbacks of an ad that was
 * replaced or stopped are dropped.
 */
public class AdMobInterstitialsProvider implements InterstitialsAdsProviders {
	private final Activity mActivity;
	private final String mAdTag;
	private final LocationInternalDelegate mDelegate;
	/**
	 * The latest ad created by cacheAd; null before the first call and after stopAds.
	 */
	private InterstitialAd mInterstitialAd;

	public AdMobInterstitialsProvider(Activity activity, String adTag, LocationInternalDelegate delegate) {
		mActivity = activity;
		mAdTag = adTag;
		mDelegate = delegate;
	}

	@Override
	public boolean cacheAd() {
		final InterstitialAd ad = new InterstitialAd(mActivity);
		ad.setAdUnitId(mAdTag);
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (ad == mInterstitialAd) {
					mDelegate.onLocationLoaded(mAdTag, AdMobInterstitialsProvider.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				if (ad == mInterstitialAd) {
					mDelegate.onLocationFailed(mAdTag, PublishingSDKErrors.PSDK_INTERSTITIAL_LOAD_ERROR, AdMobInterstitialsProvider.this);
				}
			}

			@Override
			public void onAdOpened() {
				if (ad == mInterstitialAd) {
					mDelegate.onShown(mAdTag, AdMobInterstitialsProvider.this);
				}
			}

			@Override
			public void onAdClosed() {
				if (ad == mInterstitialAd) {
					mDelegate.onClosed(mAdTag, AdMobInterstitialsProvider.this);
				}
			}
		});
		// Assigned before loadAd, so a load callback for this ad already passes the identity
		// check.
		mInterstitialAd = ad;
		ad.loadAd(new AdRequest.Builder().build());
		// Always true; load success or failure arrives later through the listener.
		return true;
	}

	@Override
	public void show() {
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			// Reached when no ad has been cached, a load is still under way or has failed, or
			// stopAds has run.
			mDelegate.onShowFailed(mAdTag, this);
		}
	}

	@Override
	public void stopAds() {
		// Clearing the field makes every pending callback of the old ad fail its identity check.
		mInterstitialAd = null;
	}
}
