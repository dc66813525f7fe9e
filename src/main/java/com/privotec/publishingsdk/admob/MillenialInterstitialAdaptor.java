/*
 * Adapts Millennial Media interstitials to AdMob custom-event mediation in two steps. First,
 * requestInterstitialAd creates an MMInterstitial for the site's APID, attaches a RequestListener
 * and fetches. Later, showInterstitial displays the fetched ad. The MMInterstitial lives in a
 * field shared by the request, show and destroy calls. Listener callbacks are forwarded to the
 * AdMob listener; a failed request passes on the Millennial error code.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class MillenialInterstitialAdaptor implements CustomEventInterstitial {
    private static final String TAG = MillenialInterstitialAdaptor.class.getSimpleName();

    /**
     * Created anew by each requestInterstitialAd and set to null by onDestroy. showInterstitial
     * uses it without a null test, so it needs a prior request and no destroy in between.
     */
    private MMInterstitial interstitial;

    @Override public void onDestroy() {
        Log.d(TAG, "destroy");
        // Only drops the reference; no method of the MMInterstitial is called.
        interstitial = null;
    }

    @Override public void onPause() {
    }

    @Override public void onResume() {
    }

    @Override public void requestInterstitialAd(Context context,
            final CustomEventInterstitialListener listener, String site,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras) {

        // The context must be an Activity, or this cast throws ClassCastException.
        Activity act = (Activity)context;

        Log.d(TAG, "requestInterstitialAd site: " + site);
        // Each request replaces any earlier interstitial held in the field.
        interstitial = new MMInterstitial(act);
        interstitial.setMMRequest(new MMRequest());
        interstitial.setApid(site);

        interstitial.setListener(new RequestListener() {
            @Override public void MMAdOverlayClosed(MMAd mmAd) {
                Log.d(TAG, "MMAdOverlayClosed");
                listener.onAdClosed();
            }

            @Override public void MMAdOverlayLaunched(MMAd mmAd) {
                Log.d(TAG, "MMAdOverlayLaunched");
                listener.onAdOpened();
            }

            @Override public void MMAdRequestIsCaching(MMAd mmAd) {
                // Caching progress is only logged.
                Log.d(TAG, "MMAdRequestIsCaching");
            }

            @Override public void onSingleTap(MMAd mmAd) {
                Log.d(TAG, "onSingleTap");
                // A tap is reported as a click followed by leaving the application.
                listener.onAdClicked();
                listener.onAdLeftApplication();
            }

            @Override public void requestCompleted(MMAd mmAd) {
                Log.d(TAG, "requestCompleted");
                // No view is passed; the ad is shown later through showInterstitial.
                listener.onAdLoaded();
            }

            @Override public void requestFailed(MMAd mmAd, MMException e) {
                Log.d(TAG, "requestFailed");
                // The MMException's own code is forwarded as the AdMob error code.
                listener.onAdFailedToLoad(e.getCode());
            }
        });
        // Fetch is started after the listener is set so the result reaches AdMob.
        interstitial.fetch();
    }

    @Override public void showInterstitial() {
        Log.d(TAG, "showInterstitial");
        interstitial.display();
    }

}
