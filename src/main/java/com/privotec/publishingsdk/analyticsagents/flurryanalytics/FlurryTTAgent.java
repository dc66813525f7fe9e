/*
 * Wraps the Flurry SDK as an analytics agent that is switched on only when the configuration holds
 * a non-empty API key. The constructor and onConfigurationFetched read that key; startSession then
 * posts a task to the UI thread that sets crash capture, initialises Flurry and opens a session.
 * The mInitialized and mEnabled flags gate every forwarding call, so calls made before that task
 * runs are dropped. logEvent and endTimedEvent turn JSON params into a string map on the UI thread
 * before handing them to Flurry.
 */
package com.privotec.publishingsdk.analyticsagents.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryTTAgent implements AnalyticsAgents {
    public static final String TAG = FlurryTTAgent.class.getSimpleName();
    /**
     * The maximum number of params that Flurry allows on events
     */
    public static final int MAX_PARAMS = 10; // The maximum number of params that Flurry allows per events
    /**
     * The maximum number of characters on event params that Flurry allows
     */
    public static final int MAX_STRING_LENGTH = 256; // Maximum number of characters on event params that flurry allows
    /**
     * Anchored regex for one or more letters, digits, hyphens, underscores, dots or spaces; an
     * empty string fails because of the plus.
     */
    public static final String VALID_CHARACTERS = "^[a-zA-Z0-9-_\\. ]+$"; // The allowed characters on event params key and value

    public static final String ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS = "enableFlurryCrashReports"; // this key is used for getting the enableFlurryCrashReports value form configuration fetcher
    /**
     * Config map key whose string value is used as the Flurry API key.
     */
    public static final String ANALYTICS_FLURRY_KEY = "key";

    private String mKey;

    private PublishingSDKAppInfo mAppInfo;
    /**
     * Set true only inside the startSession task, after the key has proved non-empty.
     */
    private Boolean mInitialized = false;
    /**
     * Tracks whether the latest configuration had a non-empty key; startSession also sets it true.
     */
    private Boolean mEnabled = false;
    /**
     * Replaced on each configuration fetch, so the crash-report flag read by startSession comes
     * from whichever data is current when its task runs.
     */
    protected ConfigurationFetcherHelper mConfigurationFetcher;
    /**
     * Two flags, only stored and returned by this class.
     */
    private boolean []mAnalyticsServices;

    public FlurryTTAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configurationParams){
        mConfigurationFetcher = new ConfigurationFetcherHelper(configurationParams, null, null);
        mKey = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);
        mAppInfo = appInfo;
        mAnalyticsServices = new boolean[2];
        // The session starts later on the UI thread, so both flags are still false when the
        // constructor returns.
        startSession();
    }

    //region AnalyticsAgents

    @Override
    public void onStart() {
        // Does nothing until startSession's task has run with a non-empty key.
        if (mInitialized && mEnabled) {
            FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
        }
    }

    @Override
    public void onStop() {
        if (mInitialized && mEnabled) {
            FlurryAgent.onEndSession(mAppInfo.getActivity());
        }
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {

    }

    @Override
    public void onConfigurationFetched(Map<String, Object> cfgData) {
        mConfigurationFetcher = new ConfigurationFetcherHelper(cfgData, null, null);
        String key = mConfigurationFetcher.getString(ANALYTICS_FLURRY_KEY);

        // An empty or missing key turns the agent off but leaves mKey and Flurry's state as they
        // were.
        if (key != null && !key.isEmpty()) {
            mEnabled = true;
        } else {
            mEnabled = false;
        }

        // Case-insensitive compare: mKey "abc" with new "ABC" keeps the session, while "def"
        // replaces mKey and starts again. A later fetch that brings back the old key only
        // re-enables, with no new init.
        if (key != null && !key.isEmpty() && !key.equalsIgnoreCase(mKey)) {
            mKey = key;
            startSession();
        }
    }

    @Override
    public boolean logEvent(final String eventName, final JSONObject params, final boolean timed) {
        // True means only that the work was posted to the UI thread, not that Flurry received the
        // event.
        boolean ret = false;
        if (mInitialized && mEnabled) {
            ret = true;
            // params is read when the task runs, not at the time of this call.
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> paramsMap = null;
                    if (params != null) {
                        paramsMap = new HashMap<String, String>();
                        Iterator<String> keys = params.keys();
                        while (keys.hasNext()) {
                            try {
                                String key = keys.next();
                                Object val = params.get(key);
                                String strVal;
                                // Non-string values use toString, so Integer 5 is sent as "5".
                                if (val instanceof String) {
                                    strVal = (String)val;
                                } else {
                                    strVal = val.toString();
                                }

                                paramsMap.put(key, strVal);
                            }
                            catch (JSONException ex) {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". event will not be sent");
                                // Leaves the whole task, so one unreadable entry drops the event
                                // after logEvent has already returned true.
                                return;
                            }
                        }
                        // Only logs warnings; the map is sent to Flurry unchanged.
                        validateParams(paramsMap);
                        FlurryAgent.logEvent(eventName, paramsMap, timed);
                    } else {
                        FlurryAgent.logEvent(eventName, timed);
                    }
                    // The message ends with ", " here, which logParams trims after adding any
                    // entries.
                    StringBuilder message = new StringBuilder("PSDKAnalyticsImpl logEvent: ");
                    message.append(eventName).append(", ");
                    logParams(message, paramsMap);

                    Log.d(TAG, message.toString() + ", timed: " + (timed ? "YES" : "NO"));
                }
            });
        }

        return ret;
    }

    /**
     * Always refuses and returns false.
     */
    public boolean logComplexEvent(final String eventName, final JSONObject params) {
        Log.w(TAG, "Complex event is only sent through DeltaDNA");
        return false;
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public boolean endTimedEvent(final String eventName, final JSONObject params) {
        boolean ret = false;
        // Same gate and conversion as logEvent, but without validateParams; Flurry gets a null map
        // when params is null.
        if (mInitialized && mEnabled) {
            ret = true;
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> paramsMap = null;
                    if (params != null) {
                        paramsMap = new HashMap<String, String>();
                        Iterator<String> keys = params.keys();
                        while (keys.hasNext()) {
                            try {
                                String key = keys.next();
                                Object val = params.get(key);
                                String strVal;
                                if (val instanceof String) {
                                    strVal = (String)val;
                                } else {
                                    strVal = val.toString();
                                }
                                paramsMap.put(key, strVal);
                            }
                            catch (JSONException ex) {
                                Log.e(TAG, "failed to parse params for event - " + eventName + ". endLogEvent will not be sent");
                                return;
                            }
                        }
                    }
                    FlurryAgent.endTimedEvent(eventName, paramsMap);
                    StringBuilder message = new StringBuilder("PSDKAnalyticsImpl endTimedEvent: ");
                    message.append(eventName).append(", ");
                    logParams(message, paramsMap);

                    Log.d(TAG, message.toString());
                }
            });
        }

        return ret;
    }

    /**
     * Asks Flurry directly, without the mInitialized or mEnabled gate.
     */
    @Override
    public boolean isFlurrySessionActive() {
        return FlurryAgent.isSessionActive();
    }

    @Override
    public void startNewSession() {

    }

    @Override
    public void syncSendRecords() {

    }

    @Override
    public String getFlurryAPIKey(){
        return mKey;
    }

    @Override
    public String getCustomerUserId() {
        return null;
    }

    //endregion

    //region private implementation

    private void logParams(StringBuilder message, Map<String, String> params)
    {
        // Adds each "key: value, " pair and then cuts the last two characters. For example "E, a:
        // 1, " becomes "E, a: 1", and with no entries the ", " after the event name is cut
        // instead. Callers always append ", " first, so the length is at least two.
        try {
            if (params !=null) {
                for (Map.Entry<String, String > entry : params.entrySet()) {
                    // Entries with a null key or value are left out of the log line.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        message.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
                    }
                }
            }
            message.setLength(message.length()-2);
        }
        catch (ConcurrentModificationException ex) {
            Log.e(TAG, "logParams Exception : " + ex.getLocalizedMessage());
        }

    }

    private void startSession() {

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The key is checked when the task runs, so a later key change is what the task
                // sees.
                if (mKey != null && !mKey.isEmpty()) {
                    mEnabled = true;
                    mInitialized = true;
                    // Crash capture defaults to on when the configuration lacks the flag, and it
                    // is set before init.
                    boolean enableFlurryCrashReports = mConfigurationFetcher.getBool(ANALYTICS_ENABLE_FLURRY_CRASH_REPORTS, true);
                    FlurryAgent.setCaptureUncaughtExceptions(enableFlurryCrashReports);
                    // Init comes first and the session is opened right after it with the same key.
                    FlurryAgent.init(mAppInfo.getActivity(), mKey);
                    FlurryAgent.onStartSession(mAppInfo.getActivity(), mKey);
                }
            }
        });
    }

    /**
     * Only warns about Flurry's limits and never edits or rejects the map.
     */
    public void validateParams(Map<String, String> params) {
        if(params == null)
            return;
        if (MAX_PARAMS < params.size())
            Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
        // This pass stops at the first oversize key or value, so at most one length warning is
        // logged; a 300-character key stops it before its value is checked.
        for (String key : params.keySet()) {
            if (key.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
            String value = params.get(key);
            if (value.length() > MAX_STRING_LENGTH) {
                Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                break;
            }
        }
        // This pass warns for every key and every value that fails VALID_CHARACTERS, e.g. "a/b".
        for (String key : params.keySet()) {
            if (!key.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's key name: " + key + " contain invalid character");
            }
            String value = params.get(key);
            if (!value.matches(VALID_CHARACTERS)) {
                Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
            }
        }
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
        // Always refuses and returns false.
        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");
        return false;
    }

    //endregion
}
