/*
 * Records microphone audio to a 3GPP file under the app's external files directory and stops at a
 * given duration. start stores the path and duration, then either records at once or asks for
 * RECORD_AUDIO permission. In the second case startAfterPermissions must be called later, and it
 * reads those stored values. A single MediaRecorder is reused: a failed start or any stop resets
 * it so it can be configured again, and started blocks a second start.
 */
package com.privotec.mobile.services;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.PermissionsManager;
import com.privotec.mobile.acs.services.UtilsService;

import java.io.File;
import java.io.IOException;

@Singleton
public class AudioRecorder {
    
    final MediaRecorder recorder = new MediaRecorder();
    
    private boolean started = false;
    @Inject
    ApplicationService applicationService;
    
    private Activity mMainActivity;
    @Inject
    private UtilsService mUtilsService;
    private int givenDuration;
    private String givenPath;

    /**
     * Appends .3gp when the name contains no dot anywhere, so "clips/take1" becomes
     * "clips/take1.3gp", then resolves it against the external files directory. A dot in a folder
     * name also counts, so "v1.0/take1" gets no extension.
     */
    private String sanitizePath(String path) {
        if(!path.contains(".")) {
            path += ".3gp";
        }

        File file = new File(applicationService.getExternalFilesDir(), path);

        return file.getAbsolutePath();
    }

    public synchronized boolean isRecording() {
        return started;
    }
    
    public native void notifyStopRecord();
    
    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Returns quietly when already recording. setMainActivity must have been called first, because
     * the activity supplies both the context and the permission request.
     */
    public void start(String path, int duration) throws IOException {
        if (started)
            return;

        givenPath = path;
        givenDuration = duration;

        Context context = mMainActivity.getApplicationContext();
        if (!PermissionsManager.getInstance().hasSelfPermission(context, Manifest.permission.RECORD_AUDIO, mMainActivity)) {
            PermissionsManager.getInstance().requestAllPermissions(mMainActivity, PermissionsManager.getInstance().asArray(Manifest.permission.RECORD_AUDIO), PermissionsManager.RECORD_REQUEST_CODE);
        } else {
            startAfterPermissions();
        }
    }

    /**
     * Creates the output folder first so prepare does not fail on a missing directory. Max
     * duration is in milliseconds, so a duration of 30 becomes 30000. When that limit is reached
     * the native notifyStopRecord is called, but started stays true until stop runs.
     */
    public synchronized void startAfterPermissions() throws IOException {
        String sPath = sanitizePath(givenPath);

        File directory = new File(sPath).getParentFile();
        if(!directory.exists() && !directory.mkdirs()){
            throw new IOException("Path to file could not be created.");
        }

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(sPath);
        recorder.setMaxDuration(givenDuration * 1000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    notifyStopRecord();
                }
            }
        });

        // On failure the recorder is reset to its idle state before the exception is rethrown, so
        // started stays false and a later call can configure the recorder afresh.
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.reset();
            throw e;
        }
        started = true;
    }
    
    /**
     * The reset and the clearing of started run in finally. Even when stop throws, for example
     * because no valid audio was captured, the recorder returns to idle and the exception still
     * reaches the caller.
     */
    public synchronized void stop() {
        if (started) {
            try {
                recorder.stop();
            } finally {
                recorder.reset();
                started = false;
            }
        }
    }
}
