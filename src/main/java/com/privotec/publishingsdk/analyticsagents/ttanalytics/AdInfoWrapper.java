/*
 * Holds an activity and fetches its advertising ID info once, caching the result so that later
 * calls to getId read the cached ID, or null if nothing was fetched.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

public class AdInfoWrapper {
    private AdvertisingIdClient.AdInfo mAdInfo;
    private Activity mActivity;

    public AdInfoWrapper(Activity activity) {
        mActivity = activity;
    }

    public void getAdvertisingIdInfo() throws Exception {
        // Fetches only while nothing is cached; a failure throws and leaves the cache empty, so
        // the next call tries again.
        if (mAdInfo == null) {
            mAdInfo = com.privotec.publishingsdk.core.utils.AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
        }
    }

    public String getId() {
        String ret;
        if (mAdInfo != null)
            ret = mAdInfo.getId();
        else
            ret = null;

        return ret;
    }
}
