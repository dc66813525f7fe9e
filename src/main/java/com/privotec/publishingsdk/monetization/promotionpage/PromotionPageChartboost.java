/*
 * Puts a promotion page in front of mChartBoost as its fallback behind one Source. It registers
 * itself as the alternate delegate of both and reports their events to mDelegate with itself as
 * caller. Until the promotion page has answered for a location by loading or failing, readiness
 * and show use the page alone. After a page failure, or for locations the page does not list,
 * mChartBoost is used.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromotionPageChartboost extends Source implements LocationInternalDelegate{

    private PromotionPageImpl mPromotionPage;
    private ChartboostImpl mChartBoost;
    private LocationInternalDelegate mDelegate;
    private Source mShownSource;
    /**
     * For each promotion page location, true once the page has failed there. A true or missing
     * entry lets a later mChartBoost load be reported.
     */
    private Map<String, Boolean> mPromotionPageStatus = new HashMap<>();
    /**
     * Locations for which the promotion page has reported loaded or failed. onClosed clears it, so
     * fallback then waits for a fresh answer.
     */
    private List<String> mPromotionPageReceivedResponse = new ArrayList<>();
    private boolean mClosedByBackButton = false;

    /**
     * cb must be non-null, since it is used here and elsewhere without a check, while pp may be
     * null and then mChartBoost handles everything.
     */
    public PromotionPageChartboost(PublishingSDKAppInfo appInfo, PromotionPageImpl pp, ChartboostImpl cb, LocationInternalDelegate delegate) {
		super(appInfo);
        mPromotionPage = pp;
        if (mPromotionPage != null) {
            mPromotionPage.setAltDelegate(this);
            Set<String> locations = mPromotionPage.getLocations();
            for (String location : locations) {
                mPromotionPageStatus.put(location, false);
            }
        }
        mChartBoost = cb;
        mChartBoost.setAltDelegate(this);
        mDelegate = delegate;
    }

    @Override
    public boolean close() {
        boolean result = false;
        if (mShownSource != null) {
            result = mShownSource.close();
            mShownSource = null;
        }
        return result;
    }

    @Override
    public void enable(boolean enabled) {
        if (mPromotionPage != null)
            mPromotionPage.enable(enabled);
        else
            mChartBoost.enable(enabled);
    }

    @Override
    public boolean isClosedByBackButton() {
        return mClosedByBackButton;
    }

    @Override
    public boolean isLocationReady(String location) {
        // If the page is not ready and has not answered yet, false is returned instead of falling
        // back.
        if (mPromotionPage != null)
        {
            if (mPromotionPage.isLocationReady(location))
                return true;
            else if (!mPromotionPageReceivedResponse.contains(location))
                return false;
        }
        return mChartBoost.isLocationReady(location);
    }

    @Override
    public void onClicked(String location, Object caller) {
        mDelegate.onClicked(location, this);
    }

    @Override
    public void onClosed(String location, Object caller) {
        mPromotionPageReceivedResponse.clear();
        // The back-button flag is taken from the reporting source when it is a Source; otherwise
        // the previous value stays.
        Source source = (caller instanceof Source)?(Source)caller:null;
        if (source != null)
            mClosedByBackButton = source.isClosedByBackButton();
        mDelegate.onClosed(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        // With a promotion page present, only its failures are handled and an mChartBoost failure
        // is not passed on. A page failure is reported as loaded when mChartBoost is already ready
        // for that location.
        if (mPromotionPage == null)
            mDelegate.onLocationFailed(location, error, caller);
        else if (mPromotionPage == caller) {
            mPromotionPageReceivedResponse.add(location);
            mPromotionPageStatus.put(location, true);
            if (mChartBoost.isLocationReady(location))
                mDelegate.onLocationLoaded(location, this);
            else
                mDelegate.onLocationFailed(location, error, this);
        }
    }

    /**
     * mChartBoost loads pass through at once for locations the page does not list. For listed ones
     * they pass only after the page has answered and when that location's status entry is not
     * false.
     */
    @Override
    public void onLocationLoaded(String location, Object caller) {

        if (mPromotionPage == null)
            mDelegate.onLocationLoaded(location, caller);
        else if (mPromotionPage == caller) {
            mPromotionPageReceivedResponse.add(location);
            mDelegate.onLocationLoaded(location, this);
        }
        else if (mChartBoost == caller && mPromotionPage != null && (mPromotionPage.getLocations() == null || !mPromotionPage.getLocations().contains(location)))
            mDelegate.onLocationLoaded(location, this);
        else if (mChartBoost == caller && mPromotionPageReceivedResponse.contains(location)) {
            Boolean useFallback = mPromotionPageStatus.get(location);
            if (useFallback == null || useFallback)
                mDelegate.onLocationLoaded(location, this);
        }
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        mDelegate.onShowFailed(location, this);
    }

    @Override
    public void onShown(String location, Object caller) {
        mDelegate.onShown(location, this);
    }

    @Override
    public void setLocation(String locationName) {
        if (mPromotionPage != null) {
            mPromotionPage.setLocation(locationName);
            mChartBoost.setLocation(locationName);
        }
        else
            mChartBoost.setLocation(locationName);
    }

    @Override
    public boolean show(String location) {
        mClosedByBackButton = false;
        boolean result;
        if (mPromotionPage != null) {

            // Remembers which source is showing so that close() closes that one.
            if (mPromotionPage.show(location)) {
                mShownSource = mPromotionPage;
                return true;
            }
            else if(!mPromotionPageReceivedResponse.contains(location))
                return false;
        }

        if (mChartBoost.show(location)) {
            mShownSource = mChartBoost;
            result = true;
        }
        else
            result = false;

        return result;
    }
}
