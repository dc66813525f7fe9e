/*
 * Decides when each named placement, a "location", may show a pop-up and which ad source supplies
 * it, using settings from the "locationMgr" part of the configuration. initConfiguration turns the
 * fetched JSON into per-source limits, a table of LocationData entries that each hold an ordered
 * source fallback list, and a sequence of minimum gaps between displays. isLocationReady and show
 * pass a location through a chain of gates: enablement, session number, time since the last
 * display and per-session appearance caps. Sources then call back through onLocationLoaded,
 * onShown, onClosed and related methods. These update the shared state and forward the event to
 * the DelegateSyncMgr with an attribute bitmask. The sessionStart location is shown at most once
 * per session unless forced, and it wakes a waiting thread on load or failure.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.DelegateSyncMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.None;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageChartboost;
import com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrAttributes;
import com.privotec.publishingsdk.services.LocationMgrInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrImpl implements LocationInternalDelegate, ConfigurationFetcherDelegate, LocationMgr, LocationMgrInternal {
    public static final String TAG = LocationMgrImpl.class.getSimpleName();

    /**
     * Key of the location that gets session-start handling: once-per-session showing, cache-time
     * logging and a notify on load or failure.
     */
    public static final String LOCATION_SESSION_START = "sessionStart";
    private ConfigurationFetcherHelper mConfigurationFetcher;
    private Map<String, Source> mSources;
    /**
     * Maps a location name to its parsed settings; each full initConfiguration run rebuilds it.
     */
    private Map<String, LocationData> mLocations;
    private DelegateSyncMgr mDelegate;
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * True from a successful show until onClosed or onShowFailed; while it is true, show refuses
     * every location.
     */
    private boolean mIsLocationVisible;
    /**
     * Gates the one-time sessionStart loaded report. It is cleared once that report is sent, and
     * onConfigurationFetched sets it back to true when no source has sessionStart ready.
     */
    private boolean mNotifyWhenSessionStartIsReady;
    /**
     * Minimum gaps between displays, always starting with 0. mTimeIntervalSequenceIndex picks the
     * gap in force and moves one step per non-forced show, stopping at the last entry. With [0,
     * 15, 30], the second display waits 15 and every later one waits 30, in the units of
     * Utils.now().
     */
    private List<Integer> mTimeIntervalSequence;
    private int mTimeIntervalSequenceIndex;
    private Banners mBanners;
    private long mStartTime;
    /**
     * Time of the last non-forced close, or -1 if there has been none; -1 makes isLocationReady
     * skip the interval check.
     */
    private long mLastDisplayTime;
    /**
     * Session number in which sessionStart was last shown, or -1; matching the current session
     * blocks a second non-forced sessionStart.
     */
    private long mLastSessionStartSeenSessionNumber;
    /**
     * Whether a banner was visible when a location was shown, so onClosed and onShowFailed bring
     * it back only in that case.
     */
    private boolean mBannerIsShown;
    private PublishingSDKAppInfo mAppInfo;
    private boolean mIsClosedByBackButton = false;
    private boolean mIsPsdkReady = false;

    private boolean mEnable = true;
    /**
     * Once true, enable() ignores every call and the manager stays disabled.
     */
    private boolean mPurchaseAd = false;
    /**
     * Attribute bitmask of the location on screen. show sets it, and onShown, onClosed and
     * onShowFailed pass it on; close or failure then resets it to NO_SOURCE.
     */
    private long mAttributes;

    // Class LocationData
    private class LocationData {
        /**
         * Ordered fallback list of source names. The head is the source in use, and onShown moves
         * the location to the next one.
         */
        public List<String> source;
        public int firstDisplayAtSession;
        /**
         * Number of counted reports after which reportLocation releases reportCountLock.
         */
        public Integer showEveryXDisplays;
        /**
         * Set by reportLocation and cleared by every failing isLocationReady gate after the
         * lookup.
         */
        public boolean reported;
        /**
         * From forceShow. A forced location bypasses most readiness gates, is never counted
         * against appearance caps or the gap sequence, and is ignored by reportLocation, onShown
         * counting and click analytics.
         */
        public boolean force;
        public Integer reports;
        public boolean reportCountLock;

        public LocationData(JSONArray source, int firstDisplayAtSession, int showEveryXDisplays, boolean force) {
            this.force = force;
            this.source = new ArrayList<String>();
            // An entry whose getString throws is logged and skipped, so the list can be shorter
            // than the JSON array.
            for (int i = 0; i < source.length(); i++) {
                try {
                    this.source.add(source.getString(i));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                }
            }

            this.firstDisplayAtSession = firstDisplayAtSession;
            this.showEveryXDisplays = showEveryXDisplays;
            this.reports = 0;
            this.reportCountLock = false;
        }

        public String getSource() {
            // Null when the list is empty; mSources holds no null key, so callers then find no
            // source and the location is never ready.
            return source.isEmpty() ? null : source.get(0);
        }

        public void removeSource() {
            // The last entry is never removed, so the final fallback stays in use: ["chartboost",
            // "none"] becomes ["none"] after one show and then stays that way.
            if (source.size() > 1) {
                source.remove(0);
            }
        }
    }

    // Class Constructors
    private LocationMgrImpl(PublishingSDKAppInfo appInfo, Map<String, Object> config, AppLifeCycleMgr appLifeCycleMgr, DelegateSyncMgr delegate) {
        this.mAppInfo = appInfo;
        this.mEnable = true;
        this.mDelegate = delegate;
        this.mBannerIsShown = false;
        this.mSources = new HashMap<String, Source>();
        this.mLocations = new HashMap<String, LocationData>();
        this.mTimeIntervalSequence = new ArrayList<Integer>();
        this.mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        // This object is passed as the fetcher's delegate; its onConfigurationFetched re-runs
        // initConfiguration.
        this.mConfigurationFetcher = new ConfigurationFetcherHelper(config, "locationMgr", this);

        this.mAppLifeCycleMgr = appLifeCycleMgr;

        this.mIsLocationVisible = false;

        this.mNotifyWhenSessionStartIsReady = true;

        this.mBanners = ServiceManager.instance().getBanners();
        this.mStartTime = Utils.now();
        this.mLastDisplayTime = -1;
        this.mLastSessionStartSeenSessionNumber = -1;

        // Registered before initConfiguration, because that method configures only sources already
        // present in mSources.
        addSource("none", new None(appInfo));

        initConfiguration();
    }

    private void addSource(String service, Object source) {
        // The cast throws ClassCastException unless source implements Source.
        this.mSources.put(service, (Source)source);
        if (source instanceof PromotionPageImpl) {
            // The pairing happens only if chartboost was registered first. When it happens, the
            // promotion page key gets a combined PromotionPageChartboost. The chartboost key gets
            // a second one with no promotion page, which takes the first as its delegate.
            Source chartboost = this.mSources.get("chartboost");
            if (chartboost != null) {
                PromotionPageChartboost promotionPageChartboost = new PromotionPageChartboost(this.mAppInfo,
                        (PromotionPageImpl)source,
                        (ChartboostImpl)chartboost,
                        this);
                this.mSources.put(service,promotionPageChartboost);
                this.mSources.put("chartboost",new PromotionPageChartboost(this.mAppInfo,
                        null,
                        (ChartboostImpl)chartboost,
                        promotionPageChartboost));
            }
        }
    }

    // Utils
    private long getAttributes(String source) {
        // Every recognised name sets SOURCE_EXIST, and "interstitial" also sets PLAYING_MUSIC.
        // Null and any other name, including "none", give NO_SOURCE.
        long attr = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        if (source == null)
            return attr;

        if (source.compareTo("appShelf") == 0) {
            attr = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
        } else if (source.compareTo("chartboost") == 0) {
            attr = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
        } else if (source.compareTo("interstitial") == 0) {
            attr = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST | LocationMgrAttributes.LOCATION_MGR_ATTR_PLAYING_MUSIC;
        } else if (source.compareTo("promotionPage") == 0) {
            attr = LocationMgrAttributes.LOCATION_MGR_ATTR_SOURCE_EXIST;
        }

        return attr;
    }

    // Utils
    private String getSourceName(Object caller) {
        // Maps the caller's simple class name to the label used as the analytics event name; a
        // null caller or any other class yields null.
        String sourceName = null;

        if (caller == null) {
            return sourceName;
        }

        String callerClassName = caller.getClass().getSimpleName();

        if (callerClassName.compareTo("AppShelfServiceImpl") == 0) {
            sourceName = "app shelf";
        } else if (callerClassName.compareTo("ChartboostImpl") == 0) {
            sourceName = "CB";
        } else if (callerClassName.compareTo("InterstitialsImpl") == 0) {
            sourceName = "inter";
        } else if (callerClassName.compareTo("PromotionPageImpl") == 0) {
            sourceName = "TT campaign";
        }
        return sourceName;
    }

    private void initConfiguration() {
        // Runs from the constructor and again on each onConfigurationFetched, so the gap index
        // restarts at 0 every time.
        mTimeIntervalSequenceIndex = 0;

        mTimeIntervalSequence.clear();
        mTimeIntervalSequence.add(0);

        JSONArray timeIntervalSequenceJSONArray = mConfigurationFetcher.getJSONArray("timeIntervalSequence");
        if (timeIntervalSequenceJSONArray != null) {
            for (int i=0 ; i<timeIntervalSequenceJSONArray.length() ; i++) {
                try {
                    int time = timeIntervalSequenceJSONArray.getInt(i);
                    // Each configured gap is raised to at least 5, so [3, 20] becomes [0, 5, 20];
                    // the leading 0 always stays first.
                    mTimeIntervalSequence.add(Math.max(time,5));
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse timeIntervalSequence at index: " + i + e.getMessage());
                }
            }
        }
        // when no intervals are configured, fall back to the sequence 0, 15, 30
        if (mTimeIntervalSequence.size() == 1) {
            mTimeIntervalSequence.add(15);
            mTimeIntervalSequence.add(30);
        }

        JSONObject sourcesFetched = mConfigurationFetcher.getJSONObject("sources");
        // Returning here leaves mLocations and the sources' settings from the previous run,
        // although the gap sequence has already been rebuilt.
        if (sourcesFetched == null) {
            return;
        }
        JSONObject locationsFetched = mConfigurationFetcher.getJSONObject("locations");
        if (locationsFetched == null) {
            return;
        }

        // Initialize mSources
        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            Source source = entry.getValue();

            // Every registered source is cleared and has its session count reset, even when the
            // JSON has no entry for it.
            source.clearLocations();
            source.resetTotalNumOfAppearancesInSession();
            JSONObject sourceFetched = null;

            try {
                // getJSONObject throws for a missing key; that is logged, and this source's
                // display settings are then left untouched.
                sourceFetched = sourcesFetched.getJSONObject(entry.getKey());
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse source configuration, exception: " + e.getMessage());
            }
            if (sourceFetched != null) {
                if (sourceFetched.has("firstDisplayAtSession")) {
                    try {
                        source.setFirstDisplayAtSession(sourceFetched.getInt("firstDisplayAtSession"));
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());
                    }
                }
                if (sourceFetched.has("numOfAppearancesInSession")) {
                    try {
                        source.setConfiguredNumOfAppearancesInSession(sourceFetched.getInt("numOfAppearancesInSession"));
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse numOfAppearancesInSession, exception: " + e.getMessage());
                    }
                }
            }
        }

        // Cleared before parsing, so locations dropped from the configuration disappear.
        mLocations.clear();

        Iterator<String> locationKeys = locationsFetched.keys();
        while( locationKeys.hasNext() ) {
            try {
                String locationKey = locationKeys.next();

                LocationData lc = mLocations.get(locationKey);
                if (lc != null) {
                    lc.reported = false;
                }

                // If the value is not an object, this throws, and the outer catch skips to the
                // next key.
                JSONObject location = locationsFetched.getJSONObject(locationKey);

                int firstDisplayAtSession = 1;
                int showEveryXDisplays = 1;
                // A missing or bad value leaves its default of 1.
                if (location.has("firstDisplayAtSession")) {
                    try {
                        firstDisplayAtSession = location.getInt("firstDisplayAtSession");
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse firstDisplayAtSession, exception: " + e.getMessage());
                    }
                }
                if (location.has("showEveryXDisplays")) {
                    try {
                        // Raised to at least 1, as reportLocation divides by it.
                        showEveryXDisplays = Math.max(location.getInt("showEveryXDisplays"), 1);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse showEveryXDisplays, exception: " + e.getMessage());
                    }
                }
                JSONArray source = null;
                if (location.has("source")) {
                    try {
                        source = location.getJSONArray("source");
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse source, exception: " + e.getMessage());
                    }
                }

                boolean force = false;
                if (location.has("forceShow")) {
                    try {
                        force = location.getBoolean("forceShow");
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse force, exception: " + e.getMessage());
                    }
                }

                // A location without a parseable source array is not stored, so isLocationReady
                // and show treat it as unknown.
                if (source != null) {
                    mLocations.put(locationKey, new LocationData(source, firstDisplayAtSession, showEveryXDisplays, force));

                    // Each registered source named here learns this location. An unregistered name
                    // stays in the fallback list, and while it is the head the location is never
                    // ready.
                    for (int i = 0; i < source.length(); i++) {
                        try {
                            Source src = mSources.get(source.getString(i));

                            if (src != null) {
                                src.setLocation(locationKey);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to parse source name for location, exception: " + e.getMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse location name, exception: " + e.getMessage());
            }
        }
    }

    private void purchaseAd() {
        // Disables first, because enable ignores every call once mPurchaseAd is true.
        enable(false);
        mPurchaseAd = true;
    }

    // LocationMgr Implementation
    @Override
    public void enable(boolean enable) {
        if(!mPurchaseAd){
            mEnable = enable;
            // Every registered source gets the same flag.
            for (Map.Entry<String, Source> entry : mSources.entrySet()) {
                Source sources = entry.getValue();
                sources.enable(enable);
            }
        }
    }

    private void logAnalytics(String eventName, String title, String category) {
        try {
            // Builds a one-entry JSON object, with title as key and category as value, and logs it
            // under eventName.
            JSONObject params = new JSONObject();
            params.put(title, category);
            ServiceManager.instance().getAnalytics().logEvent(3L, eventName, params, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void logSessionStartCacheTime(String sourceName) {
        // Runs at most once per instance, since mStartTime becomes -1. Starting at 1000 and called
        // at 1045, it logs "45"; any gap over 120 is logged as "120+".
        if (mStartTime > 0) {
            long now = Utils.now();
            long time = now - mStartTime;
            mStartTime = -1;
            if (time <= 120) {
                logAnalytics(sourceName, Long.toString(time), "start session pop up cache - post launch");
            } else {
                logAnalytics(sourceName, "120+", "start session pop up cache - post launch");
            }
        }
    }

    @Override
    public boolean isLocationConfigured(String location) {
        boolean isLocationConfigured = false;

        // Checks only the enable flag and whether the head source is enabled, not loading, limits
        // or timing as isLocationReady does.
        if (mEnable) {
            LocationData lData = mLocations.get(location);
            if (lData != null) {
                Source source = mSources.get(lData.getSource());
                if (source != null) {
                    isLocationConfigured = source.isEnabled();
                }
            }
        }
        return isLocationConfigured;
    }

    @Override
    public long isLocationReady(String location) {
        long rc = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        LocationData lData = mLocations.get(location);
        if (lData == null) {
            Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: "+location);
            return rc;
        }

        // From here on, each rejection clears lData.reported. A forced location skips every gate
        // except the need for a registered head source that reports itself ready.
        if (!mIsPsdkReady && !lData.force) {
            Log.d(TAG, "isLocationReady: location "+location+" is not ready because psdk is not ready");
            lData.reported = false;
            return rc;
        }

        if (!mEnable && !lData.force) {
            Log.d(TAG, "isLocationReady: location "+location+" is not ready because LocationMgr is disable");
            lData.reported = false;
            return rc;
        }

        final boolean isSessionStart = location.compareTo(LOCATION_SESSION_START) == 0;
        // Uses the ServiceManager's lifecycle manager, the same one show reads when recording
        // mLastSessionStartSeenSessionNumber.
        final boolean alreadyShownInCurrentSession = mLastSessionStartSeenSessionNumber == ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
        if(alreadyShownInCurrentSession && isSessionStart && !lData.force){
            Log.d(TAG, "isLocationReady: location sessionStart is not ready because it was already was ready once in this session");
            lData.reported = false;
            return rc;
        }

        if (mTimeIntervalSequence.size() == 0) {
            lData.reported = false;
            return rc;
        } else {
            long timePassSinceLastPopupDisplay = 0;
            if (mLastDisplayTime == -1) {
                Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: was not displayed yet");
            } else {
                timePassSinceLastPopupDisplay = Utils.now() - mLastDisplayTime;
                Log.d(TAG, "isLocationReady: timePassSinceLastPopupDisaply: " + timePassSinceLastPopupDisplay);
            }
            // Take [0, 15, 30] with index 1 and a close at 100: at 110 only 10 has passed, which
            // is under 15, so the location is not ready until 115.
            final int intervalBetweenPopups = mTimeIntervalSequence.get(mTimeIntervalSequenceIndex);
            Log.d(TAG, "isLocationReady: intervalBetweenPopups: " + intervalBetweenPopups);
            // A location that has never been displayed (mLastDisplayTime == -1) skips the interval
            // check entirely, and forced locations always skip it.
            if (timePassSinceLastPopupDisplay < intervalBetweenPopups && !lData.force && mLastDisplayTime != -1) {
                Log.d(TAG, "isLocationReady: location is not ready because the time pass since last popup is: "+timePassSinceLastPopupDisplay+", and the interval is: "+intervalBetweenPopups);
                lData.reported = false;
                return rc;
            }
        }

        // Both the location's own threshold and its head source's must be met.
        // firstDisplayAtSession 3 blocks sessions 1 and 2.
        long sessionNumber = mAppLifeCycleMgr.getSessionNumber();
        if ((sessionNumber < lData.firstDisplayAtSession) && !lData.force) {
            Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because session number is: "+sessionNumber+", and location's firstDisplayAtSession: "+lData.firstDisplayAtSession);
            lData.reported = false;
            return rc;
        }

        Source source = mSources.get(lData.getSource());
        if (source != null) {
            if ((sessionNumber < source.getFirstDisplayAtSession()) && !lData.force){
                Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because session number is: "+sessionNumber+", and source's firstDisplayAtSession: "+source.getFirstDisplayAtSession());
                lData.reported = false;
                return rc;
            }
            // With a configured limit of 2 and 2 appearances already counted, the location is
            // blocked for the rest of the session.
            if (source.getConfiguredNumOfAppearancesInSession() <= source.getTotalNumOfAppearancesInSession() && !lData.force) {
                Log.d(TAG, "isLocationReady: location is not ready location: "+location+", because configuredNumOfAppearancesInSession is: "+source.getConfiguredNumOfAppearancesInSession()+", and totalNumOfAppearancesInSession: "+source.getTotalNumOfAppearancesInSession());
                lData.reported = false;
                return rc;
            }
            // Success comes only from the head source's own readiness, and the result is that
            // source's attribute bitmask.
            if (source.isLocationReady(location)) {
                return getAttributes(lData.getSource());
            }
        }

        Log.d(TAG, "isLocationReady: location is not ready because no source is configured to location: "+location);
        lData.reported = false;
        return rc;
    }

    @Override
    public void reportLocation(String location) {
        LocationData lData = mLocations.get(location);
        // Unknown and forced locations are ignored entirely.
        if (lData != null && !lData.force) {
            Log.v(TAG, "reportLocation called for location - "+location);
            lData.reported = true;
            if (lData.reportCountLock) {
                lData.reports++;
                // Counting happens only while reportCountLock is set, and onShown sets it. With
                // showEveryXDisplays = 3, the lock is released after reports 3, 6, 9, and so on.
                lData.reportCountLock = lData.reports % lData.showEveryXDisplays == 0 ? false : true;
                Log.v(TAG, "counting report for location - "+location+". num of reports - "+lData.reports+". "+(lData.reportCountLock ? "will show on next display." : "will NOT show on next display."));
            }
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        return mIsClosedByBackButton;
    }

    @Override
    public long show(String location) {
        long rc = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        LocationData lData = mLocations.get(location);
        if (lData == null) {
            return rc;
        }

        // Nothing is shown while the ServiceManager's rewarded ad service reports an ad playing.
        if (ServiceManager.instance().getRewardedAdsService() != null && ServiceManager.instance().getRewardedAdsService().isAdPlaying()) {
            Log.d(TAG, "show: location "+location+" cant be shown because RV is playing");
            return rc;
        }

        if (mIsLocationVisible) {
            Log.d(TAG, "show: location "+location+" cant be shown because one of the location is allready in view");
            return rc;
        }

        // Re-runs every readiness gate, so show never gets past anything isLocationReady would
        // refuse.
        if (isLocationReady(location) == LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE) {
            return rc;
        }

        Source source = mSources.get(lData.getSource());
        // When source.show returns false, no state is changed.
        if (source != null && source.show(location)) {
            if (location != null && location.compareTo(LOCATION_SESSION_START) == 0) {
                mLastSessionStartSeenSessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
            }
            if (mBanners != null) {
                // Records whether the banner was up before hiding it, so that only a banner hidden
                // here is restored later.
                mBannerIsShown = mBanners.isShown();
                if (mBannerIsShown) {
                    mBanners.hide();
                }
            }
            mIsLocationVisible = true;
            if (!lData.force) {
                // The index stops at the last entry, so the last gap repeats; forced shows neither
                // count nor advance it.
                source.incrementTotalNumOfAppearancesInSession();
                if (mTimeIntervalSequence.size() > mTimeIntervalSequenceIndex + 1) {
                    mTimeIntervalSequenceIndex++;
                }
            }
            // Kept for the onShown, onClosed and onShowFailed callbacks that follow this show.
            mAttributes = getAttributes(lData.getSource());
            return mAttributes;
        }
        return rc;
    }

    @Override
    public boolean isViewVisible() {
        return mIsLocationVisible;
    }

    @Override
    public void onClosed(String location, Object caller) {
        Source source = null;
        // Only a Source caller updates mIsClosedByBackButton; otherwise the previous value stays.
        if (caller instanceof Source) {
            source = (Source)caller;
        }

        if (source != null) {
            mIsClosedByBackButton = source.isClosedByBackButton();
        }

        mIsLocationVisible = false;
        // mBannerIsShown is not cleared here; it keeps its value until the next successful show.
        if (mBannerIsShown) {
            mBanners.show();
        }
        LocationData lData = mLocations.get(location);
        if (lData != null && !lData.force) {
            // Only non-forced closes restart the interval timer, so a forced display does not
            // delay the next regular one.
            mLastDisplayTime = Utils.now();
        }
        // The delegate gets the attributes stored by show before they are reset.
        mDelegate.onClosed(location, mAttributes);
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;

        // If the location's current source is already ready again, report it as loaded
        if (lData != null) {
            // onShown may have moved the head, so the source is re-read. If it is ready,
            // onLocationLoaded is called, and its own filters still apply.
            source = mSources.get(lData.getSource());
            if (source != null && source.isLocationReady(location)) {
                onLocationLoaded(location, source);
            }
        }
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
        Log.d(TAG, "onLocationFailed " + location);

        LocationData lData = mLocations.get(location);
        if (lData == null) {
            return;
        }

        Source source = mSources.get(lData.getSource());
        // Failures from a source other than the location's current one are ignored.
        if (source == null || source != caller) {
            return;
        }

        boolean isSessionStartLocation;
        if (location != null && (location.compareTo(LOCATION_SESSION_START) == 0)) {
            isSessionStartLocation = true;
        } else {
            isSessionStartLocation = false;
        }
        // A sessionStart failure is not forwarded to the delegate; it only wakes one thread, if
        // any, waiting on this object's monitor.
        if (isSessionStartLocation) {
            // notify() must hold this object's monitor, or it throws IllegalMonitorStateException.
            synchronized(this) {
                notify();
            }
        } else {
            mDelegate.onLocationFailed(location, error);
        }
    }

    @Override
    public void onLocationLoaded(String location, Object caller) {
        Log.d(TAG, "onLocationLoaded " + location);

        LocationData lData = mLocations.get(location);
        if (lData == null) {
            return;
        }

        Source source = mSources.get(lData.getSource());
        // A load from a fallback or stale source is dropped unless the current source is ready.
        if (source == null || (source != caller && !source.isLocationReady(location))) {
            return;
        }

        boolean isSessionStartLocation;
        if (location != null && (location.compareTo(LOCATION_SESSION_START) == 0)) {
            isSessionStartLocation = true;
        } else {
            isSessionStartLocation = false;
        }

        // Other locations always pass. sessionStart passes only while
        // mNotifyWhenSessionStartIsReady is true, and the flag is then cleared, so later
        // sessionStart loads stay silent until onConfigurationFetched sets it again.
        if (!isSessionStartLocation || mNotifyWhenSessionStartIsReady) {
            if (isSessionStartLocation) {
                logSessionStartCacheTime(getSourceName(caller));
                mNotifyWhenSessionStartIsReady = false;
                synchronized(this) {
                    notify();
                }
            }
            mDelegate.onLocationLoaded(location, getAttributes(lData.getSource()));
        }
    }

    @Override
    public void onConfigurationFetched(boolean succeed) {
        // The configuration is rebuilt first, and the "enable" flag, which defaults to true, is
        // then applied to the rebuilt sources.
        initConfiguration();
        enable(mConfigurationFetcher.getBool("enable", true));

        // Every registered source is asked, not only those configured for sessionStart. The first
        // ready one in HashMap order is reported and the method returns. If none is ready, or the
        // manager is disabled, the flag is set so the next sessionStart load is reported.
        for (Map.Entry<String, Source> entry : mSources.entrySet()) {
            Source source = entry.getValue();
            if (mEnable && mNotifyWhenSessionStartIsReady && source.isLocationReady(LOCATION_SESSION_START)) {
                logSessionStartCacheTime(entry.getKey());
                mNotifyWhenSessionStartIsReady = false;
                mDelegate.onLocationLoaded(LOCATION_SESSION_START, getAttributes(entry.getKey()));
                return;
            }
        }

        mNotifyWhenSessionStartIsReady = true;
    }

    @Override
    public void onPsdkReady() {
        // While false, isLocationReady refuses every non-forced location.
        mIsPsdkReady = true;
    }

    @Override
    public void onShown(String location, Object caller) {
        LocationData lData = mLocations.get(location);
        // A non-forced show starts report counting and moves the location to its next fallback
        // source for the following display.
        if (lData != null && !lData.force) {
            lData.reportCountLock = true;
            lData.removeSource();
        }

        // Any non-null caller whose class is not AppShelfServiceImpl triggers
        // onStartAnimationEnded; a null caller does not.
        if (caller != null && caller.getClass().getSimpleName().compareTo("AppShelfServiceImpl") != 0) {
            mDelegate.onStartAnimationEnded();
        }
        mDelegate.onShown(location, mAttributes);
    }

    @Override
    public void onClicked(String location, Object caller) {
        LocationData lData = mLocations.get(location);
        // Clicks on forced locations are not logged; the event name is the caller's label, with
        // the location as the parameter key.
        if (lData != null && !lData.force)
        {
            String sourceName = getSourceName(caller);
            logAnalytics(sourceName, location, "Location Manager Pop Ups - Click");
        }
    }

    @Override
    public void onPsdkNotReady() {
        mIsPsdkReady = false;
    }

    @Override
    public void onShowFailed(String location, Object caller) {
        // Resets the banner and visibility as onClosed does, but leaves mLastDisplayTime alone, so
        // a failed show does not restart the interval timer.
        if (mBannerIsShown) {
            mBanners.show();
        }
        mIsLocationVisible = false;
        mDelegate.onShowFailed(location, mAttributes);
        mAttributes = LocationMgrAttributes.LOCATION_MGR_ATTR_NO_SOURCE;
    }
}
