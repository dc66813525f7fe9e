package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.vungle.publisher.EventListener;

/**
 * Turns Vungle events into provider-tagged calls on the shared AdsProviderDelegate.
 */
public class VungleDelegate extends ProvidersDelegate implements EventListener
{
    private static final String TAG = VungleDelegate.class.getSimpleName();

    public VungleDelegate(AdsProviderDelegate delegate)
    {
        // Java assertions are off unless enabled, so a null delegate usually fails on
        // registerProvider below instead.
        assert(delegate != null);
        mDelegate = delegate;
        mEnabled = true;
        // Unknown until the first playable change.
        mDelegate.registerProvider(AdsProviderDelegate.PROVIDER_VUNGLE);
    }

    @Override
    public void onAdPlayableChanged(boolean isAdPlayable)
    {
        // Dropped while disabled; update() sends the status again when the provider is enabled.
        if (mEnabled) {
            if (isAdPlayable) {
                mDelegate.adIsReady(AdsProviderDelegate.PROVIDER_VUNGLE);
            }
            else {
                mDelegate.adIsNotReady(AdsProviderDelegate.PROVIDER_VUNGLE);
            }
            Log.d(TAG, "Ad is " + (isAdPlayable ? "" : "not ") + "ready");
        }
    }

    @Override
    public void onAdStart()
    {
        // Passed on even while disabled; mEnabled gates only readiness reports.
        mDelegate.adWillShow(AdsProviderDelegate.PROVIDER_VUNGLE);
        Log.d(TAG, "Ad will show");
    }

    @Override
    public void onAdEnd(boolean wasSuccessfulView)
    {
        // Only a view watched to the end earns the reward; the close follows either way.
        if (wasSuccessfulView) {
            mDelegate.adShouldReward(AdsProviderDelegate.PROVIDER_VUNGLE);
        }
        else {
            mDelegate.adShouldNotReward(AdsProviderDelegate.PROVIDER_VUNGLE);
        }
        Log.d(TAG, "Ad should " + (wasSuccessfulView ? "" : "not ") + "reward");
        mDelegate.adDidClose(AdsProviderDelegate.PROVIDER_VUNGLE);
        Log.d(TAG, "Ad did close");
    }
}
