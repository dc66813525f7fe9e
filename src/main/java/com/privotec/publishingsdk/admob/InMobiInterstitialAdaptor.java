/*
 * Adapts InMobi interstitials to AdMob custom-event mediation in two steps. First,
 * requestInterstitialAd initializes InMobi once per process, checks the OS level and the InMobi
 * SDK major version, then creates an IMInterstitial and starts loading it. A later
 * showInterstitial call displays it. The IMInterstitial sits in a field shared by both steps and
 * by onDestroy. Load, open, close, click and leave events reach AdMob through an
 * IMInterstitialListener that forwards each to the matching AdMob listener call.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation") public class InMobiInterstitialAdaptor
        implements CustomEventInterstitial {

    private static final String TAG = InMobiInterstitialAdaptor.class.getSimpleName();

    /**
     * Set by requestInterstitialAd when both checks pass and read by showInterstitial.
     * showInterstitial dereferences it without a null test, so it must run after a request that
     * got past the checks.
     */
    private IMInterstitial adInterstitial;
    /**
     * Static and separate from the banner adapter's flag, so each adapter class calls
     * InMobi.initialize once, using the site id of its own first request.
     */
    private static Boolean isAppInitialized = false;

    @Override public void onDestroy() {
        if (adInterstitial != null)
            adInterstitial.destroy();
    }

    @Override public void onPause() {

    }

    @Override public void onResume() {

    }

    @Override public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener,
            String site, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        Log.d(TAG, "requestBannerAd site: " + site);
        // Requires an Activity context; any other Context type fails this cast with
        // ClassCastException.
        Activity act = (Activity)context;

        // Runs before the checks below, so initialization happens even when the request is then
        // rejected.
        if (!isAppInitialized) {
            InMobi.initialize(act, site);
            isAppInitialized = true;
        }

        if ((Build.VERSION.SDK_INT) < Build.VERSION_CODES.ECLAIR_MR1) {
            // you are using an OS older than 2.1
            // you can't use this SDK
            Log.e(TAG, "Please Integrate with the SDK version greater than 7");
            // On devices below API level 7 the request fails with code 0 and no interstitial is
            // created.
            listener.onAdFailedToLoad(0);
        }
        else if (!(com.inmobi.commons.InMobi.getVersion().substring(0, 1).equals("4"))) {
            // you are using the OLD SDK Version
            // the Publisher should use the new SDK
            Log.e(TAG, "Please integrate with new sdk" + com.inmobi.commons.InMobi.getVersion());
            // Any InMobi version string whose first character is not 4 is rejected the same way,
            // with code 0.
            listener.onAdFailedToLoad(0);
        }
        else {
            adInterstitial = new IMInterstitial(act, site);

            // Tags each interstitial request with these fixed key/value pairs.
            HashMap<String, String> requestParam = new HashMap<String, String>();
            requestParam.put("tp", "c_admob_ce");
            requestParam.put("tp-ver", "0.0.0");

            adInterstitial.setRequestParams(requestParam);
            // The listener is attached before loadInterstitial, so every outcome of the load
            // reaches AdMob.
            adInterstitial.setIMInterstitialListener(new IMInterstitialListener() {
                @Override public void onShowInterstitialScreen(IMInterstitial interstitial) {
                    Log.d(TAG, "onShowInterstitialScreen");
                    listener.onAdOpened();
                }

                @Override public void onLeaveApplication(IMInterstitial interstitial) {
                    Log.d(TAG, "onLeaveApplication");
                    listener.onAdLeftApplication();
                }

                @Override public void onInterstitialLoaded(IMInterstitial interstitial) {
                    Log.d(TAG, "onInterstitialLoaded");
                    // Unlike the banner path, no view is handed over; the ad is displayed later
                    // through showInterstitial.
                    listener.onAdLoaded();
                }

                @Override public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
                    Log.d(TAG, "onInterstitialFailed");
                    // The InMobi errorCode is not passed on; AdMob always receives 0.
                    listener.onAdFailedToLoad(0);
                }

                @Override public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
                    Log.d(TAG, "onInterstitialInteraction");
                    // A single InMobi interaction is reported to AdMob as both a click and leaving
                    // the application, in that order.
                    listener.onAdClicked();
                    listener.onAdLeftApplication();
                }

                @Override public void onDismissInterstitialScreen(IMInterstitial interstitial) {
                    Log.d(TAG, "onDismissInterstitialScreen");
                    listener.onAdClosed();
                }
            });
            Log.d(TAG, "requestInterstitialAd loadInterstitial");

            adInterstitial.loadInterstitial();
        }
    }

    @Override public void showInterstitial() {
        Log.d(TAG, "showInterstitial state: " + adInterstitial.getState());

        // Only a READY interstitial is shown. In any other state the call just logs, and AdMob
        // gets no callback.
        if (adInterstitial.getState() == IMInterstitial.State.READY)
            adInterstitial.show();
        else
            Log.e(TAG, "showInterstitial ad not ready state: " + adInterstitial.getState());
    }

}
