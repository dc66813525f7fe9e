/*
 * Tracks two durations in milliseconds from app lifecycle callbacks: total foreground time across
 * launches, kept in SharedPreferences, and the current session's time with background periods
 * removed. onPaused closes a foreground interval and persists the total. onResume opens a new
 * interval and either starts a new session or counts the gap since the pause as session downtime.
 * Construction counts as the first resume.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Calendar;

public class PSDKTimeManager extends AppLifeCycleDelegate {
    public static final String USERPREFS_KEY = "psdkAnalytics";
    public static final String USERPREFS_TOTAL_GAME_TIME_KEY = "psdkAnalyticsTotalGameTime";
    // class members
    private PublishingSDKAppInfo mAppInfo;
    // Total Game Time
    private long mTotalGameTime;
    private long mStartSessionTime;
    private long mResumeTime;
    /**
     * -1 means the app is in the foreground; otherwise it holds the wall-clock time of the last
     * pause.
     */
    private long mWentToBackgroundTime = -1;
    private long mSessionAccumulatedDownTime = 0;

    public PSDKTimeManager(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mStartSessionTime = now();
        mTotalGameTime = getTotalGameTimeFromPersistency();
        mResumeTime = now();
    }

    private long getTotalGameTimeFromPersistency() {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context
            .MODE_PRIVATE);

        return prefs.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    private void sessionTimerReset() {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }

    private void setTotalGameTimeToPersistency(long val) {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context
            .MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, val);
        // apply writes in the background, so the stored total can briefly lag behind
        // mTotalGameTime.
        editor.apply();
    }

    public long getTotalGameTime() {
        // onPaused already added the time before the last pause, so only the time since a resume
        // that is still running is added.
        return mTotalGameTime + (mWentToBackgroundTime == -1 ? timeSinceResume() : 0);
    }

    public long getTotalSessionTime() {
        // Example: session started at 0 s, paused at 60 s, resumed normally at 100 s; at 130 s
        // this returns 130 - 0 - 40 = 90 s.
        return now() - mStartSessionTime - mSessionAccumulatedDownTime;
    }

    public long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public long timeSinceResume() {
        return now() - mResumeTime;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPaused() {
        mWentToBackgroundTime = now();
        // Adds the foreground interval that began at the last resume, or at construction for the
        // first one.
        mTotalGameTime += timeSinceResume();
        setTotalGameTimeToPersistency(mTotalGameTime);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState) {
        mResumeTime = now();
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
            resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            // A new session or restart discards the pending pause, so that background gap is not
            // counted as downtime.
            sessionTimerReset();
        } else {
            if (mWentToBackgroundTime != -1) {
                mSessionAccumulatedDownTime += now() - mWentToBackgroundTime;
                mWentToBackgroundTime = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
    }
}
