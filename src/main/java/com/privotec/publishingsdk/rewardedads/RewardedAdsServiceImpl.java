/*
 * Creates two provider bridges in a fixed order, initialises each with one shared
 * AdsProviderDelegate and one configuration, and forwards app lifecycle calls to all of them. The
 * delegate keeps the network state, which a connectivity receiver refreshes, and is told before an
 * ad plays whether banners were up. isAdReady and showAd check the network first, so a provider's
 * own readiness only counts while online.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rewarded video over AdColony and Vungle: readiness of either provider makes an ad ready, and
 * showAd plays the first provider (in that order) that has one.
 */
public class RewardedAdsServiceImpl extends AppLifeCycleDelegate implements RewardedAdsService {
    private static final String TAG = RewardedAdsServiceImpl.class.getSimpleName();
    private static final String CONFIGURATION_TYPE = "rewardedAds";

    private Activity mActivity;
    private AdsProviderDelegate mAdsProviderDelegate;
    /**
     * Order is priority: showAd tries entries from the start and plays only the first that shows.
     */
    final List<AdsProviderBridge> mProviders = new ArrayList<AdsProviderBridge>();
    private BroadcastReceiver mConnectivityReceiver;

    RewardedAdsServiceImpl(RewardedAdsDelegate delegate, Map<String, Object> keys, Activity activity, AppLifeCycleMgr appLifeCycleMgr) {
        mActivity = activity;
        // Starts from the network state at construction; the receiver below keeps it current.
        mAdsProviderDelegate = new AdsProviderDelegate(delegate, Utils.isNetworkAvailable(activity));
        // The section's keys, overridden by the remote configuration of type "rewardedAds".
        ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(keys, CONFIGURATION_TYPE, null);

        mProviders.add(new AdColonyBridge());
        mProviders.add(new VungleBridge());
        for (AdsProviderBridge provider : mProviders) {
            provider.init(mAdsProviderDelegate, configuration, activity);
        }

        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity change re-reads the network state instead of using the
                // broadcast's extras.
                mAdsProviderDelegate.updateConnectivityStatus(Utils.isNetworkAvailable(mActivity));
            }
        };
        activity.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registering lets the lifecycle manager deliver the onPaused, onResume and onDestroy
        // calls below.
        appLifeCycleMgr.register(this);
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        // Offline it is false even if a provider holds an ad. Online it is true at the first
        // provider that reports ready.
        if (Utils.isNetworkAvailable(mActivity)) {
            for (AdsProviderBridge provider : mProviders) {
                if (provider.isAdReady()) {
                    retval = true;
                    break;
                }
            }
        }
        Log.d(TAG, "isAdReady returned " + (retval ? "YES" : "NO"));
        return retval;
    }

    @Override
    public void showAd() {
        if (!Utils.isNetworkAvailable(mActivity)) {
            Log.d(TAG, "showAd: no network");
            return;
        }
        for (AdsProviderBridge provider : mProviders) {
            // A bridge's showAd both tries to play and reports whether it did; false moves on to
            // the next bridge.
            if (provider.showAd()) {
                // Banners are hidden while the ad plays; AdsProviderDelegate.adDidClose shows them
                // again if they were up.
                Banners banners = ServiceManager.instance().getBanners();
                // Example: with banners up, true is stored and they are hidden. With no Banners
                // service, false is stored and nothing is hidden.
                boolean bannerShown = banners != null && banners.isShown();
                mAdsProviderDelegate.updateBannersWasShownStatus(bannerShown);
                if (bannerShown) {
                    banners.hide();
                }
                Log.d(TAG, "showAd: " + provider.getName());
                return;
            }
        }
        // No ad plays and the banners are left as they were.
        Log.d(TAG, "showAd: no provider has an ad ready");
    }

    @Override
    public boolean isAdPlaying() {
        return mAdsProviderDelegate.isAdPlaying();
    }

    @Override
    public void onPaused() {
        for (AdsProviderBridge provider : mProviders) {
            provider.onPaused();
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        for (AdsProviderBridge provider : mProviders) {
            provider.onResume(resumeState);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in the constructor.
        mActivity.unregisterReceiver(mConnectivityReceiver);
    }
}
