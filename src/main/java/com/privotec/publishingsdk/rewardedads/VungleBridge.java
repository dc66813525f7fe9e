/*
 * Adapts the Vungle ad SDK singleton to the provider bridge. init reads the application id from
 * configuration and starts the SDK. It then wraps the caller's delegate in a VungleDelegate, which
 * is stored as the provider delegate and also registered as the SDK's event listener. showAd plays
 * only when isAdReady passes, which requires the enabled flag. Pause and resume callbacks are
 * passed straight to the SDK.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.vungle.publisher.VunglePub;

public class VungleBridge extends AdsProviderBridgeImpl{
    final VunglePub vunglePub = VunglePub.getInstance();
    private static final String TAG = VungleBridge.class.getSimpleName();
    private VungleDelegate vungleDelegate = null;

    @Override
    public String getName()
    {
        return "Vungle";
    }

    @Override
    public void init(AdsProviderDelegate delegate,ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        // Set before the SDK starts, so isAdReady may query the SDK as soon as init returns.
        mEnabled = true;

        String vungleApplicationId = configurationFetcherHelper.getString("vungleApplicationId");
        vunglePub.init(activity, vungleApplicationId);

        vungleDelegate = new VungleDelegate(delegate);
        mProviderDelegate = vungleDelegate;

        // The same wrapper that the base class holds in mProviderDelegate receives the SDK's
        // events.
        vunglePub.setEventListeners(vungleDelegate);
    }

    @Override
    public boolean internalIsAdReady() {
        // Unlike isAdReady, this ignores mEnabled and writes no log line.
        return vunglePub.isAdPlayable();
    }

    @Override
    public boolean isAdReady() {
        boolean retval = false;
        if (mEnabled) {
            retval = vunglePub.isAdPlayable();
        }
        Log.d(TAG, "isAdReady returned " + ((retval) ? "YES" : "NO"));
        return retval;
    }

    @Override
    public boolean showAd() {

        boolean retval = false;
        if (isAdReady()) {
            Log.d(TAG, "showAd.");
            vunglePub.playAd();
            retval = true;
        }
        return retval;

    }

    @Override
    public void onPaused() {
        this.vunglePub.onPause();
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

        this.vunglePub.onResume();
    }
}
