/*
 * Collects analytics events as JSON and writes them to a Kinesis stream through a KinesisRecorder
 * that a Timer uploads every mInterval seconds. logEvent, endTimedEvent and startNewSession build
 * the events and pass them to saveKinesisLog. saveKinesisLog writes a record only when three gates
 * are open: the recorder exists, the user id fetch is done, and onResume has run. Until then it
 * buffers the event in mPersistencyEvents. logPersistencyItems flushes that buffer and is called
 * from onResume and from the background threads that finish the recorder setup and the id fetch.
 * onPaused saves the buffer to SharedPreferences and onResume reloads it, so configure, the
 * lifecycle callbacks and the event methods all share this buffer and the gate flags.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several interface methods in this class return a fixed null or false and send nothing, so this
 * agent only contributes plain, timed and session start events.
 */
public class TTAnalyticsAgent implements AnalyticsAgents {
    public static final String     TAG = TTAnalyticsAgent.class.getSimpleName();

    /**
     * Used both as the SharedPreferences file name and as the key of the string set inside it that
     * holds serialised buffered events.
     */
    public final String TT_EVENTS_BACKUP = "ttEventsBackup";
    public final String ANALYTICS_TT_KEY = "key";
    public final String ANALYTICS_TT_INTERVAL = "interval";
    public final String ANALYTICS_TT_SEND_USER_ID = "sendAndroidAdvertisersId";
    public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    public final String TT_ANALYTICS_USER_ID = "userId";
    public final String TT_ANALYTICS_SESSION_ID = "sessionId";
    public final String TT_ANALYTICS_TYPE = "type";
    public final String TT_ANALYTICS_TIME = "time";
    public final String TT_ANALYTICS_PARAMS = "params";
    public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
    public final String TT_ANALYTICS_STORE = "store";
    public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
    public final String TT_ANALYTICS_OS_VERSION = "osVersion";
    public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
    public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
    public final String TT_ANALYTICS_APP_VERSION = "appVersion";
    public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
    public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
    public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
    public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
    public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
    public final String TT_ANALYTICS_GEO_CODE = "geoCode";
    public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
    public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
    public final String TT_ANALYTICS_EVENT_NAME = "eventName";
    public final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";
    /**
     * Shared by event timestamps and by the expiration parse in configure; the trailing Z gives a
     * numeric offset such as +0100.
     */
    public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
    public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
    public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
    public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";

    /**
     * Positions of the fields in the decoded key after splitting on ';'.
     * ENCODED_DATA_NUM_OF_PARAMS is the exact field count configure accepts.
     */
    protected final int ENCODED_DATA_INDEX_REGION = 0;
    protected final int ENCODED_DATA_INDEX_STREAM = 1;
    protected final int ENCODED_DATA_INDEX_KEY = 2;
    protected final int ENCODED_DATA_INDEX_SECRET = 3;
    protected final int ENCODED_DATA_INDEX_TOKEN = 4;
    protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
    protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;

    protected PublishingSDKAppInfo mAppInfo;

    /**
     * Seconds between timed uploads; configure replaces a missing or zero value with 60.
     */
    protected int mInterval;
    protected boolean mSendUserId;

    protected Regions mRegion;
    protected String mStream;
    protected String mKey;
    protected String mSecret;
    protected String mToken;
    /**
     * Key expiry in epoch milliseconds; configure compares it with the current time and skips
     * setupKinesis when it is not in the future.
     */
    protected long mExpiration;
    /**
     * Raw key string from the last configure call, compared on the next call so an unchanged key
     * is not decoded again.
     */
    protected String mEncodedData;

    protected String mUserId;
    protected String mGeoCode;
    protected AdInfoWrapper mAdInfo;
    protected String mSessionId;
    protected String mStore;
    protected String mGamePlatformVersion;
    protected String mPsdkLanguage;
    /**
     * Session number whose session start event was last built. It starts at -1, so the first
     * startNewSession call proceeds unless the lifecycle manager itself reports -1.
     */
    protected long mSessionStartSentNum;
    /**
     * True once mUserId holds its final value; one of the three gates in saveKinesisLog and
     * logPersistencyItems.
     */
    protected boolean mUserIdFetchDone;
    /**
     * True from onResume until onPaused. It opens the send gate and decides whether new events get
     * the session id and index or JSON nulls.
     */
    protected boolean mOnResumeCalled;

    /**
     * Two flags kept and returned as the same array; setAnalyticsServices replaces the whole
     * array.
     */
    protected boolean[] mAnalyticsServices;

    /**
     * Events waiting for the send gates. onPaused moves them to SharedPreferences and onResume
     * moves them back.
     */
    protected HashSet<JSONObject> mPersistencyEvents;
    protected KinesisRecorder mKinesisRecorder;
    protected Timer mTimer;
    /**
     * Open timed events by name. Starting a timed event whose name is already open replaces the
     * earlier entry and its start time.
     */
    protected Map<String, JSONObject> mTimedEvents;

    /**
     * Leaves every field at its default, so the collections are null and mAdInfo is unset until
     * something assigns them.
     */
    protected TTAnalyticsAgent() {

    }

    /**
     * The store, platform version and language are read only here, not in configure. mAdInfo must
     * exist before configure runs, because configure starts the advertising id fetch that reads
     * it.
     */
    public TTAnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configurationData) {
        mSessionStartSentNum = -1;
        mUserIdFetchDone = false;
        mOnResumeCalled = false;
        mAppInfo = appInfo;

        ConfigurationFetcherHelper cfh = new ConfigurationFetcherHelper(configurationData, null, null);

        mStore = cfh.getString("store");
        mGamePlatformVersion = cfh.getString("gamePlatformVersion");
        mPsdkLanguage = cfh.getString("psdkLang");

        mPersistencyEvents = new HashSet<>();
        mAnalyticsServices = new boolean[2];
        mTimedEvents = new HashMap<>();

        mAdInfo = new AdInfoWrapper(mAppInfo.getActivity());

        configure(cfh.getMap());
    }

    /**
     * Reapplies the configuration on every fetch. It restarts the id fetch and updates the geo
     * code first. It then stops early when the key is missing (the old recorder stays) or
     * unchanged (only the timer restarts). Otherwise it decodes the six key fields, checks the
     * expiry, and builds a new recorder.
     */
    public void configure(Map<String, Object> configurationData) {
        ConfigurationFetcherHelper cfh = new ConfigurationFetcherHelper(configurationData, null, null);

        // On the first call this is 0, and mInterval is never 0 after the next steps. So a new key
        // on the first call always restarts the timer below.
        int prevInterval = mInterval;
        mInterval = cfh.getInt(ANALYTICS_TT_INTERVAL, 60);

        if(mInterval == 0) {
            mInterval = 60;
        }

        mSendUserId = cfh.getBool(ANALYTICS_TT_SEND_USER_ID, true);
        // This sets mUserIdFetchDone to false at once, so every configure call holds new events in
        // the buffer until the fetch finishes.
        updateAdvertisingId();

        mGeoCode = cfh.getString("geoCode");
        if(mGeoCode == null) {
            mGeoCode = TT_ANALYTICS_UNKNOWN_VAL;
        }

        String prevEncodedData = mEncodedData;
        mEncodedData = cfh.getString(ANALYTICS_TT_KEY);

        if(mEncodedData == null) {
            Log.e(TAG, "key returned as null, will not start service.");
            return;
        }

        // The restarted timer fires its first upload immediately. The credentials and the recorder
        // stay as they were.
        if(prevEncodedData != null && prevEncodedData.compareTo(mEncodedData) == 0) {
            resetTimer();
            return;
        }

        if(mInterval != prevInterval) {
            resetTimer();
        }

        // the first character of the key is not part of the encoded payload
        byte[] data = Base64.decode(mEncodedData.getBytes(), 1, mEncodedData.length() - 1, Base64.DEFAULT);

        try {
            String decodedString = new String(data, "UTF-8");
            // For example, "a;b;c;d;e;f" gives six fields. String.split drops trailing empty
            // strings, so a key whose last field is empty yields five and is rejected.
            String[] params = decodedString.split(";");

            if(params.length != ENCODED_DATA_NUM_OF_PARAMS) {
                Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
                return;
            }

            mRegion = getValidRegion(params[ENCODED_DATA_INDEX_REGION]);
            mStream = params[ENCODED_DATA_INDEX_STREAM];
            mKey = params[ENCODED_DATA_INDEX_KEY];
            mSecret = params[ENCODED_DATA_INDEX_SECRET];
            mToken = params[ENCODED_DATA_INDEX_TOKEN];

            String expirationTimeStamp = params[ENCODED_DATA_INDEX_EXPIRATION];
            if(expirationTimeStamp.endsWith("Z")) {
                expirationTimeStamp = expirationTimeStamp.substring(0,expirationTimeStamp.length() - 1).concat("-0800");
            }
            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);

            try {
                mExpiration = sdf.parse(expirationTimeStamp).getTime();
            } catch (ParseException e) {
                Log.e(TAG, "failed to parse recieved time stamp from server. Exception - " + e.getMessage());
                return;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
        }

        // With the initial value 0, a first call that parsed no expiration always returns here.
        long expirationMiliTimeLong = mExpiration;
        long currentMiliTimeLong = Calendar.getInstance().getTimeInMillis();
        if(expirationMiliTimeLong <= currentMiliTimeLong) {
            Log.e(TAG, "key recieved from service has expired. Events will be internally logged but sent only when valid key is recieved and initiated.");
            return;
        }

        // This builds the recorder on a background thread and starts the upload timer if none is
        // running.
        setupKinesis();
    }

    /**
     * Ends an open timed event and sends it as a normal event. Duration is now minus the stored
     * start, in seconds to three decimals: for a start of 10000 and now of 12345 that is "2.345".
     * The total game time and session time are converted from milliseconds to minutes, so 90000 ms
     * gives "1.500". String.format uses the default locale, so the decimal separator follows it.
     * The entry is removed before any JSON access, so a JSONException drops the event.
     */
    @Override
    public boolean endTimedEvent(String eventName, JSONObject initialParams) {
        boolean eventServiceUsed = false;

        if(mTimedEvents.containsKey(eventName)) {
            JSONObject event;
            try {
                event = mTimedEvents.remove(eventName);
                long startTime = event.getLong(TT_ANALYTICS_START_TIME);
                event.remove(TT_ANALYTICS_START_TIME);

                long timeNowMilli = Calendar.getInstance().getTimeInMillis();
                long duration = timeNowMilli - startTime;
                float seconds = (float)duration * 0.001f;
                String durationString = String.format("%.3f", seconds);

                event.put(TT_ANALYTICS_EVENT_DURATION, durationString);

                float minutes = (float)getPsdkTimeManager().getTotalGameTime() / 60000f;
                durationString = String.format("%.3f", minutes);

                event.put(TT_ANALYTICS_TOTAL_GAME_DURATION, durationString);

                minutes = (float)getPsdkTimeManager().getTotalSessionTime() / 60000f;
                durationString = String.format("%.3f", minutes);

                event.put(TT_ANALYTICS_GAME_DURATION, durationString);

                // Keys from initialParams overwrite the timing keys written above when names
                // collide.
                if(initialParams != null) {
                    Iterator<String> iterator = initialParams.keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        event.put(key, initialParams.get(key));
                    }
                }

                logEvent(eventName, event, false);
                eventServiceUsed = true;
            } catch(JSONException e) {
                Log.e(TAG, "internal issue - will not send endLogEvent for event - " + eventName+". Exception -");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "endTimedEvent for event - " + eventName + " could not be executed - will not log event.");
        }

        return eventServiceUsed;
    }

    /**
     * Also used for the per-record uniqueIndex in saveKinesisLog, not only for session ids.
     */
    public String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    protected AppLifeCycleMgr getAppLifeCycleMgr() {
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    /**
     * The checks run in order, so a network that is available but neither wifi nor mobile reports
     * "unknown".
     */
    public String getConnectionType() {
        String connectionType = "unknown";

        if(!Utils.isNetworkAvailable(mAppInfo.getActivity()))
        {
            connectionType = "none";
        } else if(Utils.isConnectedWifi(mAppInfo.getActivity())) {
            connectionType = "wifi";
        } else if(Utils.isConnectedMobile(mAppInfo.getActivity())) {
            connectionType = "mobile";
        }

        return connectionType;
    }

    @Override
    public String getCustomerUserId() {
        return null;
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    protected String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    protected PSDKTimeManager getPsdkTimeManager() {
        return ServiceManager.instance().getPsdkTimeManager();
    }

    protected SharedPreferences getSharedPreferences() {
        return mAppInfo.getActivity().getSharedPreferences(TT_EVENTS_BACKUP, Context.MODE_PRIVATE);
    }

    /**
     * Returns one of three values. With sending disabled it is "anonymous". With sending enabled
     * it is JSONObject.NULL until the fetch is done, and mUserId afterwards. The NULL case is
     * filled in later by the record thread in saveKinesisLog.
     */
    public Object getUserIdVal() {
        Object retVal = JSONObject.NULL;
        if(mSendUserId) {
            if(mUserIdFetchDone) {
                retVal = mUserId;
            }
        } else {
            retVal = TT_ANALYTICS_ANONYMOUS_VAL;
        }

        return retVal;
    }

    /**
     * First tries the region's service name (for example "us-east-1"), then the enum constant name
     * (for example "US_EAST_1"). If both fail it returns US_WEST_1, so this never throws.
     */
    public Regions getValidRegion(String source) {
        Regions retVal = Regions.US_WEST_1;

        try {
            retVal = Regions.fromName(source);
        } catch(Exception e) {
            try {
                retVal = Regions.valueOf(source);
            }  catch(Exception e2) {
                // keep the default region
            }
        }

        return retVal;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }

    /**
     * Always returns false and sends nothing.
     */
    public boolean logComplexEvent(String eventName, JSONObject params) {
        boolean eventServiceUsed = false;

        Log.w(TAG, "Complex event is only sent through DeltaDNA");

        return eventServiceUsed;
    }

    @Override
    public boolean logEvent(String eventName, JSONObject params, boolean timedEvent) {
        boolean eventServiceUsed = false;

        if(timedEvent) {
            try {
                if(params == null) {
                    params = new JSONObject();
                }

                params.put(TT_ANALYTICS_START_TIME, Calendar.getInstance().getTimeInMillis());
                mTimedEvents.put(eventName, params);
                eventServiceUsed = true;
            } catch(JSONException e) {
                Log.e(TAG, "internal issue - will not send timed event named - " + eventName+". Exception -");
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject eventObject = new JSONObject();
                eventObject.put(TT_ANALYTICS_USER_ID, getUserIdVal());

                // Events created while paused get JSON nulls here; onResume later fills them with
                // the resumed session's id and index.
                if(mOnResumeCalled) {
                    eventObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    eventObject.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } else {
                    eventObject.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    eventObject.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }

                // A new formatter is built per call with the device's current time zone, because
                // SimpleDateFormat keeps mutable state.
                SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                sdf.setTimeZone(Calendar.getInstance().getTimeZone());
                String timeStampString = sdf.format(Calendar.getInstance().getTime());

                eventObject.put(TT_ANALYTICS_EVENT_NAME, eventName);
                eventObject.put(TT_ANALYTICS_TIME, timeStampString);
                eventObject.put(TT_ANALYTICS_PARAMS, params);
                eventObject.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
                eventObject.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                eventObject.put(TT_ANALYTICS_STORE, mStore);

                saveKinesisLog(eventObject);

                eventServiceUsed = true;
            } catch (JSONException e) {
                Log.e(TAG, "Failed to create event json for event - " + eventName + ". Will not send this event. Exception - " + e.toString());
            }
        }

        return eventServiceUsed;
    }

    /**
     * Does nothing while any gate is closed, so the buffer is kept. When all are open, each
     * buffered event is passed back to saveKinesisLog, which writes it on its own thread, and the
     * buffer is then cleared.
     */
    public void logPersistencyItems() {
        synchronized(this) {
            if(mKinesisRecorder != null && mUserIdFetchDone && mOnResumeCalled) {
                for (JSONObject event : mPersistencyEvents) {
                    saveKinesisLog(event);
                }
                mPersistencyEvents.clear();
            }
        }
    }

    @Override
    public void onConfigurationFetched(Map<String, Object> configurationData) {
        configure(configurationData);
    }

    @Override
    public synchronized void onPaused() {
        mOnResumeCalled = false;

        SharedPreferences sp = getSharedPreferences();
        SharedPreferences.Editor ed = sp.edit();

        Iterator it = mPersistencyEvents.iterator();
        HashSet<String> events = new HashSet<String>();
        while(it.hasNext()) {
            JSONObject event = (JSONObject)it.next();
            String eventString = event.toString();
            events.add(eventString);
        }

        ed.putStringSet(TT_EVENTS_BACKUP,events);
        ed.apply();
        mPersistencyEvents.clear();

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public synchronized void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        if(mTimer == null) {
            scheduleKinesis();
        }

        SharedPreferences sp = getSharedPreferences();
        HashSet<String> persistencySet = (HashSet<String>)sp.getStringSet(TT_EVENTS_BACKUP, new HashSet<String>());

        Iterator it = persistencySet.iterator();
        while(it.hasNext()) {
            String eventString = (String)it.next();
            JSONObject event = null;

            try {
                event = new JSONObject(eventString);
            } catch(JSONException e) {
                Log.e(TAG, "Something went wrong with event persistency. Some events will not be sent as a result. Please contact dev.");
            }

            if(event != null) {
                mPersistencyEvents.add(event);
            }
        }

        SharedPreferences.Editor ed = sp.edit();
        ed.putStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
        ed.apply();

        if(appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
                appLifeCycleResumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {

            mSessionId = generateSessionId();
        }

        for (JSONObject event : mPersistencyEvents) {
            // isNull is true both for a missing key and for JSONObject.NULL, which is what events
            // logged while paused carry.
            if(event.isNull(TT_ANALYTICS_SESSION_ID)) {
                try {
                    event.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(event.isNull(TT_ANALYTICS_SESSION_INDEX)) {
                try {
                    event.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The flag must be set before the flush, otherwise logPersistencyItems would keep every
        // event buffered.
        mOnResumeCalled = true;
        logPersistencyItems();
    }

    @Override
    public void onStart() {
    }

    @Override
    public synchronized void onStop() {
        Log.v(TAG, "onStop called - will now send all timed event which were not closed off with endTimedEvent function and send them as is.");
        // Any timed event still open is closed with its own stored params as the extra params. Its
        // duration therefore runs up to the stop. The loop walks a copy of the names, because
        // endTimedEvent removes each event it ends.
        for (String key: new HashSet<String>(mTimedEvents.keySet())) {
            endTimedEvent(key, mTimedEvents.get(key));
        }

        mTimedEvents.clear();
        // After the pause, the events ended here only reach the in-memory buffer, which the pause
        // has already stored. They are added to that backup, so onResume sends them even after
        // the process is killed.
        if(!mOnResumeCalled) {
            // The copy is needed because the set returned by getStringSet must not be modified.
            HashSet<String> events = new HashSet<String>(getSharedPreferences().getStringSet(TT_EVENTS_BACKUP, new HashSet<String>()));
            for (JSONObject event : mPersistencyEvents) {
                events.add(event.toString());
            }
            getSharedPreferences().edit().putStringSet(TT_EVENTS_BACKUP, events).apply();
            mPersistencyEvents.clear();
        }
        // This starts a background upload of whatever the recorder holds; it does nothing if no
        // recorder exists.
        submitKinesisRecords();
    }

    @Override
    public boolean requestEngagement(String entityName, JSONObject params) {
        boolean eventServiceUsed = false;

        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");

        return eventServiceUsed;
    }

    /**
     * Because scheduleKinesis uses a zero delay, every reset also uploads immediately, then keeps
     * the current mInterval period.
     */
    public void resetTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        scheduleKinesis();
    }

    /**
     * When all three gates are open, each call starts its own thread. That thread locks this
     * object, so record writes run one at a time and wait for any synchronized lifecycle method.
     * Otherwise the event only goes into the buffer. Exceptions from the write are logged and that
     * record is lost.
     */
    public synchronized void saveKinesisLog(final JSONObject jsonObject) {
        if(mUserIdFetchDone && mKinesisRecorder != null && mOnResumeCalled) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (TTAnalyticsAgent.this) {
                        try {
                            // This fills in events created before the id fetch finished, which
                            // carry JSONObject.NULL from getUserIdVal.
                            if(jsonObject.isNull(TT_ANALYTICS_USER_ID) == true) {
                                jsonObject.put(TT_ANALYTICS_USER_ID, mSendUserId ? mUserId : "anonymous");
                            }

                            // Every write gets a new UUID, including events replayed from the
                            // buffer.
                            jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());

                            Log.v(TAG, "Logging TT Analytics Event to internal storage - " + jsonObject.toString());
                            // getBytes without an argument uses the platform default charset.
                            mKinesisRecorder.saveRecord(jsonObject.toString().getBytes(), mStream);
                        } catch (AmazonServiceException e) {
                            Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                        }
                    }
                }
            });

            t.start();
        } else {
            mPersistencyEvents.add(jsonObject);
        }
    }

    /**
     * Does nothing while a timer exists. Otherwise it runs the first upload at once and then
     * repeats every mInterval * 1000 ms, so 60 gives 60000.
     */
    public void scheduleKinesis() {
        if(mTimer == null) {
            mTimer = new Timer();
            TimerTask submitTimerTask = new TimerTask() {

                @Override
                public void run() {
                    submitKinesisRecords();
                }
            };

            mTimer.schedule(submitTimerTask, 0, mInterval * 1000);
        }
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }

    /**
     * The directory, credentials and recorder are created off the calling thread, then buffered
     * events are flushed. A failed mkdirs is only logged, and the recorder is still attempted. The
     * timer starts immediately on the caller's thread, so early ticks may find no recorder and
     * skip the upload.
     */
    public void setupKinesis() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String directoryPath = mAppInfo.getCacheDir() +  "/ttpsdk/kinesis/";
                File directory = new File(directoryPath);

                if (directory.exists() == false && directory.mkdirs() == false) {
                    Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
                }

                BasicSessionCredentials sessionCredentials = new BasicSessionCredentials(mKey, mSecret, mToken);
                TTAWSCredentialsProvider ttaAwsCredentials = new TTAWSCredentialsProvider(sessionCredentials);

                try {
                    mKinesisRecorder = new KinesisRecorder(directory, mRegion, ttaAwsCredentials);
                    logPersistencyItems();
                } catch (AmazonServiceException e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                }
            }
        });

        t.start();
        scheduleKinesis();
    }

    @Override
    public void startNewSession() {
        try {
            if(mSessionStartSentNum == getAppLifeCycleMgr().getSessionNumber()) {
                return;
            }

            // The number is recorded before the JSON is built, so a JSONException still counts
            // this session as sent and later calls return early.
            mSessionStartSentNum = getAppLifeCycleMgr().getSessionNumber();

            SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            String timeStampString = sdf.format(Calendar.getInstance().getTime());

            JSONObject sessionStart = new JSONObject();
            sessionStart.put(TT_ANALYTICS_USER_ID, getUserIdVal());

            String versionName = mAppInfo.getAppVer();
            if(versionName == null || versionName.isEmpty()) {
                versionName = "N/A";
            }

            if(mOnResumeCalled) {
                sessionStart.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                sessionStart.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
            } else {
                sessionStart.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                sessionStart.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
            }

            sessionStart.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
            sessionStart.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
            sessionStart.put(TT_ANALYTICS_APP_VERSION, versionName);
            sessionStart.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
            sessionStart.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
            sessionStart.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
            sessionStart.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
            sessionStart.put(TT_ANALYTICS_PSDK_VERSION, ServiceManager.PSDK_VERSION_VALUE);
            sessionStart.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
            sessionStart.put(TT_ANALYTICS_STORE, mStore);
            sessionStart.put(TT_ANALYTICS_DEVICE_TIME_ZONE, Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT));
            sessionStart.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
            sessionStart.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
            sessionStart.put(TT_ANALYTICS_TIME, timeStampString);

            saveKinesisLog(sessionStart);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - "+e.toString());
        }
    }

    /**
     * Starts a new unsynchronised thread on every call, so timer ticks and onStop can overlap
     * uploads.
     */
    public void submitKinesisRecords() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mKinesisRecorder != null) {
                    Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
                    try {
                        mKinesisRecorder.submitAllRecords();
                    } catch (AmazonServiceException e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                    }
                }
            }
        });

        t.start();
    }

    @Override
    public void syncSendRecords() {
        if (mKinesisRecorder != null) {
            mKinesisRecorder.submitAllRecords();
        }
    }

    /**
     * Clears the done flag first, so events buffer during the fetch. With sending disabled the id
     * is "anonymous" at once. Otherwise a thread fetches the advertising id, and a failed fetch is
     * only printed. A null id falls back to "anonymous", and the thread then marks the fetch done
     * and flushes the buffer.
     */
    public void updateAdvertisingId()
    {
        mUserIdFetchDone = false;
        if(!mSendUserId) {
            mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
            mUserIdFetchDone = true;
        } else {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        mAdInfo.getAdvertisingIdInfo();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if(mAdInfo != null) {
                        mUserId = (mAdInfo.getId() != null)?mAdInfo.getId():TT_ANALYTICS_ANONYMOUS_VAL;
                    } else {
                        mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
                    }

                    mUserIdFetchDone = true;
                    logPersistencyItems();
                }
            });

            t.start();
        }
    }
}
