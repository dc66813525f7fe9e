/*
 * Shows a non-cancelable spinner ProgressDialog over an activity, either at once or after a
 * configured delay so short operations can finish before it appears. initService has to run first,
 * as it stores the activity, builds the dialog and reads busyIndicatorDelay. showProgressDialog
 * sets shouldShowDialog and, when delayed, schedules showProgressDialogAfterDelay on a Timer
 * thread; hideProgressDialog clears the flag. Pause and resume hide a shown or pending dialog and
 * later restart the delayed show, and every change to the dialog is posted to the UI thread.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.WindowManager;

import com.google.analytics.tracking.android.Log;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.di.DI;

import java.util.Timer;
import java.util.TimerTask;

@Singleton
public class ProgressDialogService {

	private ProgressDialog dialog;
	private Activity mActivity;
	private volatile boolean isDialogShown = false;
	/**
	 * Seconds before a delayed show; the default 2 becomes 2000 ms in showProgressDialog, and a
	 * configured "0.5" becomes 500 ms.
	 */
	private float delay = 2;
	private TimerTask timerTask;
	private Timer timer;
	private volatile boolean shouldShowDialog = false;
  private volatile boolean isPaused = false;

  @Inject
  ConfigurationService configurationService;

  @Inject
  UtilsService mUtilsService;

	/**
	 * Passed to setContentView each time the dialog appears, so it has to hold a valid layout id
	 * by then.
	 */
	public static int progress_dialog;
	public static int TransparentProgressDialog;
	
	public ProgressDialogService() {
		super();
	}

	public synchronized void hideProgressDialog() {
    // Clearing the flag is what stops a pending timer task: the task is dropped here without being
    // cancelled, and when it runs the flag check makes it do nothing, as long as no new show
    // request has set the flag again.
    shouldShowDialog = false;
    timerTask = null;
		if (isDialogShown) {
			isDialogShown = false;
			mActivity.runOnUiThread(new Runnable(){
		
				@Override
				public void run() {
					if (dialog.isShowing()){
						dialog.hide();
					}
				}
			});
		}
	}

	public void initService(Activity activity) {
		mActivity = activity;
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);

		String delayStr = configurationService.get("busyIndicatorDelay"); // delay in seconds
		if (delayStr != null && !delayStr.isEmpty()) {
			try {
				delay = Float.parseFloat(delayStr);
			} catch (NumberFormatException e) {
				Log.e("ProgressDialogService: failed to parse busyIndicatorDelay property from config.json");
			}
		}

		mUtilsService = DI.getRootInjector().getInstance(UtilsService.class);
	}

	public boolean isProgressDialogShown(){
		return isDialogShown;
	}

  public synchronized void pauseProgressDialog() {
    // Only acts while a dialog is shown or pending, so a later resume does not show a dialog that
    // was never requested.
    if ((isDialogShown == true) || (shouldShowDialog == true) ){
      if (timerTask != null) {
        timerTask.cancel();
      }
      isPaused = true;
      hideProgressDialog();
    }
  }

  public synchronized void resumeProgressDialogIfNeeded() {
    if (isPaused == true) {
      showProgressDialog(false);
      isPaused = false;
    }
  }

	public synchronized void showProgressDialog(boolean runWithoutDelay){
    shouldShowDialog = true;
    // Cancelling the previous task makes repeated calls restart the delay rather than stack
    // several shows.
    if (timerTask != null) {
      timerTask.cancel();
    }
		if(runWithoutDelay){
			showProgressDialogAfterDelay();
		} else {
			if (timer == null) {
				timer = new Timer();
			}
			timerTask = new TimerTask() {
				@Override
				public void run() {
				 	showProgressDialogAfterDelay();
				}
			};
			timer.schedule(timerTask, (long)(delay*1000)); 
		}
	}

	/**
	 * Runs on the Timer thread for delayed shows; being synchronized with hide, the flag check and
	 * the isDialogShown update cannot interleave with a hide.
	 */
	public synchronized void showProgressDialogAfterDelay(){
    if (shouldShowDialog){
      isDialogShown = true;
      mActivity.runOnUiThread(new Runnable(){

        @Override
        public void run() {

          dialog.onStart();
          dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

          dialog.show();

          mUtilsService.hideSystemUI(dialog.getWindow());

          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

          dialog.setContentView(progress_dialog);

        }
      });
    }
  }

}
