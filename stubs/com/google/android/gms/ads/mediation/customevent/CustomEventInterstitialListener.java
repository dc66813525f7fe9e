// Stand-in for Google Mobile Ads' CustomEventInterstitialListener
// (com.google.android.gms.ads.mediation.customevent): an interstitial adaptor tells AdMob it loaded.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener extends CustomEventListener {
	void onAdLoaded();
}
