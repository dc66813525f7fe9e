/*
 * Reads a JSON configuration and uses it to start, and then hold, a set of optional SDK services
 * behind one shared static instance. A start entry point supplies the JSON, read from
 * assets/psdk.json or passed in as a string. createServiceManager checks the global section and
 * builds the global params, and each setupX method turns one JSON section into a small params
 * object when that section's included flag is true. wire then builds the shared DelegateSyncMgr
 * and AppLifeCycleMgr and creates, through reflection, one implementation class for each params
 * object that exists, passing those managers into most of them. Delegates and the banner layout
 * are static and must be set before start, because setup and wire read them only once; callers
 * then reach the services through the getters.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsDelegate;
import com.privotec.publishingsdk.services.AppShelfService;
import com.privotec.publishingsdk.services.AppsFlyer;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.GameLevelData;
import com.privotec.publishingsdk.services.LocationMgr;
import com.privotec.publishingsdk.services.LocationMgrDelegate;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;
import com.privotec.publishingsdk.services.RewardedAdsService;
import com.privotec.publishingsdk.services.RuntimeConfig;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.publishingsdk.services.WebViewDelegate;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade over all services. The constructor is protected, and the shared instance comes
 * only from setup, so callers go through start, unityStart or instance() rather than constructing
 * it.
 */
public class ServiceManager {

    /**
     * Public key and value naming this SDK build; the value is also written to the info log on
     * every start.
     */
    public static final String PSDK_VERSION_KEY = "psdk_version";
    public static final String PSDK_VERSION_VALUE = "3.1.0";

    /**
     * Top-level keys of psdk.json, one per section. Each setupX method looks up only its own key
     * and returns quietly when the key is absent, so leaving out a section simply leaves that
     * service uncreated.
     */
    private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
    private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
    private static final String PSDK_SERVICE_PARAM_ANALYTICS = "analytics";
    private static final String PSDK_SERVICE_PARAM_REFERRALS = "referrals";
    private static final String PSDK_SERVICE_PARAM_APPSFLYER = "appsFlyer";
    private static final String PSDK_SERVICE_PARAM_BANNERS = "banners";
    private static final String PSDK_SERVICE_PARAM_INTERSTITIAL = "interstitial";
    private static final String PSDK_SERVICE_PARAM_LOCATION_MGR = "locationMgr";
    private static final String PSDK_SERVICE_PARAM_CHARTBOOST = "chartboost";
    private static final String PSDK_SERVICE_PARAM_PROMOTIONPAGE = "promotionPage";
    private static final String PSDK_SERVICE_PARAM_REWARDEDADS = "rewardedAds";
    private static final String PSDK_SERVICE_PARAM_RUNTIME_CONFIG = "runtimeConfig";
    private static final String PSDK_SERVICE_PARAM_GAME_LEVEL_DATA = "gameLevelData";
    private static final String PSDK_SERVICE_PARAM_SOCIALGAME = "socialGame";
    private static final String PSDK_SERVICE_PARAM_APP_SHELF = "appShelf";
    private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
    /**
     * This section is read by setupConfigurationFetcher alongside the configurationFetcher
     * section; no setup method of its own handles it.
     */
    private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";
    private static final String PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION = "dynamicAppExpansion";

    /**
     * One lazily built class loader per dex asset. They are static, so a loader built once is
     * reused by any later instance, and several creators share mMonetizationBannersDexClassLoader
     * because their classes are packed in the same monetization_banners.dex.
     */
    private static DexClassLoader mConfigurationFetcherDexClassLoader;
    private static DexClassLoader mAnalyticsDexClassLoader;
    private static DexClassLoader mReferralsDexClassLoader;
    private static DexClassLoader mAppsFlyerDexClassLoader;
    private static DexClassLoader mMonetizationBannersDexClassLoader;
    /**
     * Shared by RuntimeConfigImpl and GameLevelDataImpl, which both come from rtc_gld.dex.
     */
    private static DexClassLoader mRuntimeConfigGameLevelDataDexClassLoader;
    private static DexClassLoader mSocialGameDexClassLoader;
    private static DexClassLoader mSplashDexClassLoader;
    private static DexClassLoader mRewardedAdsDexClassLoader;
    private static DexClassLoader mDynamicAppExpansionDexClassLoader;
    private static DexClassLoader mYoutubeDexClassLoader;

    /**
     * Set at the start of wire, so a second wire call on the same instance returns at once without
     * rebuilding the managers or any service.
     */
    private boolean mWired = false;
    /**
     * Created in wire and passed into most service constructors; it is null until wire runs, so
     * getAppLifeCycleMgr returns null before a successful start.
     */
    private AppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * Built in wire from the StartupDelegate and the static delegates. It is passed where the
     * banners, rewarded ads, social game, location and dynamic app expansion services expect their
     * delegate, so it must be assignable to each of those delegate types or construction fails
     * with IllegalArgumentException.
     */
    private DelegateSyncMgr mDelegateSyncMgr;
    private PSDKTimeManager mPsdkTimeManager;
    /**
     * Static because the static setup reads it right after createServiceManager; each
     * ServiceManager construction replaces it with storage tied to that activity.
     */
    private static LocalStorage mLocalStorage;

    /**
     * Parameters
     **/
    protected GlobalParams mGlobalParams;
    /**
     * Each params field below stays null unless its setup method found the section enabled, and
     * wire uses null versus non-null to decide which services to create. The setup methods fill a
     * field only while it is still null, so the values from the first start win.
     */
    private ConfigurationFetcherParams mConfigurationFetcherParams;
    private AnalyticsParams mAnalyticsParams;
    private ReferralsParams mReferralsParams;
    private AppsFlyerParams mAppsFlyerParams;
    private BannersParams mBannersParams;
    private InterstitialParams mInterstitialParams;
    private LocationMgrParams mLocationMgrParams;
    private ChartboostParams mChartboostParams;
    private PromotionPageParams mPromotionPageParams;
    private RewardedAdsParams mRewardedAdsParams;
    private SocialGameParams mSocialGameParams;
    private AppShelfParams mAppShelfParams;
    private SplashParams mSplashParams;
    private RuntimeConfigParams mRuntimeConfigParams;
    private GameLevelDataParams mGameLevelDataParams;
    private DynamicAppExpansionParams mDynamicAppExpansionParams;

    /**
     * The single shared instance. setup(Activity, Map) sets it only when it is null, setup clears
     * it when wiring fails, and onDestroy clears it as well.
     */
    protected static ServiceManager mServiceManager;
    protected PublishingSDKAppLogger mLogger;
    /**
     * The static banner layout and delegates are filled by the static setters before start. A
     * missing banners, rewarded ads, social game, location or dynamic app expansion delegate makes
     * the matching setup method skip its service, and wire copies the current references into
     * DelegateSyncMgr.
     */
    private static ViewGroup mBannersLayout;
    private static BannersDelegate mBannersDelegate;
    private static WebViewDelegate mWebViewDelegate;
    private static ConfigurationDelegate mConfigurationDelegate;
    private static RewardedAdsDelegate mRewardedAdsDelegate;
    private static SocialGameDelegate mSocialGameDelegate;
    private static DynamicAppExpansionDelegate mDynamicAppExpansionDelegate;
    private static SplashDelegate mSplashDelegate;
    private static AnalyticsDelegate mAnalyticsDelegate;

    /**
     * Services
     **/
    protected ConfigurationFetcher mConfigurationFetcher;
    /**
     * After createAnalytics both fields point at the same AnalyticsImpl object; while they are
     * null, the getters install stub objects instead.
     */
    private Analytics mAnalytics;
    private AnalyticsExt mAnalyticsExt;
    private AppsFlyer mAppsFlyer;
    private Banners mBanners;
    private LocationMgr mLocationMgr;
    /**
     * Besides its own service, this delegate gates the location manager and the four services that
     * register with it, through isLocationMgrServiceIncluded; leaving it unset turns all five off.
     */
    private static LocationMgrDelegate mLocationMgrDelegate;
    private RewardedAdsService mRewardedAdsService;
    private SocialGameService mSocialGameService;
    private AppShelfService mAppShelfService;
    private Splash mSplash;
    private RuntimeConfig mRuntimeConfig;
    private GameLevelData mGameLevelData;
    private ExternalConfigurationService mExtConfiguration;
    private DynamicAppExpansion mDynamicAppExpansion;
    /**
     * Created by the first addYouTubeViewToService call, using that call's delegate; every later
     * view is added to this same object.
     */
    private YouTubeWebView mYouTubeService;

    private static final String TAG = ServiceManager.class.getSimpleName();
    /**
     * Gates every dex asset path. Classes come from extracted dex files only when this is true and
     * debugMode is false; otherwise loadClass and loadAdProviderClass use Class.forName on classes
     * already packaged with the app.
     */
    private static final Boolean MULTI_DEX_SUPPORT = false;

    /**
     * Only setup(Activity, Map) calls this. It parses the flat global map into GlobalParams and
     * replaces the static LocalStorage with one built on this activity.
     */
    protected ServiceManager(Activity activity, Map<String, Object> globalParams) {
        mGlobalParams = new GlobalParams(activity, globalParams);
        mLocalStorage = new LocalStorage(activity);
    }

    /**
     * Registers a service object with the already created location manager by calling
     * LocationMgrImpl.addSource(String, Object) on mLocationMgr through reflection, with a fixed
     * source name per caller. Every reflection failure is logged and rethrown, which aborts wire.
     * createLocationMgr must have set mLocationMgr first; wire ensures this by calling the four
     * registering creators only inside its location manager branch.
     */
    private void addSourceToLocationMgr(String source, Object obj) throws Exception{
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
                if (mMonetizationBannersDexClassLoader == null) {
                    mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                    if (mMonetizationBannersDexClassLoader == null) {
                        Log.e(TAG, "failed to load monetization_banners.dex");
                    }
            }
        }

        // The class is looked up by name on every call rather than cached, so each added source
        // repeats the same lookup.
        String className = "com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl";
        Class<?> locationMgrClass = null;
        try {
            locationMgrClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Method addSourceMethod = null;
        try {
            // setAccessible lets the call reach addSource even when that method is not public in
            // LocationMgrImpl.
            addSourceMethod = locationMgrClass.getDeclaredMethod("addSource", String.class, Object.class);
            addSourceMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }
        try {
            addSourceMethod.invoke(mLocationMgr, source, obj);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Adds a newly built view to the shared video service, creating the service on first use.
     * Unlike the creators used by wire, it returns false on any failure instead of throwing, which
     * is what lets createYouTubeWebView report its outcome as a boolean.
     */
    private boolean addYouTubeViewToService(YouTubeWebView view, YouTubeWebViewDelegate delegate) {
        if (mYouTubeService == null) {
            mYouTubeService = createYouTubeService(delegate);
            if (mYouTubeService == null) {
                return false;
            }
        }

        String className = "com.privotec.publishingsdk.youtube.YouTubeWebViewService";
        Class<?> youTubeClass = null;
        try {
            youTubeClass = loadClass(className, mYoutubeDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return false;
        }

        Method addViewMethod = null;
        try {
            // addView is resolved on YouTubeWebViewService but invoked on mYouTubeService, so the
            // object from createYouTubeService must be an instance of that class or invoke throws
            // IllegalArgumentException.
            addViewMethod = youTubeClass.getDeclaredMethod("addView", YouTubeWebView.class);
            addViewMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return false;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return false;
        }
        try {
            addViewMethod.invoke(mYouTubeService, view);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return false;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            return false;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Builds AnalyticsImpl from the app info, the config map assembled in setupAnalytics and the
     * static analytics delegate as it stands at wire time. wire calls it only when
     * mAnalyticsParams is non-null. The single object is stored in both analytics fields, so it
     * must implement Analytics and AnalyticsExt, otherwise the casts throw ClassCastException and
     * wire fails.
     */
    private void createAnalytics() throws Exception{
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mAnalyticsDexClassLoader == null) {
                mAnalyticsDexClassLoader = createDexClassLoader("analytics.dex");
                if (mAppsFlyerDexClassLoader == null) {
                    Log.e(TAG, "failed to load analytics.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.analytics.AnalyticsImpl";
        Class<?> analyticsServiceClass = null;
        try {
            analyticsServiceClass = loadClass(className, mAnalyticsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkanalytics.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            // getDeclaredConstructor matches exact parameter types. Changing the AnalyticsImpl
            // constructor signature without changing this list gives NoSuchMethodException, which
            // is logged and rethrown.
            cons = analyticsServiceClass.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AnalyticsDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // The three arguments must line up with the types listed above and in the same order;
            // newInstance checks each one against the declared type.
            service = cons.newInstance(mGlobalParams.appInfo, mAnalyticsParams.config, mAnalyticsDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            // InvocationTargetException wraps whatever the constructor itself threw; the printed
            // stack trace shows that cause, which getMessage alone may not carry.
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAnalyticsExt = (AnalyticsExt) service;
        mAnalytics = (Analytics) service;
    }

    /**
     * Builds AppShelfServiceImpl and hands it mLocationMgr as its LocationInternalDelegate and the
     * static web view delegate. It then registers the service with the location manager under the
     * name appShelf; wire calls it only after createLocationMgr, so mLocationMgr is already set.
     */
    private void createAppShelfService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.monetization.appshelf.AppShelfServiceImpl";
        Class<?> appShelfClass = null;
        try {
            appShelfClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = appShelfClass.getDeclaredConstructor(AppLifeCycleMgr.class, String.class,
                    Map.class, String.class, String.class, PublishingSDKAppInfo.class,
                    LocationInternalDelegate.class, WebViewDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // The order is life cycle, store, config, language, orientation, app info, location,
            // web view. store, language and orientation are all Strings, so two of them swapped
            // would still pass the reflective type check and construct without error.
            service = cons.newInstance(mAppLifeCycleMgr, mGlobalParams.store, mAppShelfParams.config,
                    mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.appInfo, mLocationMgr, mWebViewDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAppShelfService = (AppShelfService) service;
        // Registration runs after the field is set, so if addSource fails the field still holds
        // the created service while wire returns false.
        addSourceToLocationMgr("appShelf", mAppShelfService);
    }

    /**
     * Builds AppsFlyerImpl from the app info, the key and purchase-tracking flag read in
     * setupAppsFlyer, and the life cycle manager. wire calls it near the end, after the
     * location-based, rewarded ads and social game services.
     */
    private void createAppsFlyer() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mAppsFlyerDexClassLoader == null) {
                mAppsFlyerDexClassLoader = createDexClassLoader("appsflyer.dex");
                if (mAppsFlyerDexClassLoader == null) {
                    Log.e(TAG, "failed to load appsflyer.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.appsflyer.AppsFlyerImpl";
        Class<?> appsFlyerServiceClass = null;
        try {
            appsFlyerServiceClass = loadClass(className, mAppsFlyerDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkappsflyer.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            // boolean.class, not Boolean.class, because the constructor takes a primitive;
            // newInstance unboxes the Boolean it receives to match.
            cons = appsFlyerServiceClass.getDeclaredConstructor(PublishingSDKAppInfo.class, String.class, boolean.class, AppLifeCycleMgr.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.appInfo, mAppsFlyerParams.key, mAppsFlyerParams.enablePurchaseTracking, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mAppsFlyer = (AppsFlyer) service;
    }

    /**
     * Builds BannersImpl with the banner view group from setBannersDelegateAndLayout, or the
     * default picked in unityStart, and with mDelegateSyncMgr as its BannersDelegate. Banner
     * callbacks therefore pass through the sync manager rather than going straight to the static
     * delegate; setupBanners leaves mBannersParams null without both layout and delegate, so wire
     * skips this method then.
     */
    private void createBannersService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.banners.BannersImpl";
        Class<?> bannersClass = null;
        try {
            bannersClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file banners.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = bannersClass.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class,
                    AppLifeCycleMgr.class, ViewGroup.class, String.class, String.class, String.class, BannersDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // After the layout come three Strings in the order language, orientation, store; a
            // swap among them would not be caught by reflection.
            service = cons.newInstance(mGlobalParams.appInfo, mBannersParams.config, mAppLifeCycleMgr, mBannersLayout,
                    mGlobalParams.language, mGlobalParams.orientation, mGlobalParams.store, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mBanners = (Banners) service;
    }

    /**
     * Builds ChartboostImpl from the app info, its config map and mLocationMgr, registers it with
     * the location manager, then subscribes it to life cycle events. No field keeps the object, so
     * the location manager and AppLifeCycleMgr hold the only references made here.
     */
    private void createChartboostService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl";
        Class<?> chartboostClass = null;
        try {
            chartboostClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = chartboostClass.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, LocationInternalDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.appInfo, mChartboostParams.config, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("chartboost", service);
        // The cast requires ChartboostImpl to implement AppLifeCycleDelegate; a ClassCastException
        // here reaches wire's general catch and fails the start.
        mAppLifeCycleMgr.register((AppLifeCycleDelegate) service);
    }

    /**
     * Creates two objects, and both must succeed or wire fails. ConfigurationFetcherImpl gets the
     * global store, language, SDK version, engine and orientation, the fetcher config map and the
     * static configuration delegate. ExternalConfiguration is built from the optional
     * externalConfiguration map.
     */
    private void createConfigurationFetcherService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mConfigurationFetcherDexClassLoader == null) {
                mConfigurationFetcherDexClassLoader = createDexClassLoader("configurationfetcher.dex");
                if (mConfigurationFetcherDexClassLoader == null) {
                    Log.e(TAG, "failed to load configurationfetcher.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.configurationfetcher.ConfigurationFetcherImpl";
        Class<?> configurationFetcherClass = null;
        try {
            configurationFetcherClass = loadClass(className, mConfigurationFetcherDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = configurationFetcherClass.getDeclaredConstructor(PublishingSDKAppInfo.class,
                    AppLifeCycleMgr.class, String.class, String.class, Map.class, String.class, String.class, String.class,
                    ConfigurationDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // Argument order: app info, life cycle, language, store, config, SDK version, game
            // engine, orientation, delegate. language and store are adjacent Strings, as are the
            // last three, so a reorder among them would still construct.
            service = cons.newInstance(mGlobalParams.appInfo, mAppLifeCycleMgr, mGlobalParams.language, mGlobalParams.store,
                    mConfigurationFetcherParams.config, mGlobalParams.sdkVersion, mGlobalParams.gameEngine,
                    mGlobalParams.orientation, mConfigurationDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mConfigurationFetcher = (ConfigurationFetcher) service;

        String extClassName = "com.privotec.publishingsdk.configurationfetcher.ExternalConfiguration";
        Class<?> externalConfigurationClass = null;
        try {
            // ExternalConfiguration is loaded through Class.forName even when dex loading is on,
            // so it must be reachable from ServiceManager's own class loader.
            externalConfigurationClass = Class.forName(extClassName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file configurationfetcher.jar included in the project?");
            throw e;
        }

        Constructor<?> extCons = null;
        try {
            extCons = externalConfigurationClass.getDeclaredConstructor(Map.class);
            extCons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object extService = null;
        try {
            // extConfig is null when psdk.json had no externalConfiguration object, and that null
            // map is passed to the constructor unchanged.
            extService = extCons.newInstance(mConfigurationFetcherParams.extConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mExtConfiguration = (ExternalConfigurationService) extService;
    }

    /**
     * Copies the asset ttpsdk/dex/<dexName> into the app's private dex directory in 8192-byte
     * chunks and returns a DexClassLoader over that copy. Optimized output goes to the private
     * outdex directory, and the activity's class loader is the parent, so classes absent from the
     * dex resolve through the app. A failed copy is only logged; the loader is still built over
     * whatever file sits at the target path.
     */
    private DexClassLoader createDexClassLoader(String dexName) {
        final int BUF_SIZE = 8192;
        File dexInternalStoragePath = new File(mGlobalParams.activity.getDir("dex", Context.MODE_PRIVATE), dexName);
        try {
            BufferedInputStream bis = new BufferedInputStream(mGlobalParams.activity.getAssets().open("ttpsdk/dex/" + dexName));
            OutputStream dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));
            byte[] buf = new byte[BUF_SIZE];
            int len;
            // The loop ends once read returns 0 or less, -1 marking end of stream. Each pass
            // writes only the len bytes just read, so a final short chunk, for example 100 bytes,
            // is not padded out to 8192.
            while((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
                dexWriter.write(buf, 0, len);
            }
            dexWriter.close();
            bis.close();
        } catch (Exception e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", Exception: " + e.getMessage());
        }
        // The loader is created whether or not the copy above succeeded, since the catch block
        // does not return.
        File optimizedDexOutputPath = mGlobalParams.activity.getDir("outdex", Context.MODE_PRIVATE);
        return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, mGlobalParams.activity.getClassLoader());
    }

    /**
     * Two-phase setup: DynamicAppExpansionImpl is built with its no-argument constructor, then
     * initialize is invoked on it. The field is assigned only after initialize returns, so a
     * failing initialize leaves getDynamicAppExpansion returning null.
     */
    private void createDynamicAppExpansion() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
           if (mDynamicAppExpansionDexClassLoader == null) {
                mDynamicAppExpansionDexClassLoader = createDexClassLoader("dynamicappexpansion.dex");
                if (mDynamicAppExpansionDexClassLoader == null) {
                    Log.e(TAG, "failed to load dynamicappexpansion.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.dynamicappexpansion.DynamicAppExpansionImpl";
        Class<?> dynamicAppExpansionClass = null;
        try {
            dynamicAppExpansionClass = loadClass(className, mDynamicAppExpansionDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file dynamicappexpansion.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = dynamicAppExpansionClass.getDeclaredConstructor();
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method initializeMethod = null;
        try {
            initializeMethod = dynamicAppExpansionClass.getDeclaredMethod("initialize", String.class,
                    PublishingSDKAppInfo.class, Map.class, DynamicAppExpansionDelegate.class);
            initializeMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // initialize receives store, app info, the section's config map and mDelegateSyncMgr,
            // the last standing in for the DynamicAppExpansionDelegate parameter.
            initializeMethod.invoke(service, mGlobalParams.store, mGlobalParams.appInfo, mDynamicAppExpansionParams.config, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }
        mDynamicAppExpansion = (DynamicAppExpansion)service;
    }

    /**
     * Builds InterstitialsImpl from app info, config, life cycle, language and mLocationMgr, then
     * registers it under interstitial. No field keeps the object, so the location manager is the
     * only holder this method creates.
     */
    private void createInterstitialService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.monetization.interstitials.InterstitialsImpl";
        Class<?> interstitialsClass = null;
        try {
            interstitialsClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = interstitialsClass.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, String.class, LocationInternalDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.appInfo, mInterstitialParams.config, mAppLifeCycleMgr, mGlobalParams.language, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("interstitial", service);
    }

    /**
     * Builds LocationMgrImpl with mDelegateSyncMgr, through which location callbacks are relayed.
     * It must run before createAppShelfService, createInterstitialService, createChartboostService
     * and createPromotionPageService, since each passes mLocationMgr to its constructor and
     * registers through addSourceToLocationMgr.
     */
    private void createLocationMgr() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mMonetizationBannersDexClassLoader == null) {
                mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                if (mMonetizationBannersDexClassLoader == null) {
                    Log.e(TAG, "failed to load monetization_banners.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl";
        Class<?> locationMgrClass = null;
        try {
            locationMgrClass = loadClass(className, mMonetizationBannersDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = locationMgrClass.getDeclaredConstructor(PublishingSDKAppInfo.class, Map.class, AppLifeCycleMgr.class, DelegateSyncMgr.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.appInfo, mLocationMgrParams.config, mAppLifeCycleMgr, mDelegateSyncMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mLocationMgr = (LocationMgr) service;
    }

    /**
     * Has no dex branch and always loads PromotionPageImpl with Class.forName. The config map it
     * receives already holds store and orientation, which setupPromotionPageService adds, because
     * the constructor takes no separate global values.
     */
    private void createPromotionPageService() throws Exception{
        String className = "com.privotec.publishingsdk.monetization.promotionpage.PromotionPageImpl";
        Class<?> promotionPageClass = null;
        try {
            promotionPageClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = promotionPageClass.getDeclaredConstructor(AppLifeCycleMgr.class,
                    Map.class, PublishingSDKAppInfo.class, WebViewDelegate.class, LocationInternalDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mAppLifeCycleMgr, mPromotionPageParams.config, mGlobalParams.appInfo, mWebViewDelegate, mLocationMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        addSourceToLocationMgr("promotionPage", service);
    }

    /**
     * Constructs Referrals with the activity and the trackingId from setupReferrals. The new
     * instance is neither stored nor called again after construction.
     */
    private void createReferrals() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mReferralsDexClassLoader == null) {
                mReferralsDexClassLoader = createDexClassLoader("referrals.dex");
                if (mReferralsDexClassLoader == null) {
                    Log.e(TAG, "failed to load analytics.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.googleanalytics.Referrals";
        Class<?> referralsClass = null;
        try {
            referralsClass = loadClass(className, mReferralsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkgoogleanalytics.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = referralsClass.getDeclaredConstructor(Activity.class, String.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        try {
            // getActivity on the app info supplies the Activity parameter, so this relies on the
            // activity stored in PublishingSDKAppInfo rather than mGlobalParams.activity.
            cons.newInstance(mGlobalParams.appInfo.getActivity(), mReferralsParams.trackingId);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds RewardedAdsServiceImpl with mDelegateSyncMgr as its RewardedAdsDelegate, the keys map
     * from setupRewardedAdsDelegate, the activity and the life cycle manager.
     */
    private void createRewardedAdsService() throws Exception{
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mRewardedAdsDexClassLoader == null) {
                mRewardedAdsDexClassLoader = createDexClassLoader("rewardedads.dex");
                if (mRewardedAdsDexClassLoader == null) {
                    Log.e(TAG, "failed to load rewardedads.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.rewardedads.RewardedAdsServiceImpl";
        Class<?> rewardedAdsClass = null;
        try {
            rewardedAdsClass = loadClass(className, mRewardedAdsDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file rewardedads.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = rewardedAdsClass.getDeclaredConstructor(RewardedAdsDelegate.class, Map.class, Activity.class, AppLifeCycleMgr.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // keys is the whole rewardedAds section plus the store and appVersion entries added
            // during setup.
            service = cons.newInstance(mDelegateSyncMgr, mRewardedAdsParams.keys, mGlobalParams.activity, mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mRewardedAdsService = (RewardedAdsService) service;
    }

    /**
     * Builds RuntimeConfigImpl with the life cycle manager, then calls initialize with an
     * HttpConnector for params.domain, the store, the app info and a timeout. params is
     * mRuntimeConfigParams or, when game level data is configured, mGameLevelDataParams, whose
     * domain and timeout take over; a GameLevelDataParams can be passed because it extends
     * RuntimeConfigParams.
     */
    private void createRuntimeConfig(RuntimeConfigParams params) throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
                if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                    Log.e(TAG, "failed to load rtc_gld.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.runtimeconfig.RuntimeConfigImpl";
        Class<?> runtimeConfigClass = null;
        try {
            runtimeConfigClass = loadClass(className, mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file runtimeconfig.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = runtimeConfigClass.getDeclaredConstructor(AppLifeCycleMgr.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mAppLifeCycleMgr);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method initializeMethod = null;
        try {
            // long.class because initialize takes a primitive long; the long from Math.min is
            // boxed for invoke and unboxed again to match.
            initializeMethod = runtimeConfigClass.getDeclaredMethod("initialize", Connector.class, String.class, PublishingSDKAppInfo.class, long.class);
            initializeMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // The timeout is capped at the global ready timeout once more. Example: a section
            // timeout of 8000 with psdkReadyTimeout 5000 was already stored as 5000, and min(5000,
            // 5000) keeps 5000; a stored value lower than the cap passes through unchanged.
            initializeMethod.invoke(service, new HttpConnector(params.domain), mGlobalParams.store, mGlobalParams.appInfo, Math.min(params.timeout, mGlobalParams.psdkReadyTimeout));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mRuntimeConfig = (RuntimeConfig) service;
    }

    /**
     * Checks the global section of psdk.json and flattens it into the map that GlobalParams reads.
     * store and orientation are required, and language is required only when the caller passed no
     * lang. A missing required field returns false without creating an instance, while a value of
     * the wrong type surfaces as JSONException in setup.
     */
    private static boolean createServiceManager(JSONObject pSDKJson, Activity activity, String lang) throws JSONException {
        if (!pSDKJson.has(PSDK_SERVICE_PARAM_GLOBAL)) {
            Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
            return false;
        }
        JSONObject globalParam = pSDKJson.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
        Map<String, Object> globalParams = new HashMap<String, Object>();
        if (!globalParam.has("store")) {
            Log.e(TAG, "'store' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }
        globalParams.put("store", globalParam.getString("store"));
        // A null or empty lang both fall back to the file. Example: lang "" with global language
        // "en" yields "en", while lang "fr" is used as is and the file's language is not read.
        if (lang == null || lang.isEmpty()) {
            if (!globalParam.has("language")) {
                Log.e(TAG, "'language' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
                return false;
            }
            lang = globalParam.getString("language");
        }
        globalParams.put("language", lang);
        if (!globalParam.has("orientation")) {
            Log.e(TAG, "'orientation' is missing from the gloabl data at the file psdk.json, can't create ServiceManager");
            return false;
        }
        globalParams.put("orientation", globalParam.getString("orientation"));

        // sessionTime, restartTime and psdkReadyTimeout fall back to the AppLifeCycleMgr defaults
        // when absent; getLong throws JSONException for a value that is present but not a number.
        long sessionTime = AppLifeCycleMgr.DEFAULT_SESSION_TIME;
        if (globalParam.has("sessionTime")) {
            sessionTime = globalParam.getLong("sessionTime");
        }
        globalParams.put("sessionTime", sessionTime);

        long restartTime = AppLifeCycleMgr.DEFAULT_RESTART_TIME;
        if (globalParam.has("restartTime")) {
            restartTime = globalParam.getLong("restartTime");
        }
        globalParams.put("restartTime", restartTime);

        // sdkVersion defaults to the text "unknown"; the fetcher constructor later receives this
        // value.
        String sdkVersion = "unknown";
        if (globalParam.has("sdkVersion")) {
            sdkVersion = globalParam.getString("sdkVersion");
        }
        globalParams.put("sdkVersion", sdkVersion);

        // gameEngine stays null when absent, and HashMap accepts that null value, so GlobalParams
        // reads a null engine.
        String gameEngine = null;
        if (globalParam.has("gameEngine")) {
            gameEngine = globalParam.getString("gameEngine");
        }
        globalParams.put("gameEngine", gameEngine);

        long psdkReadyTimeout = AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT;
        if (globalParam.has("psdkReadyTimeout")) {
            psdkReadyTimeout = globalParam.getLong("psdkReadyTimeout");
        }
        globalParams.put("psdkReadyTimeout", psdkReadyTimeout);

        // debugMode is put into the map as true whatever the file says.
        boolean debugMode = true;
        globalParams.put("debugMode", debugMode);

        // setup keeps an existing instance, so on a repeated start these freshly read values are
        // discarded and the first start's globals remain.
        setup(activity, globalParams);

        return true;
    }

    /**
     * Builds SocialGameServiceImpl with mDelegateSyncMgr as its delegate, the two id maps and the
     * activity. The constructor takes Map, Map, so passing the achievement map where the
     * leaderboard map belongs would not be caught.
     */
    private void createSocialGameService() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
                if (mSocialGameDexClassLoader == null) {
                    mSocialGameDexClassLoader = createDexClassLoader("socialgame.dex");
                    if (mSocialGameDexClassLoader == null) {
                        Log.e(TAG, "failed to load socialgame.dex");
                    }
            }
        }

        String className = "com.privotec.publishingsdk.socialgame.SocialGameServiceImpl";
        Class<?> socialGameClass = null;
        try {
            socialGameClass = loadClass(className, mSocialGameDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file socialgame.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = socialGameClass.getDeclaredConstructor(SocialGameDelegate.class, Map.class, Map.class, Activity.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            // Leaderboards come before achievements, the order the implementation's constructor
            // declares.
            service = cons.newInstance(mDelegateSyncMgr, mSocialGameParams.mLeaderboard, mSocialGameParams.mAchievement, mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        mSocialGameService = (SocialGameService) service;
    }

    /**
     * Builds SplashImpl with the activity, life cycle manager, orientation and static splash
     * delegate, then passes it the ordered list of image and millisecond pairs through
     * setSplashScreens. wire runs this before any other service and hands the result to
     * AppLifeCycleMgr.setSplash.
     */
    private void createSplash() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mSplashDexClassLoader == null) {
                mSplashDexClassLoader = createDexClassLoader("splash.dex");
                if (mSplashDexClassLoader == null) {
                    Log.e(TAG, "failed to load splash.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.splash.SplashImpl";
        Class<?> splashClass = null;
        try {
            splashClass = loadClass(className, mSplashDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file splash.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = splashClass.getDeclaredConstructor(Activity.class, AppLifeCycleMgr.class, String.class, SplashDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.activity, mAppLifeCycleMgr, mGlobalParams.orientation, mSplashDelegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method setSplashScreensMethod = null;
        try {
            setSplashScreensMethod = splashClass.getDeclaredMethod("setSplashScreens", List.class);
            setSplashScreensMethod.setAccessible(true);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // splashScreens always holds at least one entry here, since setupSplash adds a default
            // entry when nothing usable was configured.
            setSplashScreensMethod.invoke(service, mSplashParams.splashScreens);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mSplash = (Splash)service;
    }

    /**
     * Builds the video service with the given delegate through reflection. Returns null on any
     * failure rather than throwing; addYouTubeViewToService is its only caller and turns that null
     * into false.
     */
    private YouTubeWebView createYouTubeService(YouTubeWebViewDelegate delegate) {
        String className = "com.privotec.publishingsdk.youtube.YouTubeWebViewService";
        Class<?> youTubeServiceClass = null;
        try {
            youTubeServiceClass = loadClass(className, mYoutubeDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> cons = null;
        try {
            cons = youTubeServiceClass.getDeclaredConstructor(YouTubeWebViewDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }

        Object service = null;
        try {
            service = cons.newInstance(delegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }
        return (YouTubeWebView)service;
    }

    /**
     * Builds one YouTubeWebViewImpl on the activity; width, height, x and y are passed in that
     * order in both the parameters and the constructor call. Returns null on failure, which
     * createYouTubeWebView reports as false.
     */
    private YouTubeWebView createYouTubeWebViewImpl(int width, int height, int x, int y, YouTubeWebViewDelegate delegate) {
        String className = "com.privotec.publishingsdk.youtube.YouTubeWebViewImpl";
        Class<?> youTubeWebViewClass = null;
        try {
            youTubeWebViewClass = loadClass(className, mYoutubeDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkyoutube.jar included in the project?");
            return null;
        }

        Constructor<?> cons = null;
        try {
            cons = youTubeWebViewClass.getDeclaredConstructor(Activity.class, int.class, int.class, int.class, int.class, YouTubeWebViewDelegate.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            return null;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.activity,width, height, x, y, delegate);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            return null;
        }
        return (YouTubeWebView)service;
    }

    /**
     * Builds GameLevelDataImpl with the activity as its Context and calls init(language,
     * localBaseDir) on it. wire runs it right after createRuntimeConfig(mGameLevelDataParams), so
     * the runtime config object exists before game level data initializes.
     */
    private void initializeGameLevelData() throws Exception {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
           if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                mRuntimeConfigGameLevelDataDexClassLoader = createDexClassLoader("rtc_gld.dex");
                if (mRuntimeConfigGameLevelDataDexClassLoader == null) {
                    Log.e(TAG, "failed to load rtc_gld.dex");
                }
            }
        }

        String className = "com.privotec.publishingsdk.gld.GameLevelDataImpl";
        Class<?> gameLevelDataClass = null;
        try {
            gameLevelDataClass = loadClass(className, mRuntimeConfigGameLevelDataDexClassLoader);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file gameleveldata.jar included in the project?");
            throw e;
        }

        Constructor<?> cons = null;
        try {
            cons = gameLevelDataClass.getDeclaredConstructor(Context.class);
            cons.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        }

        Object service = null;
        try {
            service = cons.newInstance(mGlobalParams.activity);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
            throw e;
        }

        Method initMethod = null;
        try {
            // getMethod, unlike the getDeclaredMethod used elsewhere, finds public methods
            // including inherited ones, and no setAccessible follows, so init must be public.
            initMethod = gameLevelDataClass.getMethod("init", String.class, String.class);
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            throw e;
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            throw e;
        }

        try {
            // The language passed here is the current global language; later setLanguage calls
            // push changes to this service through the Language interface.
            initMethod.invoke(service, mGlobalParams.language, mGameLevelDataParams.localBaseDir);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            throw e;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            throw e;
        }

        mGameLevelData = (GameLevelData) service;
    }

    /**
     * Returns the shared instance without creating one; before a successful start, or after a
     * failed wire, it logs an error and returns null.
     */
    public static ServiceManager instance() {
        if (mServiceManager == null)
            Log.e(TAG, "critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
        return mServiceManager;
    }

    /**
     * True only when a LocationMgrDelegate was set before start and the locationMgr section exists
     * with included true. A locationMgr value that is not a JSON object is logged and counts as
     * not included. The four location-based setup methods call this on the whole document, so they
     * need the delegate too.
     */
    private boolean isLocationMgrServiceIncluded(JSONObject params) {
        boolean locationMgrServiceIncluded = false;

        if (mLocationMgrDelegate != null && params.has(PSDK_SERVICE_PARAM_LOCATION_MGR)) {
            JSONObject locationMgrParam = null;
            try {
                locationMgrParam = params.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
                // ServiceManager.this is the same object as this here, since this is an instance
                // method of the outer class.
                locationMgrServiceIncluded = ServiceManager.this.isServiceIncluded(locationMgrParam);

                if (!locationMgrServiceIncluded) {
                    Log.d(TAG, "LocationMgr is disabled");
                }

            } catch (JSONException e) {
                Log.e(TAG, "failed to parse location manager config, setting included flag as false - " + e.toString());
            }
        }

        return locationMgrServiceIncluded;
    }

    public boolean isYoutubeSupported() {
        return false;
    }

    /**
     * Reads one section's included flag, so sections are off by default: a missing flag gives
     * false. org.json's getBoolean also accepts the strings "true" and "false"; any other value
     * throws and is logged, leaving false.
     */
    private boolean isServiceIncluded(JSONObject serviceParams) {
        boolean isIncluded = false;

        if (serviceParams.has("included")) {
            try {
                isIncluded = serviceParams.getBoolean("included");
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
            }
        }

        return isIncluded;
    }

    /**
     * Copies the top-level keys of a JSON object into a new HashMap without converting the values,
     * so a nested object stays a JSONObject; JsonObjectToMap is the recursive version.
     */
    private Map<String, Object> jsonKeyValueToMap(JSONObject json) throws JSONException {
        Map<String, Object> jsonMap = new HashMap<>();
        Iterator<String> keyIter = json.keys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            Object value = json.get(key);
            jsonMap.put(key, value);
        }

        return jsonMap;
    }

    /**
     * Picks the loader. With dex support on and debug mode off, the given DexClassLoader is used;
     * otherwise Class.forName resolves through ServiceManager's own class loader, and the
     * dexClassLoader argument is not read.
     */
    private Class<?> loadClass(String className, DexClassLoader dexClassLoader) throws ClassNotFoundException{
        Class<?> loadedClass = null;
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            loadedClass = dexClassLoader.loadClass(className);
        } else {
            loadedClass = Class.forName(className);
        }
        return loadedClass;
    }

    /**
     * Clears the shared instance, the static banner layout and five of the delegates, so a later
     * start builds a fresh instance. The analytics, configuration, splash and dynamic app
     * expansion delegates keep their values.
     */
    private void onDestroy() {
        mServiceManager = null;
        mBannersLayout = null;
        mBannersDelegate = null;
        mWebViewDelegate = null;
        mRewardedAdsDelegate = null;
        mSocialGameDelegate = null;
        mLocationMgrDelegate = null;
    }

    /**
     * Each static setter only stores its argument. Call them before start: setup and wire read the
     * stored value once, and services already built keep the reference they were given.
     */
    public static void setAnalyticsDelegate(AnalyticsDelegate analyticsDelegate) {
        mAnalyticsDelegate = analyticsDelegate;
    }

    /**
     * Both values must be non-null for setupBanners to accept the banners section; unityStart can
     * fill a missing layout from the activity's content view.
     */
    public static void setBannersDelegateAndLayout(ViewGroup bannersLayout, BannersDelegate bannersDelegate) {
        mBannersLayout = bannersLayout;
        mBannersDelegate = bannersDelegate;
    }

    public static void setConfigurationDelegate(ConfigurationDelegate configurationDelegate) {
        mConfigurationDelegate = configurationDelegate;
    }

    public static void setDynamicAppExpansionDelegate(DynamicAppExpansionDelegate delegate) {
        mDynamicAppExpansionDelegate = delegate;
    }

    /**
     * Setting this also enables the location manager and the four services that register with it;
     * without it those setup methods skip their sections.
     */
    public static void setLocationMgrDelegate(LocationMgrDelegate delegate) {
        mLocationMgrDelegate = delegate;
    }

    public static void setRewardedAdsDelegate(RewardedAdsDelegate rewardedAdsDelegate) {
        mRewardedAdsDelegate = rewardedAdsDelegate;
    }

    public static void setSocialGameDelegate(SocialGameDelegate delegate) {
        mSocialGameDelegate = delegate;
    }

    public static void setSplashDelegate(SplashDelegate splashDelegate) {
        mSplashDelegate = splashDelegate;
    }

    public static void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        mWebViewDelegate = webViewDelegate;
    }

    /**
     * Creates the instance only on the first call; later calls return the existing one and ignore
     * both arguments.
     */
    private static ServiceManager setup(Activity activity, Map<String, Object> params) {
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(activity, params);
        }
        return mServiceManager;
    }

    /**
     * Runs one full start from JSON text: parse, create or reuse the instance, update the
     * first-install flag, collect each section's params, then wire. Returns null for invalid JSON
     * or a missing global field. setupConfigurationFetcher runs first because several later setups
     * throw RuntimeException when their section is enabled and no fetcher params exist; that
     * exception is not a JSONException, so it leaves this method and reaches the caller of start.
     */
    private static ServiceManager setup(String pSDKJson, Activity activity, StartupDelegate delegate, String lang) {
        try {
            JSONObject pSDKJsonObj = new JSONObject(pSDKJson);
            if (!createServiceManager(pSDKJsonObj, activity, lang)) {
                return null;
            }
            // psdkFirstInstall is true only on the start that first writes the key. Example: fresh
            // storage, key absent, stored true; on the next launch the key is present, so false is
            // stored. setupAnalytics then reads this flag.
            if (!mLocalStorage.hasKey("psdkFirstInstall")) {
                mLocalStorage.setBoolean("psdkFirstInstall", true);
            } else {
                mLocalStorage.setBoolean("psdkFirstInstall", false);
            }
            Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);
            mServiceManager.setupConfigurationFetcher(pSDKJsonObj);
            mServiceManager.setupAnalytics(pSDKJsonObj);
            mServiceManager.setupLocationMgrService(pSDKJsonObj);
            mServiceManager.setupAppShelfService(pSDKJsonObj);
            mServiceManager.setupInterstitialService(pSDKJsonObj);
            mServiceManager.setupChartboostService(pSDKJsonObj);
            mServiceManager.setupPromotionPageService(pSDKJsonObj);
            mServiceManager.setupRewardedAdsDelegate(pSDKJsonObj);
            mServiceManager.setupSocialGameService(pSDKJsonObj);
            mServiceManager.setupSplash(pSDKJsonObj);
            mServiceManager.setupRuntimeConfig(pSDKJsonObj);
            mServiceManager.setupGameLevelData(pSDKJsonObj);
            mServiceManager.setupBanners(pSDKJsonObj);
            mServiceManager.setupAppsFlyer(pSDKJsonObj);
            mServiceManager.setupReferrals(pSDKJsonObj);
            mServiceManager.setupDynamicAppExpansion(pSDKJsonObj);

        } catch (JSONException e) {
            Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
            return null;
        }

        // Wiring builds the actual service objects from the params gathered above. A false result
        // makes the whole start return null and drops the half-built instance, so a later start
        // begins clean instead of finding it already wired.
        if (!mServiceManager.wire(delegate)) {
            mServiceManager = null;
            return null;
        }

        return mServiceManager;
    }

    /**
     * The fetcher check comes before the included flag, so a disabled analytics section still
     * throws RuntimeException when no configurationFetcher section was read. The config map gains
     * store, gamePlatformVersion and psdkLang entries before the first-session flag is worked out.
     */
    private void setupAnalytics(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_ANALYTICS)) {
            Log.d(TAG, "do not setup Analytics, psdk do not contain the key " + PSDK_SERVICE_PARAM_ANALYTICS);
            return;
        }
        if (mConfigurationFetcherParams == null) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Analytics is depended on it");
        }
        try {
            JSONObject analyticsParams = params.getJSONObject(PSDK_SERVICE_PARAM_ANALYTICS);
            boolean analyticsEnabled = isServiceIncluded(analyticsParams);
            if (analyticsEnabled) {
                if (mAnalyticsParams == null) {
                    mAnalyticsParams = new ServiceManager.AnalyticsParams();
                    ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(analyticsParams, null, null);
                    mAnalyticsParams.config = configuration.getMap();
                    mAnalyticsParams.config.put("store", mGlobalParams.store);
                    mAnalyticsParams.config.put("gamePlatformVersion", mGlobalParams.sdkVersion);
                    mAnalyticsParams.config.put("psdkLang", mGlobalParams.language);

                    // Starts from the stored flag, defaulting to true, and is forced false when a
                    // cached ttpsdk/configuration.json exists. So isFirstSessionAfterInstall is
                    // true only when the flag says first install and no cached configuration file
                    // is present.
                    boolean isFirstInstallSession = mLocalStorage.getBoolean("psdkFirstInstall", true);
                    String configFilePath = mGlobalParams.appInfo.getCacheDir() + "/ttpsdk/configuration.json";
                    PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
                    if (fileUtils.isFileExist(configFilePath)) {
                        isFirstInstallSession = false;
                    }
                    mAnalyticsParams.config.put("isFirstSessionAfterInstall", isFirstInstallSession);
                }
            } else {
                Log.d(TAG, "Analytics is disabled");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse analytics config - " + e.toString());
        }
    }

    /**
     * Needs the appShelf section with included true and an enabled location manager, which in turn
     * needs the LocationMgrDelegate. A JSON error ends the method and leaves mAppShelfParams null;
     * this method never throws for a missing fetcher.
     */
    private void setupAppShelfService(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_APP_SHELF)) {
            return;
        }

        JSONObject appShelfParam = null;
        try {
            appShelfParam = params.getJSONObject(PSDK_SERVICE_PARAM_APP_SHELF);
            boolean appShelfEnabled = isServiceIncluded(appShelfParam);
            if (!appShelfEnabled) {
                Log.d(TAG, "appShelf is disabled");
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
            return;
        }

        boolean locationMgrEnabled = isLocationMgrServiceIncluded(params);
        if (!locationMgrEnabled) {
            Log.d(TAG, "do not setup appShelf, because LocationMgr is disabled");
            return;
        }

        if (mAppShelfParams == null) {
            mAppShelfParams = new ServiceManager.AppShelfParams();
            ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(appShelfParam, null, null);
            mAppShelfParams.config = configuration.getMap();
        }
    }

    /**
     * As in setupAnalytics, the fetcher check runs before the included flag. Only the appsFlyerKey
     * string and the enablePurchaseTracking flag, read with a default of true, are kept from the
     * section.
     */
    private void setupAppsFlyer(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_APPSFLYER)) {
            Log.d(TAG, "do not setup AppsFlyer, psdk do not contain the key " + PSDK_SERVICE_PARAM_APPSFLYER);
            return;
        }
        if (mConfigurationFetcherParams == null) {
            throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and AppsFlyer is depended on it");
        }
        try {
            JSONObject appsFlyerParams = params.getJSONObject(PSDK_SERVICE_PARAM_APPSFLYER);
            boolean appsFlyerEnabled = isServiceIncluded(appsFlyerParams);
            if (appsFlyerEnabled) {
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(appsFlyerParams, null, null);
                if (mAppsFlyerParams == null) {
                    mAppsFlyerParams = new ServiceManager.AppsFlyerParams();
                    mAppsFlyerParams.key = configuration.getString("appsFlyerKey");
                    mAppsFlyerParams.enablePurchaseTracking = configuration.getBool("enablePurchaseTracking", true);
                }
            } else {
                Log.d(TAG, "AppsFlyer is disabled");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse appsflyer config - " + e.toString());
        }
    }

    /**
     * Returns quietly unless the layout and BannersDelegate are both set and the section exists.
     * The fetcher check runs only after banners is found enabled, so a disabled banners section
     * never throws.
     */
    private void setupBanners(JSONObject params) {
        if ((mBannersLayout == null) || (mBannersDelegate == null) || !params.has(PSDK_SERVICE_PARAM_BANNERS)) {
            return;
        }

        JSONObject bannersParams;
        try {
            bannersParams = params.getJSONObject(PSDK_SERVICE_PARAM_BANNERS);
            boolean bannersEnabled = isServiceIncluded(bannersParams);
            if (!bannersEnabled) {
                Log.d(TAG, "Banners is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Banners is depended on it");
            }
            if (mBannersParams == null) {
                mBannersParams = new ServiceManager.BannersParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(bannersParams, null, null);
                mBannersParams.config = configuration.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banner config - " + e.toString());
        }
    }

    /**
     * Same gates as setupAppShelfService: the section must be enabled and the location manager
     * enabled. The whole section becomes the config map passed unchanged to
     * createChartboostService.
     */
    private void setupChartboostService(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_CHARTBOOST)) {
            return;
        }

        JSONObject chartboostParam = null;
        try {
            chartboostParam = params.getJSONObject(PSDK_SERVICE_PARAM_CHARTBOOST);
            boolean chartboostEnabled = isServiceIncluded(chartboostParam);
            if (!chartboostEnabled) {
                Log.d(TAG, "chartboost is disabled");
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "falied to parse chartboost config - " + e.toString());
            return;
        }

        boolean locationMgrEnabled = isLocationMgrServiceIncluded(params);
        if (!locationMgrEnabled) {
            Log.d(TAG, "do not setup chartboost, because LocationMgr is disabled");
            return;
        }

        if (mChartboostParams == null) {
            mChartboostParams = new ServiceManager.ChartboostParams();
            ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(chartboostParam, null, null);
            mChartboostParams.config = configuration.getMap();
        }
    }

    /**
     * No included flag is consulted: the configurationFetcher key alone makes
     * mConfigurationFetcherParams non-null. That both lets wire create the fetcher and satisfies
     * the dependency checks in the other setups. The external section is re-read on every call,
     * even when the fetcher params already existed.
     */
    private void setupConfigurationFetcher(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER)) {
            return;
        }

        try {
            JSONObject configurationFetcherParam = params.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);
            if (mConfigurationFetcherParams == null) {
                mConfigurationFetcherParams = new ServiceManager.ConfigurationFetcherParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(configurationFetcherParam, null, null);
                mConfigurationFetcherParams.config = configuration.getMap();
            }
            // optJSONObject returns null for a missing or non-object value instead of throwing, so
            // a malformed externalConfiguration only leaves extConfig null.
            JSONObject extConfigurationParam = params.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
            if (extConfigurationParam == null) {
                Log.v(TAG, "No External configuration section in configuration");
            }
            else {
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(extConfigurationParam,null,null);
                mConfigurationFetcherParams.extConfig = configuration.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
        }
    }

    /**
     * Needs a DynamicAppExpansionDelegate set before start. The raw section map becomes the
     * config, and getDynamicAppExpansionContentMap later reads its expansions entry.
     */
    private void setupDynamicAppExpansion(JSONObject params) {
        if ((mDynamicAppExpansionDelegate == null) || !params.has(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION)) {
            return;
        }

        try {
            JSONObject dynamicAppExpansionParams = params.getJSONObject(PSDK_SERVICE_PARAM_DYNAMIC_APP_EXPANSION);
            boolean dynamicAppExpansionEnabled = isServiceIncluded(dynamicAppExpansionParams);
            if (!dynamicAppExpansionEnabled) {
                Log.d(TAG, "Dynamic App Expansion is disabled");
                return;
            }

            if (mDynamicAppExpansionParams == null) {
                mDynamicAppExpansionParams = new ServiceManager.DynamicAppExpansionParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(dynamicAppExpansionParams, null, null);
                mDynamicAppExpansionParams.config = configuration.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse dynamic app expansion config - " + e.toString());
        }
    }

    /**
     * Stores domain, timeout and localBaseDir. When these params exist, wire uses them for the
     * runtime config too, so this section's domain and timeout replace those of the runtimeConfig
     * section.
     */
    private void setupGameLevelData(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA)) {
            return;
        }

        try {
            JSONObject gameLevelDataParams = params.getJSONObject(PSDK_SERVICE_PARAM_GAME_LEVEL_DATA);
            boolean gameLevelDataEnabled = isServiceIncluded(gameLevelDataParams);
            if (!gameLevelDataEnabled) {
                Log.d(TAG, "GameLevelData is disabled");
                return;
            }

            if (mGameLevelDataParams == null) {
                mGameLevelDataParams = new ServiceManager.GameLevelDataParams();
                ConfigurationFetcherHelper gameLevelDataParamsConfiguration = new ConfigurationFetcherHelper(gameLevelDataParams, null, null);
                mGameLevelDataParams.domain = gameLevelDataParamsConfiguration.getString("domain");
                // The timeout is capped at the global ready timeout. Example: timeout 10000 with
                // psdkReadyTimeout 6000 stores 6000, while timeout 2000 stores 2000.
                mGameLevelDataParams.timeout = Math.min(gameLevelDataParamsConfiguration.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
                mGameLevelDataParams.localBaseDir = gameLevelDataParamsConfiguration.getString("localBaseDir");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse gld config - " + e.toString());
        }
    }

    /**
     * Same gates as setupAppShelfService; the section's whole map is kept as the interstitial
     * config.
     */
    private void setupInterstitialService(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_INTERSTITIAL)) {
            return;
        }

        JSONObject interstitialParam = null;
        try {
            interstitialParam = params.getJSONObject(PSDK_SERVICE_PARAM_INTERSTITIAL);
            boolean interstitialEnabled = isServiceIncluded(interstitialParam);
            if (!interstitialEnabled) {
                Log.d(TAG, "interstitial is disabled");
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "falied to parse interstital config - " + e.toString());
            return;
        }

        boolean locationMgrEnabled = isLocationMgrServiceIncluded(params);
        if (!locationMgrEnabled) {
            Log.d(TAG, "do not setup interstitial, because LocationMgr is disabled");
            return;
        }

        if (mInterstitialParams == null) {
            mInterstitialParams = new ServiceManager.InterstitialParams();
            ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(interstitialParam, null, null);
            mInterstitialParams.config = configuration.getMap();
        }
    }

    /**
     * Runs only when isLocationMgrServiceIncluded passes, then throws RuntimeException if no
     * configurationFetcher section was read. The resulting mLocationMgrParams lets wire create the
     * location manager and, inside that branch, its four dependent services.
     */
    private void setupLocationMgrService(JSONObject params) {

        boolean locationMgrEnabled = isLocationMgrServiceIncluded(params);
        if (!locationMgrEnabled) {
            return;
        }

        try {
            JSONObject locationMgrParam = params.getJSONObject(PSDK_SERVICE_PARAM_LOCATION_MGR);
            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and LocationMgr is depended on it");
            }
            if (mLocationMgrParams == null) {
                mLocationMgrParams = new ServiceManager.LocationMgrParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(locationMgrParam, null, null);
                mLocationMgrParams.config = configuration.getMap();
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse location manager config - " + e.toString());
        }
    }

    /**
     * Same gates as the app shelf. It also copies store and orientation into the config map, since
     * PromotionPageImpl receives no separate global values.
     */
    private void setupPromotionPageService(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_PROMOTIONPAGE)) {
            return;
        }

        JSONObject promotionPageParam = null;
        try {
            promotionPageParam = params.getJSONObject(PSDK_SERVICE_PARAM_PROMOTIONPAGE);
            boolean promotionEnabled = isServiceIncluded(promotionPageParam);
            if (!promotionEnabled) {
                Log.d(TAG, "promotionPage is disabled");
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "falied to parse appshelf config - " + e.toString());
            return;
        }

        boolean locationMgrEnabled = isLocationMgrServiceIncluded(params);
        if (!locationMgrEnabled) {
            Log.d(TAG, "do not setup promotionPage, because LocationMgr is disabled");
            return;
        }

        if (mPromotionPageParams == null) {
            mPromotionPageParams = new ServiceManager.PromotionPageParams();
            ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(promotionPageParam, null, null);
            mPromotionPageParams.config = configuration.getMap();
            mPromotionPageParams.config.put("store", mGlobalParams.store);
            mPromotionPageParams.config.put("orientation", mGlobalParams.orientation);
        }
    }

    /**
     * Keeps only trackingId from the referrals section; the rest of the section is not read.
     */
    private void setupReferrals(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_REFERRALS)) {
            return;
        }

        try {
            JSONObject referralsParams = params.getJSONObject(PSDK_SERVICE_PARAM_REFERRALS);
            boolean referralsEnabled = isServiceIncluded(referralsParams);
            if (!referralsEnabled) {
                Log.d(TAG, "Referrals is disabled");
                return;
            }

            if (mReferralsParams == null) {
                mReferralsParams = new ServiceManager.ReferralsParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(referralsParams, null, null);
                mReferralsParams.trackingId = configuration.getString("trackingId");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse refferals config - " + e.toString());
        }
    }

    /**
     * Prepares the rewarded ads params and needs a RewardedAdsDelegate set before start. The
     * fetcher check runs only once the section is found enabled.
     */
    private void setupRewardedAdsDelegate(JSONObject params) {
        if ((mRewardedAdsDelegate == null) || !params.has(PSDK_SERVICE_PARAM_REWARDEDADS)) {
            return;
        }

        JSONObject rewardedAdsParams;
        try {
            rewardedAdsParams = params.getJSONObject(PSDK_SERVICE_PARAM_REWARDEDADS);
            boolean rewardedAdEnabled = isServiceIncluded(rewardedAdsParams);
            if (!rewardedAdEnabled) {
                Log.d(TAG, "RewardedAds is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and RewardedAds is depended on it");
            }
            if (mRewardedAdsParams == null) {
                mRewardedAdsParams = new ServiceManager.RewardedAdsParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(rewardedAdsParams, null, null);
                // The cast requires getMap to return a HashMap; any other Map type throws
                // ClassCastException, which is not caught here and reaches the caller of start.
                HashMap<String, Object> rewardedAdsMap = (HashMap<String, Object>) configuration.getMap();
                rewardedAdsMap.put("store", mGlobalParams.store);
                rewardedAdsMap.put("appVersion", mGlobalParams.appInfo.getAppVer());
                mRewardedAdsParams.keys = rewardedAdsMap;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse rewarded ads config - " + e.toString());
            return;
        }

    }

    /**
     * Stores the domain and the capped timeout. wire ignores these params when game level data
     * params exist.
     */
    private void setupRuntimeConfig(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_RUNTIME_CONFIG)) {
            return;
        }

        try {
            JSONObject runtimeConfigParams = params.getJSONObject(PSDK_SERVICE_PARAM_RUNTIME_CONFIG);
            boolean runtimeConfigEnabled = isServiceIncluded(runtimeConfigParams);
            if (!runtimeConfigEnabled) {
                Log.d(TAG, "Runtime Config is disabled");
                return;
            }

            if (mRuntimeConfigParams == null) {
                mRuntimeConfigParams = new RuntimeConfigParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(runtimeConfigParams, null, null);
                mRuntimeConfigParams.domain = configuration.getString("domain");
                mRuntimeConfigParams.timeout = Math.min(configuration.getInt("timeout", -1), mGlobalParams.psdkReadyTimeout);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse runtimeconfig config - " + e.toString());
        }
    }

    /**
     * Needs a SocialGameDelegate set before start, and reads the leaderboardsIds and
     * achievementsIds sub-maps; the fetcher check runs only once the section is enabled.
     */
    private void setupSocialGameService(JSONObject params) {
        if ((mSocialGameDelegate == null) || !params.has(PSDK_SERVICE_PARAM_SOCIALGAME)) {
            return;
        }

        JSONObject socialGameParams;
        try {
            socialGameParams = params.getJSONObject(PSDK_SERVICE_PARAM_SOCIALGAME);
            boolean socialGameEnabled = isServiceIncluded(socialGameParams);
            if (!socialGameEnabled) {
                Log.d(TAG, "SocialGame is disabled");
                return;
            }

            if (mConfigurationFetcherParams == null) {
                throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and SocialGame is depended on it");
            }
            if (mSocialGameParams == null) {
                mSocialGameParams = new ServiceManager.SocialGameParams();
                ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(socialGameParams, null, null);
                mSocialGameParams.mLeaderboard = configuration.getMap("leaderboardsIds");
                mSocialGameParams.mAchievement = configuration.getMap("achievementsIds");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse social game config - " + e.toString());
        }
    }

    /**
     * Builds the ordered list of image and display-time pairs from the images array; mintime is in
     * seconds and is multiplied by 1000. An empty result, including a missing images array, falls
     * back to a single Default.png entry shown for 1000 ms.
     */
    private void setupSplash(JSONObject params) {
        if (!params.has(PSDK_SERVICE_PARAM_SPLASH)) {
            return;
        }

        JSONObject splashParams = null;
        try {
            splashParams = params.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);
            if (splashParams == null || !isServiceIncluded(splashParams)) {
                Log.d(TAG, "Splash is disabled");
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse splash params - " + e.toString());
            return;
        }

        if (mSplashParams == null) {
            mSplashParams = new ServiceManager.SplashParams();
            ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(splashParams, null, null);
            List<Pair<String, Long>> splashScreens = new ArrayList<Pair<String, Long>>();
            JSONArray splashImages = configuration.getJSONArray("images");
            if (splashImages != null) {
                for (int i = 0; i < splashImages.length(); i++) {
                    JSONObject imageInfo = null;
                    try {
                        // An element that is not an object leaves imageInfo null, and the next
                        // check skips it.
                        imageInfo = splashImages.getJSONObject(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                    }

                    // Entries lacking either imagepath or mintime are skipped, so they never fall
                    // through to the defaults below.
                    if (imageInfo == null || !imageInfo.has("imagepath") || !imageInfo.has("mintime")) {
                        continue;
                    }

                    String imagePath = null;
                    // If imagepath parses but mintime does not, this default of 1 survives and the
                    // entry still gets 1000 ms.
                    long minTime = 1;
                    try {
                        imagePath = imageInfo.getString("imagepath");
                        minTime = imageInfo.getLong("mintime");
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse splash json image info - " + e.toString());
                    }
                    if (imagePath != null) {
                        // Example: {"imagepath":"a.png","mintime":3} adds the pair ("a.png",
                        // 3000).
                        splashScreens.add(new Pair<String, Long>(imagePath, 1000 * minTime));
                    }
                }
            }
            if (splashScreens.isEmpty()) {
                splashScreens.add(new Pair<String, Long>("Default.png", 1000L));
            }
            mSplashParams.splashScreens = splashScreens;
        }
    }

    /**
     * Same as start with a null language, so psdk.json must then supply global.language.
     */
    @Deprecated
    public static ServiceManager start(Activity activity, StartupDelegate delegate) {
        String lang = null;
        return start(activity, delegate, lang);
    }

    /**
     * Reads assets/psdk.json into a string and runs setup with it on the calling thread. Returns
     * null when the asset cannot be opened or setup fails; a RuntimeException from a dependency
     * check in a setup method is not caught here.
     */
    public static ServiceManager start(Activity activity, StartupDelegate delegate, String lang) {
        AssetManager assetManager = activity.getAssets();
        String configFileJsonString;
        try {
            InputStream inputStream = assetManager.open("psdk.json");
            PublishingSDKFileUtils fileUtils = new PublishingSDKFileUtils();
            configFileJsonString = fileUtils.convertStreamToString(inputStream);
        } catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: " + e.getMessage());
            return null;
        }

        return setup(configFileJsonString, activity, delegate, lang);
    }

    /**
     * Same as the four-argument unityStart with a null language, so the JSON must supply
     * global.language.
     */
    @Deprecated
    public static ServiceManager unityStart(final String pSDKJson, final Activity activity, final StartupDelegate delegate) {
        String lang = null;
        return unityStart(pSDKJson, activity, lang, delegate);
    }

    /**
     * Takes the configuration as a string, runs setup on the UI thread while the calling thread
     * blocks, then returns that result. A null activity returns null at once.
     */
    public static ServiceManager unityStart(final String pSDKJson, final Activity activity, final String lang, final StartupDelegate delegate) {
        if (activity == null) {
            Log.e(TAG,"unityStart:: null activity !!");
            return null;
        }

        // With a BannersDelegate set but no layout, the activity's content view becomes the banner
        // container, so setupBanners does not skip banners for lack of a layout.
        if ((mBannersDelegate != null) && (mBannersLayout == null)) {
            mBannersLayout = (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        // A one-slot list serves as a mutable holder: the Runnable cannot assign a local variable,
        // but it can set element 0, which the waiting thread reads afterwards.
        final ArrayList<ServiceManager> serviceManagerHolder = new ArrayList<ServiceManager>();
        serviceManagerHolder.add(null);
        Runnable startOnUiThread = new Runnable() {
            @Override
            public void run() {
                // Locks the Runnable itself, the same monitor the caller holds around
                // runOnUiThread and wait. The UI thread can enter only after wait has released
                // that monitor, so notify cannot fire before the caller is waiting.
                synchronized (this) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }
                    };
                    // setup runs here on the UI thread, and its result, null included, goes into
                    // the holder before notify wakes the caller.
                    serviceManagerHolder.set(0, setup(pSDKJson, activity, delegate, lang));
                    notify();
                }
            }
        };
        // Holding the monitor while posting makes the handshake work: wait releases it, the UI
        // thread runs setup, and notify wakes this thread.
        synchronized (startOnUiThread){
            activity.runOnUiThread(startOnUiThread);
            try {
                startOnUiThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                serviceManagerHolder.set(0, null);
            }
        }

        Log.d(TAG, "unityStart return with " + serviceManagerHolder.get(0));
        return serviceManagerHolder.get(0);
    }

    /**
     * Creates the shared managers, then each service whose params were collected, in a fixed
     * order: splash, runtime config and game level data, configuration fetcher, analytics,
     * banners, location manager with its dependents, rewarded ads, social game, createAppsFlyer,
     * referrals, dynamic app expansion. The first exception from any creator stops the sequence
     * and returns false, and services made before it stay in their fields.
     */
    private boolean wire(StartupDelegate delegate) {
        boolean wiringSucceeded = true;

        if (mWired) {
            return wiringSucceeded;
        }

        mWired = true;

        // DelegateSyncMgr is built before anything else because the life cycle manager and several
        // services take it; it receives the static delegates as they are right now.
        mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo, delegate, mBannersDelegate, mWebViewDelegate,
                                                mRewardedAdsDelegate, mSocialGameDelegate, mLocationMgrDelegate, mDynamicAppExpansionDelegate);
        mAppLifeCycleMgr = new AppLifeCycleMgr(mDelegateSyncMgr, mGlobalParams.activity);
        // Session, restart and ready-timeout values come from the global section or from the
        // AppLifeCycleMgr defaults.
        mAppLifeCycleMgr.setConfigParams(mGlobalParams.sessionTime, mGlobalParams.restartTime, mGlobalParams.psdkReadyTimeout);

        mPsdkTimeManager = new PSDKTimeManager(mGlobalParams.appInfo);
        mAppLifeCycleMgr.register(mPsdkTimeManager);

        mLogger = new PublishingSDKAppLogger(mGlobalParams.store, mGlobalParams.appInfo);
        // The logger starts at None; setLogLevel can change the level afterwards.
        mLogger.mLogLevel = PublishingSDKAppLogger.None;
        mAppLifeCycleMgr.register(mLogger);

        Utils.initAdvertisingId(mGlobalParams.appInfo.getActivity());
        try {
            if (mSplashParams != null) {
                Log.d(TAG, "create and initialize SplashImpl object");
                createSplash();

                // The life cycle manager receives the SplashImpl built just above.
                mAppLifeCycleMgr.setSplash(mSplash);
            }

            // Game level data takes precedence: its params drive createRuntimeConfig, so a
            // separate runtimeConfig section is not used, and the runtime config is created before
            // initializeGameLevelData.
            if (mGameLevelDataParams != null) {
                Log.d(TAG, "create and initialize GameLevelDataImpl and RuntimeConfigImpl objects");
                createRuntimeConfig(mGameLevelDataParams);
                initializeGameLevelData();
            } else if (mRuntimeConfigParams != null) {
                Log.d(TAG, "create and initialize RuntimeConfigImpl object");
                createRuntimeConfig(mRuntimeConfigParams);
            }

            if (mConfigurationFetcherParams != null) {
                Log.d(TAG, "create and initialize ConfigurationFetcherImpl object");
                createConfigurationFetcherService();
            }

            if (mAnalyticsParams != null) {
                Log.d(TAG, "create and initialize AnalyticsImpl object");
                createAnalytics();
                // The cast requires AnalyticsImpl to implement AppLifeCycleDelegate, or wire fails
                // at this step.
                mAppLifeCycleMgr.register((AppLifeCycleDelegate) mAnalytics);
            }

            if (mBannersParams != null) {
                Log.d(TAG, "create and initialize BannersImpl object");
                createBannersService();
            }

            // The four location-based creators sit inside this branch because each passes
            // mLocationMgr to its constructor or registers with it; their params are non-null only
            // when the location manager was enabled anyway.
            if (mLocationMgrParams != null) {
                Log.d(TAG, "create and initialize LocationMgrImpl object");
                createLocationMgr();

                if (mAppShelfParams != null) {
                    Log.d(TAG, "create and initialize AppShelfServiceImpl object");
                    createAppShelfService();
                }

                if (mInterstitialParams != null) {
                    Log.d(TAG, "create and initialize InterstitialsImpl object");
                    createInterstitialService();
                }

                if (mChartboostParams != null) {
                    Log.d(TAG, "create and initialize ChartboostImpl object");
                    createChartboostService();
                }

                if (mPromotionPageParams != null) {
                    Log.d(TAG, "create and initialize PromotionPageImpl object");
                    createPromotionPageService();
                }
            }

            if (mRewardedAdsParams != null) {
                Log.d(TAG, "create and initialize RewardedAdsImpl object");
                createRewardedAdsService();
            }

            if (mSocialGameParams != null) {
                Log.d(TAG, "create and initialize SocialGameImpl object");
                createSocialGameService();
            }

            if (mAppsFlyerParams != null) {
                createAppsFlyer();
            }

            if (mReferralsParams != null) {
                createReferrals();
            }

            if (mDynamicAppExpansionParams != null) {
                createDynamicAppExpansion();
            }
        } catch (Exception e) {
            // Reached by reflection failures the creators rethrow and by runtime errors such as
            // failed casts; only the exception's toString is logged before false is returned.
            Log.e(TAG, e.toString());
            return false;
        }

        return wiringSucceeded;
    }


    /**
     * Converts a JSON object into a HashMap, recursing into nested objects; arrays stay JSONArray
     * and JSONObject.NULL stays that sentinel. Example: {"a":{"b":1},"c":[1]} gives a map where a
     * is a Map holding b=1 and c is still a JSONArray.
     */
    public Map<String, Object> JsonObjectToMap(JSONObject object) throws JSONException{
        Iterator<String> keysItr = object.keys();
        Map<String, Object> map = new HashMap<>();

        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONObject) {
                value = JsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Builds one video view and adds it to the shared video service, returning false if either
     * step fails. On the dex path the youtube.dex loader is built on the first call and reused by
     * both helpers.
     */
    public boolean createYouTubeWebView(int width, int height, int x, int y, YouTubeWebViewDelegate delegate) {
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            if (mYoutubeDexClassLoader == null) {
                mYoutubeDexClassLoader = createDexClassLoader("youtube.dex");
                if (mYoutubeDexClassLoader == null) {
                    Log.e(TAG, "failed to load youtube.dex");
                }
            }
        }
        YouTubeWebView youTubeWebView = createYouTubeWebViewImpl(width, height, x, y, delegate);
        if (youTubeWebView == null) {
            return false;
        }

        return addYouTubeViewToService(youTubeWebView, delegate);
    }

    /**
     * Never returns null. Without a created AnalyticsImpl it installs AnalyticsFake once, and that
     * stub stays in mAnalytics, so every later call gets the same no-op object.
     */
    public Analytics getAnalytics() {
        if (mAnalytics == null) {
            Log.w(TAG, "analytics service was not initiated - a stub place holder will recieve all analytics calls");
            mAnalytics = new AnalyticsFake();
        }
        return mAnalytics;
    }

    /**
     * Same lazy stub pattern as getAnalytics, without the warning log.
     */
    public AnalyticsExt getAnalyticsExt() {
        if (mAnalyticsExt == null) {
            mAnalyticsExt = new AnalyticsExtFake();
        }
        return mAnalyticsExt;
    }

    /**
     * This and the plain getters below return null before wire has run, or when the service was
     * not enabled or failed to be created.
     */
    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public AppShelfService getAppShelfService() {
        return mAppShelfService;
    }

    public AppsFlyer getAppsFlyer() {
        return mAppsFlyer;
    }

    public Banners getBanners() {
        return mBanners;
    }

    public ConfigurationFetcher getConfigurationFetcher() {
        return mConfigurationFetcher;
    }

    public DynamicAppExpansion getDynamicAppExpansion() {
        return mDynamicAppExpansion;
    }

    /**
     * Reads the expansions entry of the dynamic app expansion section. Call it only after that
     * section was set up, since mDynamicAppExpansionParams is dereferenced directly; the raw Map
     * cast returns the result as Map<String, String> without checking value types.
     */
    public Map<String, String> getDynamicAppExpansionContentMap() {
        return (Map) new ConfigurationFetcherHelper(mDynamicAppExpansionParams.config, null, null).getDictionary("expansions");
    }

    public ExternalConfigurationService getExtConfiguration() {
        return mExtConfiguration;
    }

    public GameLevelData getGameLevelData() {
        return mGameLevelData;
    }

    /**
     * Returns the language from start or psdk.json, or the last value passed to setLanguage.
     */
    public String getLanguage() {
        return mGlobalParams.language;
    }

    public LocationMgr getLocationMgr() {
        return mLocationMgr;
    }

    public PublishingSDKAppLogger getLogger() {
        return mLogger;
    }

    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }

    public RewardedAdsService getRewardedAdsService() {
        return mRewardedAdsService;
    }

    public RuntimeConfig getRuntimeConfig() {
        return mRuntimeConfig;
    }

    public SocialGameService getSocialGameService() {
        return mSocialGameService;
    }

    public YouTubeWebView getYouTubeService() {
        return mYouTubeService;
    }

    /**
     * Public counterpart of loadClass fixed to the monetization loader, for loading ad provider
     * classes by name. On the dex path it needs that loader already built by an earlier creator or
     * by purchaseAd.
     */
    public Class<?> loadAdProviderClass(String className) throws ClassNotFoundException{
        Class<?> loadedClass = null;
        if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
            loadedClass = mMonetizationBannersDexClassLoader.loadClass(className);
        } else {
            loadedClass = Class.forName(className);
        }
        return loadedClass;
    }

    /**
     * Calls LocationMgrImpl.purchaseAd on the location manager through reflection and does nothing
     * when no location manager was created. The reflection exceptions it catches are logged, not
     * rethrown.
     */
    public void purchaseAd() {
        if (mLocationMgr != null) {
            if (MULTI_DEX_SUPPORT && !mGlobalParams.debugMode) {
                if (mMonetizationBannersDexClassLoader == null) {
                    mMonetizationBannersDexClassLoader = createDexClassLoader("monetization_banners.dex");
                    if (mMonetizationBannersDexClassLoader == null) {
                        Log.e(TAG, "failed to load monetization_banners.dex");
                    }
                }
            }

            String className = "com.privotec.publishingsdk.monetization.locationmgr.LocationMgrImpl";
            Class<?> locationMgrClass = null;
            try {
                locationMgrClass = loadClass(className, mMonetizationBannersDexClassLoader);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file monetization.jar included in the project?");
            }

            Method purchaseAdMethod = null;
            try {
                purchaseAdMethod = locationMgrClass.getDeclaredMethod("purchaseAd");
                purchaseAdMethod.setAccessible(true);
            } catch (SecurityException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
            } catch (NoSuchMethodException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
            }
            try {
                purchaseAdMethod.invoke(mLocationMgr);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalAccessException: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the new language in the global params and pushes it to each created service.
     * Analytics gets it only if it implements Language; the other four are cast to Language
     * whenever they exist.
     */
    public void setLanguage(String language) {
        mGlobalParams.language = language;

        if (mAnalytics instanceof Language) {
            ((Language) mAnalytics).setLanguage(language);
        }

        if (mAppShelfService != null) {
            ((Language) mAppShelfService).setLanguage(language);
        }

        if (mGameLevelData != null) {
            ((Language) mGameLevelData).setLanguage(language);
        }

        if (mConfigurationFetcher != null) {
            ((Language) mConfigurationFetcher).setLanguage(language);
        }

        if (mBanners != null) {
            ((Language) mBanners).setLanguage(language);
        }
    }

    /**
     * Accepts only levels from None to Info inclusive and resets anything outside that range to
     * None. Does nothing before wire has built the logger.
     */
    public void setLogLevel(int logLevel) {
        if (mLogger != null) {
            if ((logLevel < PublishingSDKAppLogger.None) || (logLevel > PublishingSDKAppLogger.Info)) {
                mLogger.mLogLevel = PublishingSDKAppLogger.None;
            } else {
                mLogger.mLogLevel = logLevel;
            }
        }
    }

    /**
     * Holds the analytics config map, which setupAnalytics extends with store,
     * gamePlatformVersion, psdkLang and isFirstSessionAfterInstall.
     */
    private class AnalyticsParams {
        Map<String, Object> config;
    }

    /**
     * No-op AnalyticsExt that getAnalyticsExt returns when no analytics service exists: both
     * getters return null and the session check returns false.
     */
    public class AnalyticsExtFake implements AnalyticsExt {

        @Override
        public String getCustomerUserId() {
            return null;
        }

        @Override
        public String getFlurryAPIKey() {
            return null;
        }

        @Override
        public boolean isFlurrySessionActive() {
            return false;
        }
    }

    /**
     * No-op Analytics stub: every logging and purchase call is discarded, and requestEngagement
     * returns false.
     */
    public class AnalyticsFake implements Analytics {

        @Override
        public void endLogEvent(String event, Object params) {
        }

        @Override
        public void logComplexEvent(String event, JSONObject params) {
        }

        @Override
        public void logEvent(String event, Map<String, String> params, boolean timed) {
        }

        @Override
        public void logEvent(long targets, String event, JSONObject params, boolean timed) {
        }

        @Override
        public boolean requestEngagement(String decisionPoint, JSONObject jsonParams) {
            return false;
        }

        @Override
        public void reportPurchase(String price,  String currency, String itemId) {}
    }

    /**
     * The whole appShelf section as a map, passed unchanged to the AppShelfServiceImpl
     * constructor.
     */
    private class AppShelfParams {
        private Map<String, Object> config;
    }

    /**
     * The key and purchase-tracking flag read from the appsFlyer section; the flag is true when
     * the section does not set it.
     */
    private class AppsFlyerParams {
        public boolean enablePurchaseTracking;
        String key;
    }

    private class BannersParams {
        Map<String, Object> config;
    }

    private class ChartboostParams {
        Map<String, Object> config;
    }

    /**
     * config is the configurationFetcher section; extConfig is the separate externalConfiguration
     * section, or null when that section is absent. A non-null instance of this class is what
     * satisfies the other setups' dependency checks.
     */
    private class ConfigurationFetcherParams {
        Map<String, Object> config;
        Map<String, Object> extConfig;
    }

    private class DynamicAppExpansionParams {
        Map<String, Object> config;
    }

    /**
     * Typed view of the global map built by createServiceManager, read once in the constructor;
     * setLanguage is the only later writer.
     */
    protected class GlobalParams {
        private boolean debugMode;
        private Activity activity;
        private String store;
        private String language;
        private String orientation;
        private long sessionTime;
        private long restartTime;
        /**
         * Upper bound applied to the runtime config and game level data timeouts.
         */
        public long psdkReadyTimeout;
        private String sdkVersion;
        private String gameEngine;
        public PublishingSDKAppInfo appInfo;

        public GlobalParams(Activity activity, Map<String, Object> params) {
            this.activity = activity;

            // The helper reads the same keys createServiceManager wrote; the three long fields
            // fall back to the AppLifeCycleMgr defaults again if a key is missing.
            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(params, null, null);
            this.store = configurationFetcherHelper.getString("store");
            this.language = configurationFetcherHelper.getString("language");
            this.orientation = configurationFetcherHelper.getString("orientation");
            this.sessionTime = configurationFetcherHelper.getLong("sessionTime", AppLifeCycleMgr.DEFAULT_SESSION_TIME);
            this.restartTime = configurationFetcherHelper.getLong("restartTime", AppLifeCycleMgr.DEFAULT_RESTART_TIME);
            this.psdkReadyTimeout = configurationFetcherHelper.getLong("psdkReadyTimeout", AppLifeCycleMgr.DEFAULT_PSDK_READY_TIMEOUT);
            this.sdkVersion = configurationFetcherHelper.getString("sdkVersion");
            this.gameEngine = configurationFetcherHelper.getString("gameEngine");
            // Built from the activity; this is the app info object most service constructors
            // receive.
            this.appInfo = new PublishingSDKAppInfo(activity);
        }
    }

    /**
     * Adds localBaseDir to the inherited domain and timeout, so the same object can be passed
     * straight to createRuntimeConfig.
     */
    private class GameLevelDataParams extends RuntimeConfigParams {
        private String localBaseDir;

        private GameLevelDataParams() {
        }
    }

    private class InterstitialParams {
        Map<String, Object> config;
    }

    /**
     * The whole locationMgr section as a map, passed to the LocationMgrImpl constructor.
     */
    private class LocationMgrParams {
        Map<String, Object> config;
    }

    /**
     * The promotionPage section map, with store and orientation added during setup.
     */
    private class PromotionPageParams {
        private Map<String, Object> config;
    }

    private class ReferralsParams {
        String trackingId;
    }

    /**
     * The whole rewardedAds section plus the store and appVersion entries.
     */
    private class RewardedAdsParams {
        private Map<String, Object> keys;
    }

    /**
     * domain is the HttpConnector target and timeout is already capped at psdkReadyTimeout.
     */
    private class RuntimeConfigParams {
        protected String domain;
        protected long timeout;
    }

    /**
     * The leaderboardsIds and achievementsIds sub-maps of the socialGame section, passed to the
     * constructor leaderboards first.
     */
    private class SocialGameParams {
        private Map<String, Object> mAchievement;
        private Map<String, Object> mLeaderboard;
    }

    /**
     * Ordered pairs of image path and display time in milliseconds; once set, the list is never
     * empty because of the Default.png fallback.
     */
    private class SplashParams {
        List<Pair<String, Long>> splashScreens;
    }
}
