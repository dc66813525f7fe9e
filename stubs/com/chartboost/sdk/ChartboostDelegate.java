// Stand-in for the Chartboost ad SDK's delegate (no registry serves the SDK): the interstitial
// callbacks ChartboostImpl handles, called by the Chartboost stand-in on the main looper.
package com.chartboost.sdk;

public interface ChartboostDelegate {
	void didCacheInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didDisplayInterstitial(String location);

	void didClickInterstitial(String location);

	void didDismissInterstitial(String location);
}
