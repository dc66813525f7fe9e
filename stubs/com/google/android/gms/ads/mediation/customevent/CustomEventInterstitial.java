// Stand-in for Google Mobile Ads' CustomEventInterstitial
// (com.google.android.gms.ads.mediation.customevent): a mediation adaptor AdMob asks for an
// interstitial and later tells to show it.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial extends CustomEvent {
	void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras);

	void showInterstitial();
}
