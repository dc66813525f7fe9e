// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView). Nothing is
// fetched: loadAd "loads" a plain grey placeholder view of the ad size and tells the AdListener
// asynchronously on the main looper; without an ad unit id the load fails with error 1 (invalid
// request).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			// Without a listener nothing loads here; the real banner view still shows the ad.
			if (mAdListener == null) {
				return;
			}
			if (mAdUnitId == null || mAdUnitId.isEmpty()) {
				mAdListener.onAdFailedToLoad(1);
				return;
			}
			View ad = new View(getContext());
			ad.setBackgroundColor(Color.LTGRAY);
			removeAllViews();
			addView(ad, new LayoutParams(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext())));
			mAdListener.onAdLoaded();
		});
	}

	public void destroy() {
		mAdListener = null;
		removeAllViews();
	}
}
