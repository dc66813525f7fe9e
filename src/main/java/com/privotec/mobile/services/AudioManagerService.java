/*
 * Reports whether the music stream volume is zero and asks the shared main activity to show a mute
 * alert. The activity is held in a static field, so setMainActivity must run before
 * displayMuteAlert, and the value applies to every instance.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.media.AudioManager;

import com.google.inject.Inject;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mpandroid.MainActivity;

public class AudioManagerService {

    private static MainActivity mainActivity;

    @Inject private ApplicationService applicationService;

    public void displayMuteAlert(String title, String message, String ok, String help, String dontShowAgain) {
        mainActivity.displayMuteAlert(title, message, ok, help, dontShowAgain);
    }

    /**
     * Returns true only when both the context and the AudioManager are obtained and the
     * STREAM_MUSIC volume is exactly 0. Any lookup failure prints an error and returns false, so
     * callers cannot tell "not muted" from "could not check".
     */
    public boolean initMuteTest() {
        Context context = applicationService.getContext();

        boolean muted = false;
        if (context == null) {
            System.out.println("ERROR AudioManagerService.initMuteTest: failed to get context");
        } else {
            AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioMgr == null) {
                System.out.println("ERROR AudioManagerService.initMuteTest: failed to get AudioManager");
            } else {
                int volume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (volume == 0) {
                    muted = true;
                }
            }
        }
        return muted;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }
}
