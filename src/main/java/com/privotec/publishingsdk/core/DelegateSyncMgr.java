/*
 * Forwards startup, location, rewarded-ad and social callbacks from the SDK to the matching
 * delegate the app supplied. Each method wraps the call in a lambda and passes it to post,
 * together with the delegate it targets. post drops the call when that delegate is null and
 * otherwise queues it on the activity's main looper. The four delegates are fixed at construction,
 * so one that was not given stays silent for the object's whole life.
 */
package com.privotec.publishingsdk.core;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;

/**
 * Stands in for the app's delegates inside the SDK: every callback is handed on to the app's
 * delegate (when one was given) on the app's UI thread, whatever thread the SDK calls it from, in
 * the order the SDK made the calls: each is queued on the main looper, even one made on the UI thread.
 */
public class DelegateSyncMgr implements StartupDelegate, BannersDelegate, RewardedAdsDelegate, SocialGameDelegate,
		LocationMgrDelegate, DynamicAppExpansionDelegate {

	private static final String TAG = "DelegateSyncMgr";

	private final PublishingSDKAppInfo mAppInfo;
	private final StartupDelegate mStartupDelegate;
	private final RewardedAdsDelegate mRewardedAdsDelegate;
	private final SocialGameDelegate mSocialGameDelegate;
	private final LocationMgrDelegate mLocationMgrDelegate;

	public DelegateSyncMgr(PublishingSDKAppInfo appInfo, StartupDelegate startupDelegate, BannersDelegate bannersDelegate,
			WebViewDelegate webViewDelegate, RewardedAdsDelegate rewardedAdsDelegate, SocialGameDelegate socialGameDelegate,
			LocationMgrDelegate locationMgrDelegate, DynamicAppExpansionDelegate dynamicAppExpansionDelegate) {
		mAppInfo = appInfo;
		mStartupDelegate = startupDelegate;
		mRewardedAdsDelegate = rewardedAdsDelegate;
		mSocialGameDelegate = socialGameDelegate;
		mLocationMgrDelegate = locationMgrDelegate;
	}

	/**
	 * The delegate argument is only checked for null. The runnable calls through the field, which
	 * is final, so the check still holds when it runs later.
	 */
	private void post(Object delegate, Runnable call) {
		if (delegate != null) {
			// A Handler per call is fine, because every one targets the same main looper. That
			// looper's queue runs messages in the order they were posted, so the app sees
			// callbacks in the SDK's call order.
			new Handler(mAppInfo.getActivity().getMainLooper()).post(call);
		}
	}

	// StartupDelegate

	@Override
	public void startNewSession() {
		// Startup callbacks reach the app only after the current UI-thread task finishes, even
		// when the SDK calls them on that thread.
		post(mStartupDelegate, () -> mStartupDelegate.startNewSession());
	}

	@Override
	public void onConfigurationReady() {
		post(mStartupDelegate, () -> mStartupDelegate.onConfigurationReady());
	}

	@Override
	public void onPSDKReady() {
		post(mStartupDelegate, () -> mStartupDelegate.onPSDKReady());
	}

	// LocationMgrDelegate

	@Override
	public void onLocationLoaded(String location, long attrs) {
		// The location name and attribute value are captured at call time and passed on unchanged.
		post(mLocationMgrDelegate, () -> mLocationMgrDelegate.onLocationLoaded(location, attrs));
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error) {
		post(mLocationMgrDelegate, () -> mLocationMgrDelegate.onLocationFailed(location, error));
	}

	@Override
	public void onShown(String location, long attrs) {
		post(mLocationMgrDelegate, () -> mLocationMgrDelegate.onShown(location, attrs));
	}

	@Override
	public void onShowFailed(String location, long attrs) {
		post(mLocationMgrDelegate, () -> mLocationMgrDelegate.onShowFailed(location, attrs));
	}

	@Override
	public void onClosed(String location, long attrs) {
		post(mLocationMgrDelegate, () -> mLocationMgrDelegate.onClosed(location, attrs));
	}

	/**
	 * Only logs; it is not forwarded to any delegate.
	 */
	public void onStartAnimationEnded() {
		Log.d(TAG, "onStartAnimationEnded");
	}

	// RewardedAdsDelegate

	@Override
	public void adIsReady() {
		// Ready and not-ready reports arrive in the order the SDK sent them, so the app's latest
		// one matches the SDK's latest state.
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adIsReady());
	}

	@Override
	public void adIsNotReady() {
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adIsNotReady());
	}

	@Override
	public void adWillShow() {
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adWillShow());
	}

	@Override
	public void adDidClose() {
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adDidClose());
	}

	/**
	 * Reward decisions queue behind any earlier adDidClose, keeping the order the SDK produced
	 * them in.
	 */
	@Override
	public void adShouldReward() {
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adShouldReward());
	}

	@Override
	public void adShouldNotReward() {
		post(mRewardedAdsDelegate, () -> mRewardedAdsDelegate.adShouldNotReward());
	}

	// SocialGameDelegate

	@Override
	public void socialServiceConnected() {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.socialServiceConnected());
	}

	@Override
	public void connectionFailed(String error) {
		// The error string is passed through unchanged; nothing here interprets it.
		post(mSocialGameDelegate, () -> mSocialGameDelegate.connectionFailed(error));
	}

	@Override
	public void connectDialogWillShow() {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.connectDialogWillShow());
	}

	@Override
	public void connectDialogDidClose() {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.connectDialogDidClose());
	}

	@Override
	public void leaderboardWillShow() {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.leaderboardWillShow());
	}

	@Override
	public void leaderboardDidClose(boolean signedOut) {
		// signedOut is passed through, as it is for achievementsDidClose.
		post(mSocialGameDelegate, () -> mSocialGameDelegate.leaderboardDidClose(signedOut));
	}

	@Override
	public void achievementsWillShow() {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.achievementsWillShow());
	}

	@Override
	public void achievementsDidClose(boolean signedOut) {
		post(mSocialGameDelegate, () -> mSocialGameDelegate.achievementsDidClose(signedOut));
	}
}
