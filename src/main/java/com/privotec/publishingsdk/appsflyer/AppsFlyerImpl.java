/*
 * Reports app launches and purchases to AppsFlyer. The constructor registers with the lifecycle
 * manager and seeds a config section from its arguments, passing itself as the fetch delegate.
 * When a fetched configuration has a dev key, a launch is sent once on the UI thread, and purchase
 * tracking is turned on or off. onResume clears the once-only flag on a new session or restart so
 * the next fetch reports again. reportPurchase checks price and currency before sending.
 */
package com.privotec.publishingsdk.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerImpl extends AppLifeCycleDelegate implements AppsFlyer, ConfigurationFetcherDelegate {

    private static final String TAG = AppsFlyerImpl.class.getSimpleName();
    private static final String APPSFLYER = "appsFlyer";
    private static final String APPSFLYER_DEVKEY = "appsFlyerKey";
    private static final String ENABLE_PURCHASE_TRACKING = "enablePurchaseTracking";

    private ConfigurationFetcherHelper mConfigurationFetcher;
    private PublishingSDKAppInfo mAppInfo;
    private boolean mReported;
    private boolean mEnablePurchaseTracking = false;

    public AppsFlyerImpl(PublishingSDKAppInfo appInfo,
                         String appsFlyerKey,
                         boolean enablePurchaseTracking,
                         AppLifeCycleMgr appLifeCycleMgr) {
        // Registers before any field is set.
        appLifeCycleMgr.register(this);

        mAppInfo = appInfo;
        Map<String, Object> cfg = new HashMap<String, Object>();
        // With a null key the seed map stays empty, so neither default is present.
        if (appsFlyerKey != null) {
            cfg.put(APPSFLYER_DEVKEY, appsFlyerKey);
            cfg.put(ENABLE_PURCHASE_TRACKING, enablePurchaseTracking);
        }

        // Reads live under the "appsFlyer" section, and this object is passed as the delegate.
        mConfigurationFetcher = new ConfigurationFetcherHelper(cfg, APPSFLYER, this);
        mReported = false;
    }

    //region AppLifeCycleDelegate

    @Override
    public void onConfigurationFetched(final boolean succeeded) {
        final String key = mConfigurationFetcher.getString(APPSFLYER_DEVKEY);
        if (key != null && key.length() != 0) {
            // The flag is set before posting, so repeated fetches send one launch until onResume
            // clears it.
            if (!mReported) {
                mReported = true;
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A non-empty customer ID from the analytics extension is set before
                            // tracking is sent.
                            if (ServiceManager.instance().getAnalyticsExt() != null) {
                                final String customerID = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
                                if (customerID != null && !customerID.isEmpty())
                                    AppsFlyerLib.setCustomerUserId(customerID);
                            }

                            AppsFlyerLib.setAppsFlyerKey(key);
                            AppsFlyerLib.sendTracking(mAppInfo.getActivity());
                            Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                        }
                    });
            }
            // Purchase tracking defaults to on when a key exists but the flag is absent.
            mEnablePurchaseTracking = mConfigurationFetcher.getBool(ENABLE_PURCHASE_TRACKING, true);
        } else {
            // With no key, purchases are not tracked.
            mEnablePurchaseTracking = false;
        }
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        // Other resume states keep the flag, so no new launch is sent.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP)
            mReported = false;
    }

    //endregion

    //region AppsFlyer

    @Override
    public void reportPurchase(final String price, final String currency) {
        // Stays off until a fetch with a non-empty key has run.
        if (mEnablePurchaseTracking) {
            // fPrice stays 0 for a null or unparsable price, e.g. "abc" logs an error and nothing
            // is sent, while "1.99" passes on to the currency check.
            float fPrice = 0;
            if (price != null) {
                try {
                    fPrice = Float.parseFloat(price);
                } catch (NumberFormatException excep) {
                    Log.d(TAG, "PSDKAppsFlyer Exception: " + excep.getLocalizedMessage());
                }
            }

            if (fPrice == 0) {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called with price zero", PublishingSDKAppLogger.Error);
            } else if (currency == null || currency.isEmpty()) {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", PublishingSDKAppLogger.Error);
            } else if (currency == null || currency.isEmpty()) {
                ServiceManager.instance().getLogger().log("AppsFlyer", "AppsFlyerImpl reportPurchase called without currency", PublishingSDKAppLogger.Error);
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppsFlyerLib.setCurrencyCode(currency);
                        // The original price string is sent, not the parsed float.
                        AppsFlyerLib.sendTrackingWithEvent(mAppInfo.getActivity().getApplicationContext(), "purchase", price);
                        Log.d(TAG, "PSDKAppsFlyer Reported trackAppLaunch");
                    }
                });
            }
        }
    }

    //endregion
}
