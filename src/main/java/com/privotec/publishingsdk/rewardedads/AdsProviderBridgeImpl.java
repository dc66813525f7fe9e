/*
 * Gives every ad-provider bridge the same enable and disable behavior. It keeps the bridge's flag
 * and its provider delegate's flag in step, and it corrects the aggregate readiness whenever the
 * state changes.
 */
package com.privotec.publishingsdk.rewardedads;

public abstract class AdsProviderBridgeImpl implements AdsProviderBridge
{
    protected boolean                        mEnabled = false;
    protected ProvidersDelegate              mProviderDelegate;

    public abstract boolean internalIsAdReady();
    
    @Override
    public void update(boolean enabled, String provider)
    {
        // A bridge whose init failed has no provider delegate and stays disabled.
        if (mProviderDelegate == null) {
            return;
        }
        // Only a real change acts. For example, going from disabled to enabled while an ad is
        // ready reports adIsReady; enabling an enabled bridge does nothing.
        if (enabled && !mEnabled) {
            mProviderDelegate.mEnabled = true;
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsReady(provider);
            }
            mEnabled = true;
        }
        else if (!enabled && mEnabled) {
            // Not-ready is reported only if an ad was ready, so a disabled provider no longer
            // counts toward the aggregate readiness.
            if (internalIsAdReady()) {
                mProviderDelegate.mDelegate.adIsNotReady(provider);
            }
            mEnabled = false;
            mProviderDelegate.mEnabled = false;
        }
    }
}
