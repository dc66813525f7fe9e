/*
 * Connects the AdColony SDK to the rewarded-ads layer as one provider. init reads four keys from
 * the configuration and, only if all are present, configures AdColony. It also creates one
 * AdColonyDelegate that serves as the availability and reward listener, as the listener of each
 * shown ad and as the provider delegate that the base class update toggles. Readiness comes from
 * the zone's status in AdColony, and showAd plays a rewarded video in that zone. The pause and
 * resume calls are passed on to AdColony on the activity's UI thread.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class AdColonyBridge extends AdsProviderBridgeImpl{
    private static final String TAG = AdColonyBridge.class.getSimpleName();
    /**
     * Stays null unless init found all its keys, in which case onPaused and onResume do nothing.
     */
    private Activity mActivity = null;
    private AdColonyDelegate mAdColonyDelegate = null;
    private String mZoneId = "";

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper keys, Activity activity)
    {
        String store = keys.getString("store");
        String versionString = keys.getString("appVersion");
        String applicationID = keys.getString("adColonyApplicationId");
        mZoneId = keys.getString("adColonyZoneId");
        
        // All four keys are needed; if any is empty, the bridge stays disabled and unconfigured.
        if (!TextUtils.isEmpty(applicationID) && !TextUtils.isEmpty(mZoneId) && !TextUtils.isEmpty(store) && !TextUtils.isEmpty(versionString) ) {
            mEnabled = true;
            // For appVersion "1.2" and store "google" this gives
            // "version:1.2,store:google,skippable".
            String client_options = "version:" + versionString + "," + "store:" + store + "," + "skippable";
            mAdColonyDelegate = new AdColonyDelegate(delegate);
            mActivity = activity;
            // Stored in the base class field so update() can switch this delegate on and off; if
            // init fails it stays null, and update does nothing.
            mProviderDelegate = mAdColonyDelegate;

            AdColony.configure(mActivity, client_options, applicationID, mZoneId);
    
            // One delegate object receives the availability and reward callbacks here and, through
            // withListener in showAd, the start and finish callbacks of each ad.
            AdColony.addV4VCListener(mAdColonyDelegate);
            AdColony.addAdAvailabilityListener(mAdColonyDelegate);

            Log.d(TAG, "Initialized with applicationId=" + applicationID + " zoneID=" + mZoneId + " client_options=" + client_options);
            
        }
        else {
            Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
        }
    }
    
    @Override
    public String getName()
    {
        return AdsProviderDelegate.PROVIDER_ADCOLONY;
    }

    
    @Override
    public boolean isAdReady()
    {
        boolean retval = false;
        
        if (mEnabled) {
            // The zone counts as ready only when AdColony reports its status as exactly "active";
            // a disabled bridge always reports not ready.
            retval = AdColony.statusForZone(mZoneId).equals("active");    
        }
        
        Log.d(TAG, "isAdReady for zone=" + mZoneId + " returned " + (retval ? "YES" : "NO"));  
        
        return retval;
    }

    
    @Override
    public boolean internalIsAdReady()
    {
        // Unlike isAdReady this ignores mEnabled, so update() can learn the real zone status while
        // it switches the bridge on or off.
        return AdColony.statusForZone(mZoneId).equals("active");    
    }

    @Override
    public boolean showAd()
    {
        boolean retval = false;
        // showAd returns true as soon as the ad is asked to show; the outcome arrives later
        // through the delegate's start, reward and finish callbacks.
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            retval = true;
            AdColonyV4VCAd v4vc_ad = new AdColonyV4VCAd(mZoneId).withListener(mAdColonyDelegate);
            v4vc_ad.show();
        }
        return retval;
    }

    @Override
    public void onPaused()
    {
        Log.d(TAG, "onPaused");
        if (mActivity == null) {
            return;
        }

        // The call is posted to the activity's UI thread and not run on the caller's thread.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdColony.pause();
            }
        });
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
        Log.d(TAG, "onResume");
        if (mActivity == null) {
            return;
        }
        
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AdColony.resume(mActivity);
            }
        });
    }
}
