package com.privotec.publishingsdk.rewardedads;

/**
 * Base of the per-provider SDK listeners: the shared delegate they report to, and whether their
 * readiness reports are passed on (AdsProviderBridgeImpl.update switches it).
 */
public abstract class ProvidersDelegate {
    protected AdsProviderDelegate mDelegate;
    /**
     * When false, readiness changes are dropped, not reported.
     */
    protected boolean mEnabled;
}
