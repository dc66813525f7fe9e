/*
 * Lets the game check for, show and track playing rewarded ads.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsService {
	boolean isAdReady();
	void showAd();
	boolean isAdPlaying();
}
