/*
 * Bridges rewarded-ad callbacks from the publishing SDK to native code. Each callback creates a
 * new RewardedAdsDelegateWrapperJni and calls the method of the same name on it, so no state is
 * held between calls. Only the close callback touches the activity, restoring its orientation
 * first.
 */
package com.privotec.mobile.acs.services;

import com.privotec.publishingsdk.services.RewardedAdsDelegate;

public class AppRewardedAdsDelegate implements RewardedAdsDelegate {

	private BaseActivity mainActivity;
	
	public AppRewardedAdsDelegate(BaseActivity activity) {
		this.mainActivity = activity;
	}
	
	/**
	 * Orientation is reset on the activity before native code learns that the ad closed.
	 * BaseActivity's default setOrientation does nothing unless a subclass overrides it.
	 */
	@Override
	public void adDidClose() {
		mainActivity.setOrientation();
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adDidClose();		
	}

	@Override
	public void adIsNotReady() {
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adIsNotReady();
	}

	@Override
	public void adIsReady() {
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adIsReady();
	}

	@Override
	public void adShouldNotReward() {
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adShouldNotReward();
	}

	@Override
	public void adShouldReward() {
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adShouldReward();
	}

	@Override
	public void adWillShow() {
		RewardedAdsDelegateWrapperJni rewardedAdsDelegateWrapperJni = new RewardedAdsDelegateWrapperJni();
		rewardedAdsDelegateWrapperJni.adWillShow();
	}

}
