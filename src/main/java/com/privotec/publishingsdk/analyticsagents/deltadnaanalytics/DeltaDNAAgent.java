/*
 * Sends game events and engagement requests to DeltaDNA over HTTP. The constructor loads or
 * creates the per-install user id and starts a session id. It then applies the configuration
 * through onConfigurationFetched, which later calls may repeat to swap the key and URLs. logEvent
 * and requestEngagement build a JSON body with the current user and session ids and pass it to
 * post. post queues the request on the shared sender thread and returns at once, so the HTTP
 * outcome is only logged. The remaining interface methods return fixed values or do nothing.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeltaDNA agent: each event is POSTed as JSON to {collectUrl}/{key} and each engagement request
 * to {engageUrl}/{key}, in order, on one background thread. The customer user id is made once per
 * install and kept in SharedPreferences; the session id is renewed on each new session.
 */
public class DeltaDNAAgent implements AnalyticsAgents {
    /**
     * Also used as the sender thread's name, so its log lines and thread share one tag.
     */
    public static final String TAG = DeltaDNAAgent.class.getSimpleName();

    public static final String DDNA_KEY = "key";
    public static final String DDNA_ENGAGE_URL = "engageUrl";
    public static final String DDNA_COLLECT_URL = "collectUrl";
    public static final String DDNA_PREFS = "psdkDeltaDNA";
    public static final String DDNA_PREFS_USER_ID = "userID";
    /**
     * Events are stamped in UTC with millisecond precision in this pattern.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    // One sender for every agent instance, so a re-created agent leaves no idle thread behind.
    private static final ExecutorService mSender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        // A daemon thread does not keep the process alive, so posts still queued when it exits are
        // not sent.
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile because onConfigurationFetched may replace these on a different thread than the one
     * logging events. A null key or URL turns the matching calls into no-ops that return false.
     */
    private volatile String mKey;
    private volatile String mEngageUrl;
    private volatile String mCollectUrl;
    private final String mUserId;
    private volatile String mSessionId;
    /**
     * Starts as two false flags. setAnalyticsServices stores the caller's array itself, and the
     * getter returns that same array.
     */
    private boolean[] mAnalyticsServices;

    // AnalyticsDelegate has no members, so there is nothing to tell the game through it.
    public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configurationParams, AnalyticsDelegate delegate) {
        SharedPreferences prefs = appInfo.getActivity().getSharedPreferences(DDNA_PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString(DDNA_PREFS_USER_ID, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before any event uses it, and
            // later launches read the same id back.
            prefs.edit().putString(DDNA_PREFS_USER_ID, userId).commit();
        }
        mUserId = userId;
        mSessionId = UUID.randomUUID().toString();
        mAnalyticsServices = new boolean[2];
        // Uses the same path as a later config update, so the agent can send as soon as it is
        // built.
        onConfigurationFetched(configurationParams);
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> config) {
        ConfigurationFetcherHelper cfh = new ConfigurationFetcherHelper(config, null, null);
        mKey = cfh.getString(DDNA_KEY);
        mEngageUrl = cfh.getString(DDNA_ENGAGE_URL);
        mCollectUrl = cfh.getString(DDNA_COLLECT_URL);
    }

    /** DeltaDNA events carry no duration, so a timed event is sent at once like any other. */
    @Override
    public boolean logEvent(String event, JSONObject params, boolean timed) {
        if (mKey == null || mCollectUrl == null) {
            // Nothing is queued, and the caller learns the event was dropped.
            return false;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("eventName", event);
            body.put("userID", mUserId);
            body.put("sessionID", mSessionId);
            body.put("eventTimestamp", timestamp());
            // An empty object keeps eventParams present when the caller passes null.
            body.put("eventParams", params != null ? params : new JSONObject());
            post(mCollectUrl, body);
            // True means queued, not delivered; the HTTP result only reaches the log.
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build event " + event + ". Exception - " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean endTimedEvent(String event, JSONObject params) {
        // Always false: logEvent already sent any timed event, so there is nothing to close.
        return false;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject params) {
        if (mKey == null || mEngageUrl == null) {
            return false;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("decisionPoint", decisionPoint);
            body.put("userID", mUserId);
            body.put("sessionID", mSessionId);
            body.put("parameters", params != null ? params : new JSONObject());
            post(mEngageUrl, body);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build engagement " + decisionPoint + ". Exception - " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getCustomerUserId() {
        return mUserId;
    }

    @Override
    public void startNewSession() {
        // Only bodies built after this call carry the new id. Requests already queued keep the old
        // one, since each body is serialised before queuing.
        mSessionId = UUID.randomUUID().toString();
    }

    private void post(String baseUrl, JSONObject body) {
        // The key is read now, not when the task runs. With collect URL C and key K, the request
        // goes to C/K.
        final String url = baseUrl + "/" + mKey;
        final String text = body.toString();
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh connector per request with no domain, so the URL is used exactly as
                // given. postData returns -1 when no response arrives.
                int code = new HttpConnector(null).postData(url, text);
                Log.d(TAG, "POST " + url + " -> " + code + ": " + text);
            }
        });
    }

    private static String timestamp() {
        // A new formatter per call, since SimpleDateFormat is not safe to share across threads.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public void setAnalyticsServices(boolean[] services) {
        mAnalyticsServices = services;
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    /**
     * The lifecycle hooks and syncSendRecords do nothing, as every request is queued immediately
     * and nothing is buffered here.
     */
    @Override
    public void onPaused() {
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void syncSendRecords() {
    }
}
