/*
 * Turns AdColony SDK callbacks into AdsProviderDelegate calls, each tagged with the AdColony
 * provider name. Only availability changes depend on mEnabled, which update() in the bridge base
 * class toggles. Ad start, finish and reward callbacks are always passed on.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyDelegate extends ProvidersDelegate implements 
    AdColonyAdAvailabilityListener,
    AdColonyAdListener,
    AdColonyV4VCListener
{
    private static final String TAG = AdColonyDelegate.class.getSimpleName();

    /**
     * Registering puts AdColony in the shared status map as Unknown, which calculateStatus never
     * counts as ready until an availability callback arrives.
     */
    public AdColonyDelegate(AdsProviderDelegate delegate)
    {
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_ADCOLONY);
    }
    
    
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_ADCOLONY);
        Log.d(TAG, "Ad did close");
    }
    

    @Override
    public void onAdColonyAdAvailabilityChange(
            boolean available, 
            String zone_id) 
    {
        // While the bridge is disabled, availability changes are dropped and the aggregate
        // readiness keeps its last value for this provider.
        if (mEnabled) {
            if (available) {
                mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_ADCOLONY);
            }
            else {
                mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_ADCOLONY);
            }
            Log.d(TAG, "Ad is " + (available ? "" : "not ") + "ready for zone " + zone_id);
        }
    }
    
    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_ADCOLONY);
        Log.d(TAG, "Ad will show");
    }

    

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        // The reward's success flag decides between reward and no reward, and only a reward is
        // counted in analytics.
        if (reward.success()) {
            mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_ADCOLONY);
        }
        else {
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_ADCOLONY);
        }
        Log.d(TAG, "Ad should " + (reward.success() ? "" : "not ") + "reward");
    }
}
