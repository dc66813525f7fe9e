/*
 * Forwards rewarded-ad queries and the show call to the publishing SDK's RewardedAdsService,
 * looked up through ServiceManager on every call. When either the manager or the service is null,
 * isAdPlaying and isAdReady return false and showAd does nothing.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

@Singleton
public class RewardedAdsServiceBridge {

    /**
     * Returns null when ServiceManager.instance() is null, which each caller treats as no ad
     * available.
     */
    private RewardedAdsService getRewardedAdsService(){
        RewardedAdsService rewardedAdsService = null;
        ServiceManager sm = ServiceManager.instance();
        if (sm != null) {
            rewardedAdsService = sm.getRewardedAdsService();
        }
        return rewardedAdsService;
    }

    public boolean isAdPlaying(){
        boolean retval = false;

        RewardedAdsService rewardedAdsService = getRewardedAdsService();
        if (rewardedAdsService != null){
            retval = rewardedAdsService.isAdPlaying();
        }

        return retval;
    }

    public boolean isAdReady(){
        boolean retval = false;

        RewardedAdsService rewardedAdsService = getRewardedAdsService();
        if (rewardedAdsService != null){
            retval = rewardedAdsService.isAdReady();
        }

        return retval;
    }

    public void showAd(){
        RewardedAdsService rewardedAdsService = getRewardedAdsService();
        if (rewardedAdsService != null){
            rewardedAdsService.showAd();
        }
    }
}
