/*
 * Collects log lines in a local file under the cache directory and uploads them as JSON when the
 * app pauses. log filters by level and appends each line on the Timer's background thread.
 * onPaused takes the whole file under a lock on the path string and posts it; on a failed post it
 * writes the lines back ahead of any logged meanwhile. Past MAX_LOG_FILE_SIZE logging stops until
 * an upload succeeds, and a 302 reply stops this instance for good.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishingSDKAppLogger extends AppLifeCycleDelegate {

    private static final long MAX_LOG_FILE_SIZE = 1000000; // 1MB
    public static final int None    = 0;
    public static final int Error   = 1;
    public static final int Warning = 2;
    public static final int Info    = 3;
    public static final String APPSHELF = "Appshelf";
    public static final String APPS_FLYER = "AppsFlyer";
    public static final String HTTP_CONNECTOR = "HttpConnector";
    public static final String RUNTIME_CONFIG = "RunTimeConfig";
    public static final String PSDK_LOGGER_VERSION_KEY = "2";
    private static final String LOG_DELIMITER=";";

    SimpleDateFormat mDateFormat;
    /**
     * Indexed by the level constants 0 to 3 to name the priority written in each line.
     */
    String[] mLogLevelStr = new String[]{"None","Error","Warning","Info"};
    private static final String TAG = PublishingSDKAppLogger.class.getSimpleName();

    private boolean mStopLogger = false;
    private boolean mFileAtMaxSize = false;
    private PublishingSDKAppInfo mAppInfo;
    private PublishingSDKFileUtils mFileUtils = new PublishingSDKFileUtils();
    private String mLogFile;
    /**
     * Lines with a level above this are dropped; at the default None every Error, Warning and Info
     * call is dropped. Example: at Warning (2), Error and Warning are kept and Info (3) is
     * dropped.
     */
    public int mLogLevel = None;
    private Timer mTimer;
    /**
     * Sent as guid with every upload from this instance.
     */
    private String mGuid = UUID.randomUUID().toString();
    private String mStore = null;

    public PublishingSDKAppLogger(String store, PublishingSDKAppInfo appInfo){
        mAppInfo = appInfo;
        mTimer = new Timer();
        mLogFile = mAppInfo.getCacheDir()+"/ttpsdk/PSDK.log";
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mStore = store;
    }

    public void log(final String component, final String msg, final int type) {

        if (mStopLogger || mFileAtMaxSize || type > mLogLevel)
            return;

        // Delay 0 runs the write as soon as the Timer thread is free, without blocking the caller.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (mLogFile) {
                    if (!mFileAtMaxSize) {
                        // Size is checked before each write, so the file can pass the limit by up
                        // to one line.
                        mFileAtMaxSize = mFileUtils.getFileSize(mLogFile) > MAX_LOG_FILE_SIZE;
                        if (!mFileAtMaxSize) {
                            // Each line is message, UTC timestamp, level name and component joined
                            // by semicolons, in that order.
                            mFileUtils.appendLine(mLogFile, String.format("%s%s%s%s%s%s%s", msg, LOG_DELIMITER, mDateFormat.format(new Date()), LOG_DELIMITER, mLogLevelStr[type], LOG_DELIMITER, component));
                        }
                    }
                }
            }
        }, 0);
    }

    @Override
    public void onPaused() {

        if (mStopLogger){
            Log.v(TAG, "logger was stopped");
            return;
        }
        if (!mFileUtils.isFileExist(mLogFile)){
            Log.d(TAG, "log file not exist");
            return;
        }

        String logFileStr;
        synchronized (mLogFile) {
            logFileStr = mFileUtils.getStringFromFile(mLogFile);
            if (logFileStr == null)
                return;
            // Removing the file inside the lock means lines written after this point do not mix
            // with the batch being uploaded.
            mFileUtils.removeFile(mLogFile);
        }

        String [] arrLog = logFileStr.split("\n");
        if ( arrLog.length == 0){
            Log.d(TAG, "log file exist but empty");
            return;
        }

        String logStr;
        try {
           JSONArray jArr = new JSONArray();
            for (String logLine : arrLog) {
                String[] arrValues = logLine.split(LOG_DELIMITER);

                // A message that itself contains a semicolon splits into more than four fields, so
                // that line is left out of the upload.
                if (arrValues.length != 4)
                    continue;

                JSONObject jobjLine = new JSONObject();
                jobjLine.put("message", arrValues[0]);
                jobjLine.put("time", arrValues[1]);
                jobjLine.put("priority", arrValues[2]);
                jobjLine.put("component", arrValues[3]);
                jArr.put(jobjLine);
            }
            JSONObject jobj = new JSONObject();
            jobj.put("log", jArr);
            jobj.put("guid", mGuid);
            jobj.put("logger_version", PSDK_LOGGER_VERSION_KEY);
            jobj.put(ServiceManager.PSDK_VERSION_KEY, ServiceManager.PSDK_VERSION_VALUE);
            jobj.put("store", mStore);
            jobj.put("bundleId", mAppInfo.getAppId());
            logStr = jobj.toString();
        }catch (JSONException ex){
            Log.e(TAG,"onPaused send log JSONException: "+ex.getMessage());
            return;
        }

        HttpConnector httpConnector = new HttpConnector(null);
        // The post runs on the thread that calls onPaused, and its status code decides what
        // happens to the taken lines.
        int res=httpConnector.postData("http://clientlogger.example/log/",logStr);
        if (res == HttpURLConnection.HTTP_MOVED_TEMP) {
            Log.d(TAG, "onPaused server return 302, logger will stop sending requests");
            mStopLogger = true;
        }
        else if (res != HttpURLConnection.HTTP_OK) {
            synchronized (mLogFile) {
                if (!mFileUtils.isFileExist(mLogFile)) {
                    mFileUtils.appendLine(mLogFile, logFileStr);
                } else {
                    // Lines logged during the upload are read back and placed after the failed
                    // batch, keeping the oldest lines first.
                    String newLog = mFileUtils.getStringFromFile(mLogFile);
                    mFileUtils.removeFile(mLogFile);
                    mFileUtils.appendLine(mLogFile, logFileStr);
                    mFileUtils.appendLine(mLogFile, newLog);
                }
            }
        }
        else{
            // The taken lines were delivered, so the size flag is cleared and log calls write
            // again.
            mFileAtMaxSize = false;
        }
    }
}
