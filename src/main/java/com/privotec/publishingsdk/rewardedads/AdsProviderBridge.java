/*
 * Contract each rewarded video provider implements: init with the shared delegate, configuration
 * and activity, then readiness, showing, lifecycle forwarding and enable switching.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

/**
 * One rewarded video provider as the rewarded ads service drives it.
 */
public interface AdsProviderBridge {
    void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity);

    String getName();

    boolean isAdReady();

    /**
     * Returns whether an ad began; the service stops at the first true.
     */
    boolean showAd();

    void onPaused();

    void onResume(AppLifeCycleResumeState resumeState);

    void update(boolean enabled, String provider);
}
