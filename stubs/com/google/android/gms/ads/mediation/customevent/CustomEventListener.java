// Stand-in for Google Mobile Ads' CustomEventListener (com.google.android.gms.ads.mediation.customevent):
// what a mediation adaptor reports back to AdMob.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventListener {
	void onAdClicked();

	void onAdClosed();

	void onAdFailedToLoad(int errorCode);

	void onAdLeftApplication();

	void onAdOpened();
}
