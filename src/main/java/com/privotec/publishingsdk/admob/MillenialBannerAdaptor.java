/*
 * Adapts Millennial Media banners to AdMob custom-event mediation. Each requestBannerAd builds a
 * new MMAdView with the site as its APID and sizes it from the AdMob AdSize. It then attaches a
 * RequestListener and calls getAd. Results come back through that listener, which forwards them to
 * the AdMob listener and passes the MMAdView itself as the loaded view. No ad view is kept in a
 * field, so the lifecycle methods have nothing to act on.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class MillenialBannerAdaptor implements CustomEventBanner {
    private static final String TAG = MillenialBannerAdaptor.class.getSimpleName();

    @Override public void onDestroy() {
    }

    @Override public void onPause() {
    }

    @Override public void onResume() {
    }

    @Override public void requestBannerAd(Context context, final CustomEventBannerListener listener,
            String site, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        Log.d(TAG, "requestBannerAd");

        // The context must be an Activity, or this cast throws ClassCastException.
        Activity act = (Activity)context;
        final MMRequest req = new MMRequest();

        // A fresh view is made for each request. This final local is what the anonymous listener
        // captures and hands to AdMob on success.
        final MMAdView adView = new MMAdView(act);

        adView.setApid(site);
        adView.setMMRequest(req);
        // MMSDK.getDefaultAdId() supplies the Android view id.
        adView.setId(MMSDK.getDefaultAdId());
        // The AdSize width and height are passed through as given, so a 320x50 request yields a
        // 320 by 50 MMAdView.
        adView.setWidth(adSize.getWidth());
        adView.setHeight(adSize.getHeight());

        RequestListener requestListener = new RequestListener() {
            @Override public void MMAdOverlayClosed(MMAd mmAd) {
                Log.d(TAG, "MMAdOverlayClosed");
                listener.onAdClosed();
            }

            @Override public void MMAdOverlayLaunched(MMAd mmAd) {
                Log.d(TAG, "MMAdOverlayLaunched");
                listener.onAdOpened();
            }

            @Override public void MMAdRequestIsCaching(MMAd mmAd) {
                // Caching progress is only logged; AdMob gets no callback for it.
                Log.d(TAG, "MMAdOverlayLaunched");
            }

            @Override public void onSingleTap(MMAd mmAd) {
                Log.d(TAG, "onSingleTap");
                listener.onAdClicked();
            }

            @Override public void requestCompleted(MMAd mmAd) {
                Log.d(TAG, "requestCompleted");
                Log.d(TAG, "requestCompleted ad: " + mmAd + ", listener is " +
                        ((listener == null)? "NULL" : "NOT NULL"));
                Log.d(TAG, "requestCompleted adView: " + adView);
                // The MMAdView, not the MMAd argument, is given to AdMob as the banner view.
                listener.onAdLoaded(adView);
            }

            @Override public void requestFailed(MMAd mmAd, MMException e) {
                Log.d(TAG, "requestFailed");
                // The MMException's details are not forwarded; AdMob always gets 0.
                listener.onAdFailedToLoad(0);
            }
        };

        // The listener is set before getAd, so the request's outcome reaches it.
        adView.setListener(requestListener);
        adView.getAd();
    }
}
