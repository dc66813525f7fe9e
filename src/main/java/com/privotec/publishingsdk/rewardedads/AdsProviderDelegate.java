/*
 * Combines the readiness of every registered ad provider into one status and passes it on to a
 * RewardedAdsDelegate. It also relays each ad's show, reward and close events, logs view and
 * reward counts to analytics and shows the banners again after an ad closes. The provider map and
 * the aggregate status are static, so every instance shares them, while connectivity, counters and
 * isAdPlaying belong to each instance. The rewarded delegate is told about readiness only when the
 * aggregate changes, and Ready is reported only while connectivity is on.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsProviderDelegate {
    
    /**
     * These names are the keys of the status map and the "Ad Provider" value in analytics;
     * MEDIATOR_FYBER uses the same string as PROVIDER_FYBER.
     */
    public static final String PROVIDER_SUPERSONICADS   = "SupersonicAds";
    public static final String PROVIDER_UNITYADS        = "UnityAds";
    public static final String PROVIDER_FLURRYADS       = "FlurryAds";
    public static final String PROVIDER_ADCOLONY        = "AdColony";
    public static final String PROVIDER_VUNGLE          = "Vungle";
    public static final String PROVIDER_FYBER           = "Fyber";
    public static final String MEDIATOR_FYBER           = "Fyber";
    public static final String MEDIATOR_ULTRA           = "Ultra";
    
    private static final String TAG = AdsProviderDelegate.class.getSimpleName();

    /**
     * Unknown is given at registration and counts as not ready. The aggregate starts as Unknown,
     * and calculateStatus never returns it, so the first notifyReady in the process always sends a
     * callback.
     */
    protected static final Integer StatusUnknown        = -1;
    protected static final Integer StatusNotReady       = 0;
    protected static final Integer StatusReady          = 1;

    /**
     * Created by the first constructor only; later instances reuse it, so providers registered
     * earlier stay in it.
     */
    private static Map<String, Integer>         mProvidersStatus = null;
    private static Integer                      mStatus = StatusUnknown;
    private boolean                             mConnectivity;
    private boolean                             mBannerWasShown;

    
    private RewardedAdsDelegate                 mRewardedAdsDelegate = null;
    /**
     * The counters belong to each instance, so "Times Per Session" restarts whenever a new
     * delegate is built.
     */
    private int viewCounter =0;
    private int rewardCounter =0;
    private boolean isAdPlaying =false;
    
    public AdsProviderDelegate(RewardedAdsDelegate rewardedAdsDelegate,boolean connectivity)
    {
        assert (rewardedAdsDelegate != null);
        mRewardedAdsDelegate = rewardedAdsDelegate;
        if (mProvidersStatus == null)
        {
            mProvidersStatus = new HashMap<String, Integer>();
        }
        mConnectivity = connectivity;
        mBannerWasShown = false;
    }
    
    public void updateBannersWasShownStatus(boolean bannersWasShown)
    {
        // Read in adDidClose to decide whether the banners are shown again.
        mBannerWasShown = bannersWasShown;
    }
    
    public void updateConnectivityStatus(boolean connectivity)
    {
        mConnectivity = connectivity;
        // A callback is sent only while the aggregate is Ready: losing connectivity reports not
        // ready, and regaining it reports ready again. In any other state a change in connectivity
        // sends nothing.
        if (mStatus == StatusReady)
        {
            if(mConnectivity){
                mRewardedAdsDelegate.adIsReady();
            }
            else
            {
                mRewardedAdsDelegate.adIsNotReady(); 
            }
        }
    }
    
    private void logAnalyticsForProvider(String provider,boolean isReward)
    {
        String eventName = "";
        if(isReward){
            eventName = "Rewarded Ads Reward Achieved";
            rewardCounter++;
        }
        else
        {
            eventName = "Rewarded Ads View";
            viewCounter++;
        }
        int counter = (isReward)?rewardCounter:viewCounter;
        // Counts 1 to 9 are sent as digits and anything from 10 up is sent as "10+", so the
        // twelfth view logs "10+".
        String counterString = (counter >= 10)?"10+":Integer.toString(counter);
        try{
        JSONObject eventData = new JSONObject();
        eventData.put("Ad Provider", provider);
        eventData.put("Times Per Session", counterString);
        ServiceManager.instance().getAnalytics().logEvent(1, eventName, eventData, false);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        Log.d(TAG, "Log Analytics Event :: " + 
                eventName + 
                " Ad Provider=" + provider +
                " Times Per Session=" + counterString
                );
    }
 
    public void registerProvider(String provider)
    {
        // Registering the same provider again resets it to Unknown without working out the
        // aggregate again.
        mProvidersStatus.put(provider, StatusUnknown);
        Log.d(TAG, "Register provider : " + provider);
    }

    private Integer calculateStatus()
    {
        Integer retval = StatusNotReady;
        // A single ready provider makes the aggregate Ready; an empty map or all Unknown or
        // NotReady gives NotReady.
        for (Integer providerStatus : mProvidersStatus.values()) 
        {
            if (providerStatus == StatusReady) 
            {
                retval = StatusReady;
                break;
            }
        }
        return retval;
    }


    private void notifyReady(Integer status, String provider)
    {
        mProvidersStatus.put(provider, status);
        Integer curStatus = calculateStatus();
        // For example, with providers A and B: A ready reports Ready; B ready as well changes
        // nothing; A not ready still leaves Ready through B; B not ready then reports NotReady.
        // While offline, a change to Ready is reported as adIsNotReady.
        if (curStatus != mStatus) 
        {                   
            mStatus = curStatus;
            if (mStatus == StatusReady && mConnectivity)
            {
                mRewardedAdsDelegate.adIsReady();
            }
            else
            {
                mRewardedAdsDelegate.adIsNotReady();
            }
            Log.d(TAG, "" + provider + " notification : Ad is " + (mStatus == StatusReady ? "" : "not ") + "Ready");   
        }
    }

    public void adIsReady(String provider) 
    {
        notifyReady(StatusReady, provider);
    }
    
    public void adIsNotReady(String provider) 
    {
        notifyReady(StatusNotReady, provider);
    }
    
    public void adWillShow(String provider)
    {
        // Stays true from the start of the ad until adDidClose; a reward callback does not change
        // it.
        isAdPlaying = true;
        mRewardedAdsDelegate.adWillShow();
        logAnalyticsForProvider(provider,false);
        Log.d(TAG,  provider + " notification : Ad will show");   
    }
    
    public void adShouldReward(String provider)
    {
        mRewardedAdsDelegate.adShouldReward();
        logAnalyticsForProvider(provider,true);
        Log.d(TAG,  provider + " notification : Ad should reward");
    }

    public void adShouldNotReward(String provider)
    {
        // Only views and rewards go to analytics, so a missed reward is not counted.
        mRewardedAdsDelegate.adShouldNotReward();
        Log.d(TAG,  provider + " notification : Ad should not reward");
    }

    public boolean isAdPlaying()
    {
        return isAdPlaying;
    }

    public void adDidClose(String provider)
    {
        mRewardedAdsDelegate.adDidClose();
        isAdPlaying = false;
        Log.d(TAG,  provider + " notification : Ad did close");

        if(mBannerWasShown)
        {
            // The banners are shown again only if the caller marked them as shown through
            // updateBannersWasShownStatus.
            ServiceManager.instance().getBanners().show();
        }
    }
}
