/*
 * Game-side rewarded ad events: readiness, show, close and reward decision.
 */
package com.privotec.publishingsdk.services;

public interface RewardedAdsDelegate {
	void adIsReady();
	void adIsNotReady();
	void adWillShow();
	void adDidClose();
	void adShouldReward();
	void adShouldNotReward();
}
