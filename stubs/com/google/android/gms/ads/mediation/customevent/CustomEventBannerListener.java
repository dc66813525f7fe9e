// Stand-in for Google Mobile Ads' CustomEventBannerListener
// (com.google.android.gms.ads.mediation.customevent): a banner adaptor hands AdMob the loaded view.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener extends CustomEventListener {
	void onAdLoaded(View view);
}
