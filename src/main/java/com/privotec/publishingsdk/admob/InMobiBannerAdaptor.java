/*
 * Adapts InMobi banner ads to AdMob custom-event mediation. AdMob calls requestBannerAd with an
 * Activity context, a site id and a requested size. The adapter initializes the InMobi SDK once
 * per process and checks the OS level and the InMobi SDK major version. It then builds an IMBanner
 * sized from the requested height and starts loading it. Results arrive asynchronously through an
 * IMBannerListener, which forwards each event to the matching AdMob listener call and hands over
 * the IMBanner itself as the loaded view; onDestroy releases that banner.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.HashMap;
import java.util.Map;

public class InMobiBannerAdaptor implements CustomEventBanner{

    private static final String TAG = InMobiBannerAdaptor.class.getSimpleName();

    /**
     * Replaced by each request that passes both checks and stays null if none has, which is why
     * onDestroy tests for null before destroying.
     */
    private IMBanner bannerAdView;
    /**
     * Static, so it is shared by every instance of this class in the process: only the first
     * request calls InMobi.initialize, with that request's site id. The interstitial adapter keeps
     * its own separate flag.
     */
    private static Boolean isAppInitialized = false;

    @Override public void onDestroy() {
        if (bannerAdView != null)
            bannerAdView.destroy();
    }

    @Override public void onPause() {
    }

    @Override public void onResume() {
    }

    @Override public void requestBannerAd(Context context, final CustomEventBannerListener listener, String site,
            AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        Log.d (TAG, "requestBannerAd site: " + site);

        // The context must be an Activity; any other Context throws ClassCastException here,
        // before initialization or any check.
        Activity act = (Activity)context;
        // Initialization runs before the OS and version checks, so it happens even when one of
        // those checks then fails the request.
        if (!isAppInitialized) {
            InMobi.initialize(act, site);
            isAppInitialized = true;
        }

        // Below API level 7 the request fails at once and no banner is created.
        if ((Build.VERSION.SDK_INT) < Build.VERSION_CODES.ECLAIR_MR1) {
            // you are using OS older than 2.1
            // you cant use this SDK
            Log.e(TAG, "Please Integrate with the SDK version greater than 7");
            // AdMob gets code 0 for both failed checks and for load failures, so the cause can't
            // be told from the code alone.
            listener.onAdFailedToLoad(0);
        }
        else if (!(com.inmobi.commons.InMobi.getVersion().substring(0, 1).equals("4"))) {
            // you are using OLD SDK Version
            // Publisher Should use new SDK
            Log.e (TAG, "Please integrate with new sdk" + com.inmobi.commons.InMobi.getVersion());
            // Reached when the first character of InMobi.getVersion() is anything but 4, so only a
            // version string starting with 4 gets past the checks.
            listener.onAdFailedToLoad(0);
        }else {
            //Set Ad Size Preference (InMobi ad unit ids)
            int sizePreference = 9;
            // The bounds are tested in ascending order and the first that fits wins. A 50-high
            // request skips the 48 test and gets 15, and a 90-high one gets 11. Heights above 600
            // match no branch and keep the default of 9.
            if (adSize.getHeight() <= 48) {
                sizePreference = 9;
            } else if (adSize.getHeight() <= 50) {
                sizePreference = 15;
            } else if (adSize.getHeight() <= 60) {
                sizePreference = 12;
            } else if (adSize.getHeight() <= 90) {
                sizePreference = 11;
            } else if (adSize.getHeight() <= 250) {
                sizePreference = 10;
            } else if (adSize.getHeight() <= 600) {
                sizePreference = 13;
            }

            bannerAdView = new IMBanner(act, site, sizePreference);
            bannerAdView.setRefreshInterval(-1);
            bannerAdView.setAnimationType(AnimationType.ANIMATION_OFF);

            // These fixed key/value pairs are attached to every request this banner makes.
            HashMap<String, String> requestParam =  new HashMap<String, String>();
            requestParam.put("tp", "c_admob_ce");
            requestParam.put("tp-ver", "0.0.0");
            bannerAdView.setRequestParams(requestParam);
            // The listener is attached before loadBanner is called, so every result of that load
            // is reported.
            bannerAdView.setIMBannerListener(new IMBannerListener() {

                @Override public void onShowBannerScreen(IMBanner banner) {
                    Log.d (TAG, "onShowBannerScreen");
                    listener.onAdOpened();
                }

                @Override public void onDismissBannerScreen(IMBanner banner) {
                    Log.d (TAG, "onDismissBannerScreen");
                    listener.onAdClosed();
                }

                @Override public void onBannerRequestSucceeded(IMBanner banner) {
                    Log.d (TAG, "onBannerRequestSucceeded");

                    // The IMBanner is itself the view AdMob displays, so it is passed as the
                    // loaded ad.
                    listener.onAdLoaded(banner);
                }

                @Override public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
                    Log.d (TAG, "onBannerRequestFailed");
                    // The InMobi errorCode is dropped, and AdMob always sees 0.
                    listener.onAdFailedToLoad(0);
                }

                @Override public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
                    Log.d (TAG, "onBannerInteraction");
                    // An InMobi banner interaction is reported to AdMob as a click.
                    listener.onAdClicked();
                }

                @Override public void onLeaveApplication(IMBanner banner) {
                    Log.d (TAG, "onLeaveApplication");
                    listener.onAdLeftApplication();
                }
            });
            Log.d (TAG, "requestBannerAd loadBanner");
            bannerAdView.loadBanner();
        }
    }

}
