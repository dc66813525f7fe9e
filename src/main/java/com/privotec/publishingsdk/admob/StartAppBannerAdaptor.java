/*
 * Adapts StartApp banners to AdMob custom-event mediation. requestBannerAd reads the server
 * parameter and initializes the StartApp SDK from it when it has two non-empty parts. It then
 * creates a Banner inside a RelativeLayout wrapper sized from the AdMob AdSize. The Banner's
 * listener reports load, failure and clicks to AdMob, handing over the wrapper rather than the
 * Banner as the loaded view. The Banner is kept in a field only for onDestroy.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

public class StartAppBannerAdaptor implements CustomEventBanner {

    private Banner mBanner;

    @Override public void onDestroy() {
        if (mBanner != null)
            mBanner.destroyDrawingCache();
    }

    @Override public void onPause() {
    }

    @Override public void onResume() {
    }

    @Override public void requestBannerAd(Context requestContext,
            final CustomEventBannerListener listener, String serverParam, AdSize size,
            MediationAdRequest mediationRequest, Bundle customParams) {

        // A null or empty server parameter fails the request with code 0, and nothing is created.
        if(serverParam == null || serverParam.isEmpty()){
            listener.onAdFailedToLoad(0);
            return;
        }
        // server parameter format: "<appId>;<developerId>"
        String[] params = serverParam.split(";");
        // For example, "x;y" splits into two parts and init gets "y" as its first string argument
        // and "x" as its second. "x;" splits into one part, since split drops trailing empty
        // strings, so init is skipped but the banner is still created.
        if(params.length==2 && params[0].length() > 0 && params[1].length()>0){
            StartAppSDK.init((Activity) requestContext, params[1], params[0], false);
        }

        // The size is converted to pixels for the requesting Activity, with one pixel added to the
        // height. The same params object is used for both the wrapper and the banner.
        RelativeLayout.LayoutParams bannerNewParams = new RelativeLayout.LayoutParams(size.getWidthInPixels((Activity)requestContext), size.getHeightInPixels((Activity)requestContext) +1);

        RelativeLayout wrapperLayout = new RelativeLayout((Activity)requestContext);
        wrapperLayout.setLayoutParams(bannerNewParams);

        BannerListener startappListener = new BannerListener() {
            @Override
            public void onReceiveAd(View banner) {
                // The banner's parent is the wrapper it is added to below, so AdMob receives the
                // wrapper layout as the ad view.
                listener.onAdLoaded((View)banner.getParent());
            }

            @Override
            public void onFailedToReceiveAd(View banner) {
                listener.onAdFailedToLoad(0);
            }

            @Override
            public void onClick(View banner) {
                listener.onAdClicked();
                // A click is reported as a click followed by leaving the application.
                listener.onAdLeftApplication();
            }
        };

        mBanner = new Banner((Activity)requestContext, startappListener);
        mBanner.setLayoutParams(bannerNewParams);
        // Adding the banner here makes the wrapper its parent, which onReceiveAd relies on.
        wrapperLayout.addView(mBanner);
    }
}
