// Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.InterstitialAd). Nothing
// is fetched: loadAd "loads" a plain placeholder and tells the AdListener asynchronously on the main
// looper (without an ad unit id the load fails with error 1, invalid request); show lays the
// placeholder, dark grey, over the activity and tells onAdOpened; a tap on it is the viewer closing
// it (onAdClosed). A loaded ad is shown once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public final class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			// A null listener throws here; the real interstitial loads without one.
			if (mAdUnitId == null || mAdUnitId.isEmpty()) {
				mAdListener.onAdFailedToLoad(1);
				return;
			}
			mLoaded = true;
			mAdListener.onAdLoaded();
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		final View placeholder = new View(mContext);
		placeholder.setBackgroundColor(Color.DKGRAY);
		placeholder.setOnClickListener(v -> {
			((ViewGroup) placeholder.getParent()).removeView(placeholder);
			new Handler(Looper.getMainLooper()).post(() -> mAdListener.onAdClosed());
		});
		new Handler(Looper.getMainLooper()).post(() -> {
			((Activity) mContext).addContentView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mAdListener.onAdOpened();
		});
	}
}
