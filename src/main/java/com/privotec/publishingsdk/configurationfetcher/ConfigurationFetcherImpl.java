/*
 * Fetches a flat, string-keyed remote configuration when a session starts or the app restarts,
 * keeps the last good copy on disk, and tells registered listeners once a result is ready. The
 * constructor registers for lifecycle callbacks and connectivity broadcasts and loads the cached
 * map. onResume builds a query URL, downloads and parses the JSON, swaps the new map in, and
 * schedules a delayed write back to the cache file. A fallback timer makes sure
 * notifyOnConfigurationFetched runs even without a server answer, and mNotifyDelegates, checked
 * under the object lock, lets only the first caller notify. When offline, the resume state waits
 * in mPendingUpdate until the connectivity receiver replays it.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.PublishingSDKAppLogger;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onResume can run on the lifecycle caller's thread or on a thread started by the connectivity
 * receiver, so the fields below are read and written from more than one thread.
 */
public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements Language, ConfigurationFetcher  {

    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();
    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    private static final String CONFIG_GLOBAL = "global";
    private static final String CONFIG_KEY_CONFIG_PATH = "configPath";
    private static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    private static final String CONFIG_KEY_BUCKET = "bucket";
    private static final String CONFIG_LOG_LEVEL = "logLevel";
    private String mSdkVersion;
    PublishingSDKAppInfo mAppInfo;
    /**
     * Caller-supplied settings. When null, bucket, configPath and serverDomain are all treated as
     * absent.
     */
    private final Map<String, String> mConfigurationFetcherConfig;
    /**
     * A comma-joined list built by addConfigurationType and sent as the type query parameter. For
     * example, adding "a" and then "b" gives "a,b".
     */
    private String mConfigurationType;
    private String mLanguage;
    private String mStore;
    private String mOrientation;
    private String mGameEngine;
    private List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
    private PublishingSDKFileUtils mFileUtils;
    /**
     * Maps each top-level JSON key to its value as text. Stays null until a cache file or a
     * download parses successfully.
     */
    private HashMap<String, String> mConfiguration;
    /**
     * Memoizes the nested maps that getDictionary parses out of mConfiguration values, keyed the
     * same way. It also serves as the lock for swapping mConfiguration.
     */
    private Map<String, Map<String, Object>> mDictionaries;
    /**
     * Last known network availability, set in the constructor and updated by the receiver.
     * onResume uses it to choose between fetching and deferring, and to pick the timer delay.
     */
    private boolean mConnectivity;
    /**
     * True between onPaused and onResume. The receiver does not replay a pending update while it
     * is set.
     */
    private boolean mInBG = false;
    /**
     * The resume state deferred for lack of network. A fetch attempt clears it.
     */
    private AppLifeCycleResumeState mPendingUpdate;
    /**
     * Set by onResume and cleared by the first notifyOnConfigurationFetched call, so listeners
     * hear only once per fetch.
     */
    private boolean mNotifyDelegates;
    /**
     * Fallback timer for the current fetch. It is cancelled and nulled under the object lock.
     */
    private Timer mTimer;
    private ConfigurationDelegate mDelegate;
    private BroadcastReceiver mConnectivityReceiver;

    public static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";

    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr appLifeCycleMgr, String language, String store, Map<String, String> config, String sdkVersion, String gameEngine, String orientation, ConfigurationDelegate delegate) {
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        // onResume reads this to decide whether to download, so it must be known before the first
        // resume.
        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());

        mConfigurationType = "";
        mConfigurationFetcherConfig = config;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<ConfigurationFetcherDelegate>();
        mDictionaries = new HashMap<String, Map<String, Object>>();

        appLifeCycleMgr.register(this);

        initConnectivityManager();
        // The cached map from an earlier run, or null. getString and getDictionary serve it until
        // a download succeeds.
        mConfiguration = loadPreviousConfiguration();

        mDelegate = delegate;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, so callers test for
     * null.
     */
    private JSONObject createJsonObject(String configJson)
    {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(configJson);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
        }

        return jsonObj;
    }

    /**
     * Serializes the flat map to a JSON object of strings for the cache file. A failing entry is
     * logged and skipped, and the rest are still written.
     */
    private String dictionaryToJson(Map<String, String> dic)
    {
        JSONObject jsonObj = new JSONObject();
        for (Map.Entry<String, String> currEntry : dic.entrySet()) {
            try {
                jsonObj.put(currEntry.getKey(), currEntry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
            }

        }

        return jsonObj.toString();
    }

    /**
     * Checks availability first, so an unavailable network reports "none" before the wifi and
     * mobile checks run. A connection that is neither wifi nor mobile reports "unknown".
     */
    private String getConnectionType()
    {
        String type = "none";
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
            type = "none";
        } else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
            type = "wifi";
        } else if (Utils.isConnectedMobile(mAppInfo.getActivity())){
            type = "mobile";
        } else {
            type = "unknown";
        }

        return type;
    }

    private void initConnectivityManager()
    {
        // Retry a pending configuration update once the network comes back
        mConnectivityReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                    mConnectivity = true;

                    if (mPendingUpdate != null && !mInBG)
                    {
                        // The state is copied and cleared before the thread starts, so a second
                        // broadcast cannot start another replay. onResume runs on its own thread
                        // because loadServerConfiguration blocks on the download.
                        final AppLifeCycleResumeState pendingUpdate = mPendingUpdate;
                        mPendingUpdate = null;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                onResume(pendingUpdate);
                            }
                        }).start();
                    }
                } else {
                    mConnectivity = false;
                }
            }
        };

        // The receiver is registered on the activity and unregistered in onDestroy.
        mAppInfo.getActivity().registerReceiver(mConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Copies each top-level key into newConfiguration. Android's org.json getString turns
     * non-string values into text, so nested objects are stored as JSON text for getDictionary to
     * parse later. Returns false on unparsable text or when a value cannot be read; entries
     * already copied stay in the map, and callers discard the map on false.
     */
    private boolean jsonToDictionary(String jsonStr, Map<String, String> newConfiguration) {
        boolean res = false;
        JSONObject jsonObj = createJsonObject(jsonStr);
        if (null != jsonObj) {
            Iterator<String> iter = jsonObj.keys();
            try {

                while (null != iter && iter.hasNext()) {
                    String key = iter.next();
                    try {
                        newConfiguration.put(key, jsonObj.getString(key));
                    } catch (JSONException e) {
                        Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                        return res;
                    }
                }
                res = true;
            } catch (NoSuchElementException e) {

            }
        }

        return res;

    }

    /**
     * Reads configuration.json from the ttpsdk folder under the cache directory. Returns null when
     * the file is missing, empty or unparsable, and never returns a partial map.
     */
    private HashMap<String, String> loadPreviousConfiguration() {
        HashMap<String, String> newConfiguration = null;
        final String CONFIG_DIR = mAppInfo.getCacheDir() + "/ttpsdk";
        String path = CONFIG_DIR + "/" + CONFIGURATION_FILE_NAME;
        if (!mFileUtils.isFileExist(path)) {
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + path);
        } else {
            String configStr = mFileUtils.getStringFromFile(path);
            if (null == configStr || configStr.isEmpty()) {
                Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + path);
            } else {
                newConfiguration = new HashMap<String, String>();
                boolean res = jsonToDictionary(configStr, newConfiguration);
                if (!res) {
                    Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + path);
                    newConfiguration = null;
                }
            }
        }

        return newConfiguration;
    }

    /**
     * Builds the query from store, app id, language, type, SDK versions, device and connection
     * details, downloads it synchronously and parses it into newConfiguration. Returns false when
     * the download yields null or the body fails to parse. On success it also queues the map for
     * saving to the cache.
     */
    private boolean loadServerConfiguration(HashMap<String, String> newConfiguration) {
        boolean res = false;
        String url = null;
        String domain = null;

        String bundleId = mAppInfo.getAppId();
        String bucket = null;
        String configPath = null;
        String serverDomain = null;

        if (null != mConfigurationFetcherConfig)
        {
            bucket = mConfigurationFetcherConfig.get(CONFIG_KEY_BUCKET);
            configPath = mConfigurationFetcherConfig.get(CONFIG_KEY_CONFIG_PATH);
            serverDomain = mConfigurationFetcherConfig.get(CONFIG_KEY_SERVER_DOMAIN);
        }

        // A caller-supplied domain overrides the default only when it is non-empty.
        if (null == serverDomain || true == serverDomain.isEmpty()) {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }

        String connectionType = getConnectionType();
        HttpConnector connector = new HttpConnector(null);

        // The https scheme is prefixed here, so serverDomain is given as a host without a scheme.
        domain = new StringBuilder().append("https://").append(serverDomain).toString();
        StringBuilder strBuild = new StringBuilder();
        strBuild.append(domain).append("/remote-config/v3/").
                append(mStore).
                append("/").append(bundleId).append("?").
                append("language=").append(mLanguage).append("&").
                append("type=").append(mConfigurationType).append("&").
                append("psdkVersion=").append(ServiceManager.PSDK_VERSION_VALUE).append("&").
                append("sdkVersion=").append(mSdkVersion).append("&").
                append("manufacturer=").append(Build.MANUFACTURER).append("&").
                append("deviceModel=").append(android.os.Build.MODEL).append("&").
                append("os=Android").append("&").
                append("osVersion=").append(Build.VERSION.RELEASE).append("&").
                append("orientation=").append(mOrientation).append("&").
                append("connectionType=").append(connectionType);

        // Each optional parameter is appended only when non-null and non-empty, so an empty string
        // adds nothing to the query.
        if (null != configPath && false == configPath.isEmpty()) {
            strBuild.append("&").append("configPath=").append(configPath);
        }

        if (null != bucket && false == bucket.isEmpty()) {
            strBuild.append("&").append("bucket=").append(bucket);
        }

        if (null != mGameEngine && false == mGameEngine.isEmpty()) {
            strBuild.append("&").append("gameEngine=").append(mGameEngine);
        }

        // Only spaces are encoded. For example, a device model "A B" becomes "A%20B".
        replaceAll(strBuild, " ", "%20");

        url = strBuild.toString();

        String configString = connector.startDownload(url);
        if (null == configString) {
            Log.e(TAG, "BannersConfiguration loadServerConfiguration failed to download configuration from server, url: %s" + url);
        } else {
            res = jsonToDictionary(configString, newConfiguration);
            if (res == true) {
                // The map is saved only after a full parse, so the cache never holds a partial
                // download.
                saveConfiguration(newConfiguration);
            }
        }

        return res;
    }

    /**
     * Listeners get true when the download succeeded or any configuration, even the cached one, is
     * loaded; they get false only when nothing is available. Called from the fallback timer thread
     * and from the fetching thread, only the first call notifies. That call also cancels the timer
     * so it cannot fire afterwards.
     */
    private void notifyOnConfigurationFetched(boolean remoteLoad) {

        synchronized (this) {
            if (mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    delegate.onConfigurationFetched(remoteLoad || mConfiguration != null);
                }

                if (mDelegate != null) {
                    mDelegate.onConfigurationLoaded();
                }

                if (null != mTimer) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    /**
     * Replaces every occurrence in place, resuming the search after the inserted text so a
     * replacement is never rescanned. For example, " " to "%20" on "a b c" matches at index 1 and
     * then at 5, giving "a%20b%20c".
     */
    public static void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    /**
     * Writes the map to the cache file on a new Timer thread 5000 ms later, deleting the old file
     * first. The map passed in is the same object that onResume installs as mConfiguration.
     */
    private void saveConfiguration(final HashMap<String, String> newConfiguration)
    {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                final String CONFIG_DIR = mAppInfo.getCacheDir() + "/ttpsdk";
                mFileUtils.makeDir(CONFIG_DIR);

                final String configPath = CONFIG_DIR + "/" + CONFIGURATION_FILE_NAME;
                mFileUtils.removeFile(configPath);
                if (false == mFileUtils.saveStringToFile(configPath, dictionaryToJson(newConfiguration))) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
            }
        };

        new Timer().schedule(timerTask, 5000);
    }

    /**
     * Buckets the download duration in whole seconds into a label. For example, delta 0 gives "1",
     * 7 gives "5-10" and 20 gives "15+". Start and finish are truncated to seconds, so delta
     * counts the second boundaries crossed.
     */
    private void sendAnalytics(long delta)
    {
        String time;
        if (1 > delta) {
            time = "1";
        } else if (2 > delta) {
            time = "2";
        } else if (3 > delta) {
            time = "3";
        } else if (4 > delta) {
            time = "4";
        } else if (5 > delta) {
            time = "5";
        } else if (10 > delta) {
            time = "5-10";
        } else if (15 > delta) {
            time = "10-15";
        } else {
            time = "15+";
        }

        String connectionType = getConnectionType();
        try {
            JSONObject context = new JSONObject();
            context.put("Time", time);
            context.put("Connection", connectionType);
            context.put("OS", Build.VERSION.RELEASE);
            context.put("Device model", android.os.Build.MODEL);

            ServiceManager.instance().getAnalytics().logEvent(3, "ConfigurationFetcher time to report", context, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads logLevel from the "global" dictionary and applies it only when it is an Integer. A
     * missing value, a non-integer value or -1 sets the level to PublishingSDKAppLogger.None.
     */
    private void updateLogLevel()
    {
        int dataRead = -1;
        Map<String, Object> config = getDictionary(CONFIG_GLOBAL);
        if (null != config) {
            Object loglevel = config.get(CONFIG_LOG_LEVEL);
            if (null != loglevel) {
                if (loglevel instanceof Integer) {
                    dataRead = ((Integer) loglevel).intValue();
                }
            }
        }

        if (-1 != dataRead ) {
            ServiceManager.instance().setLogLevel(dataRead);
        } else {
            ServiceManager.instance().setLogLevel(PublishingSDKAppLogger.None);
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate) {
        // No duplicate check is made, so the same delegate added twice is notified twice.
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void addConfigurationType(String configurationType) {
        // The type is read when the URL is built, so it must be added before the onResume whose
        // fetch should include it.
        if (mConfigurationType.isEmpty()) {
            mConfigurationType = configurationType;
        } else {
            mConfigurationType = mConfigurationType + "," + configurationType;
        }
    }

    /**
     * Parses the text stored under key as a JSON object into a map and memoizes it, so later calls
     * return the same map. Returns null when no configuration is loaded, the key is absent or the
     * text is not a JSON object. Values keep their org.json types.
     */
    @Override
    public Map<String, Object> getDictionary(String key) {
        Map<String, Object> dic = null;
        synchronized (mDictionaries) {
            if (mConfiguration != null) {
                dic = mDictionaries.get(key);
                if (null != dic)
                    return dic;

                String strDic = mConfiguration.get(key);
                if (null == strDic)
                    return null;

                try {
                    JSONObject jsonDic = new JSONObject(strDic);
                    if (null != jsonDic) {
                        dic = new HashMap<String, Object>();
                        Iterator<String> iter = jsonDic.keys();
                        while (iter.hasNext()) {
                            String keyStr = iter.next();
                            dic.put(keyStr, jsonDic.get(keyStr));
                        }
                        mDictionaries.put(key, dic);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
                    dic = null;
                }
            }
        }

        return dic;
    }

    @Override
    public String getString(String key) {

        // Returns the raw text, which for a nested object is its JSON. Returns null when no
        // configuration is loaded or the key is absent.
        if (mConfiguration != null)
        {
            return mConfiguration.get(key);
        }

        return null;
    }

    @Override
    public void onPaused() {
        mInBG = true;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in initConnectivityManager. After this, network changes no
        // longer replay deferred updates.
        mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        mInBG = false;
        // Proceeds only for a new session or an app restart, or for ALCRS_RESUME when the deferred
        // state is one of those two. For example, ALCRS_RESUME with a pending ALCRS_NEW_SESSION
        // proceeds, while ALCRS_RESUME with nothing pending returns after clearing mInBG.
        if (resumeState != AppLifeCycleResumeState.ALCRS_NEW_SESSION &&
                resumeState != AppLifeCycleResumeState.ALCRS_RESTART_APP && (resumeState != AppLifeCycleResumeState.ALCRS_RESUME ||
                mPendingUpdate == null ||
                (mPendingUpdate != AppLifeCycleResumeState.ALCRS_NEW_SESSION && mPendingUpdate != AppLifeCycleResumeState.ALCRS_RESTART_APP))) {
            return;
        }

        synchronized (this) {
            // A timer left from an earlier fetch would otherwise notify this one early.
            if (null != mTimer) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        // Set once the old timer is gone, so either the new fallback timer or the fetch below can
        // notify.
        mNotifyDelegates = true;
        final HashMap<String, String> newConfiguration = new HashMap<String, String>();

        String connectionType = getConnectionType();
        try {
            JSONObject context = new JSONObject();
            context.put("Online Connection Status", connectionType);
            // Weekday name and hour in the US locale, for example "Monday : 14".
            context.put("Local Time", (new SimpleDateFormat("EEEE : HH", Locale.US)).format(new Date()));
            ServiceManager.instance().getAnalytics().logEvent(3, "PSDK On Session Start", context, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Notify delegates anyway if the server does not answer in time
        mTimer = new Timer();
        // The delay is 4000 ms online and 100 ms offline, so offline sessions notify almost at
        // once with whatever cached map exists.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                notifyOnConfigurationFetched(false);
            }
        }, mConnectivity ? 4000 : 100);

        if (mConnectivity) {
            // Cleared before the download, so a connectivity broadcast during it does not replay
            // this state.
            mPendingUpdate = null;
            long start = (new Date()).getTime()/1000;
            boolean configDownload = loadServerConfiguration(newConfiguration);
            long finish = (new Date()).getTime()/1000;
            long delta = finish - start;
            sendAnalytics(delta);
            if (configDownload) {
                // The configuration is replaced only on a successful parse; a failed download
                // keeps the previous map, which may still come from the cache file. Sub-dictionaries
                // parsed from the old map are cleared under the same lock getDictionary takes, so
                // none of them is cached again for the new map.
                synchronized (mDictionaries) {
                    mDictionaries.clear();
                    mConfiguration = newConfiguration;
                }
                // This path notifies only on success. After a failed download the timer notifies
                // instead, reporting whether a cached map exists.
                notifyOnConfigurationFetched(configDownload);
                // Runs after the swap, so it reads the new global dictionary.
                updateLogLevel();
            }
        } else {
            if (mPendingUpdate == null) {
                // Keeps the first deferred state, so a later resume while still offline does not
                // overwrite it.
                mPendingUpdate = resumeState;
            }
        }
    }

    @Override
    public void setLanguage(String language) {
        // Only affects the next URL built; the current configuration is not fetched again.
        mLanguage = language;
    }
}
