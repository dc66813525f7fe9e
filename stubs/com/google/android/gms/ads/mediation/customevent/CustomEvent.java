// Stand-in for Google Mobile Ads' CustomEvent (com.google.android.gms.ads.mediation.customevent):
// the lifecycle calls AdMob makes on a mediation adaptor it loaded by class name.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
	void onDestroy();

	void onPause();

	void onResume();
}
