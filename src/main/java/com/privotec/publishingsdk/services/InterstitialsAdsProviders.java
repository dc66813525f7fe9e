/*
 * Caches, shows and stops interstitial ads for the game.
 */
package com.privotec.publishingsdk.services;

public interface InterstitialsAdsProviders {
	boolean cacheAd();
	void show();
	void stopAds();
}
