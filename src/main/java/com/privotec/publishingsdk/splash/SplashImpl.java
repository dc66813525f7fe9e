/*
 * Shows a sequence of full-screen splash images over the activity's content view and removes them
 * once the sequence has finished and the app has reported it is ready. show() displays the first
 * image and starts a background thread that waits first for appIsReady() and then for the sequence
 * to end. showSplash() shows one image and schedules the next through a Timer whose task posts
 * back to mShowSplashHandler, so the view is only touched on the handler's thread. removeSplash()
 * wakes the waiting thread, which posts to mRemoveSplashHandler to finish. Lifecycle callbacks
 * from AppLifeCycleMgr record backgrounding and replay the sequence on an app restart.
 */
package com.privotec.publishingsdk.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class SplashImpl extends AppLifeCycleDelegate implements Splash {
	// consts
	private static final String TAG = SplashImpl.class.getSimpleName();

	// members
	private Activity mActivity;
	/**
	 * Drives the delay between images; each image shown schedules one task on it.
	 */
	private Timer mTimer;

	private boolean mSplashIsDone;
	/**
	 * Monitor the thread started by show() blocks on until removeSplash() notifies it.
	 */
	private Object mSplashIsDoneSync = new Object();

	private boolean mAppIsReady;
	/*
	 * App life cycle manager
	 */
	private AppLifeCycleMgr mAppLifeCycleMgr;
	/**
	 * Set by onPaused when a splash view is on screen, so the end of the sequence can still remove
	 * the splash although the pause cleared mAppIsReady.
	 */
	private boolean mAppWentToBackgroundWhenSplashIsShown;

	/**
	 * Current displayed image index
	 */
	private int mCurrentDisplayImageIndex;

	/**
	 * splash screens
	 */
	private List<Pair<String, Long>> mSplashScreens;

	/*
	 * Splash image view
	 */
	private ImageView mSplashView;

	private SplashDelegate mSplashDelegate;

	private String mOrientation;

	private ViewGroup mLayout;

	/**
	 * Handlers built with the no-argument constructor post to the looper of the thread that
	 * created this object, so Timer and worker threads hand their work back to that thread.
	 */
	public Handler mShowSplashHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "mShowSplashHandler splash");
			showSplash();
		}
	};

	public Handler mShowHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "mShowHandler splash ");
			show();
		}
	};

	public SplashImpl(Activity activity, AppLifeCycleMgr appLifeCycleMgr, String orientation, SplashDelegate delegate) {
		mSplashDelegate = delegate;
		mAppIsReady = false;
		mSplashIsDone = false;
		mActivity = activity;
		mTimer = new Timer();
		mOrientation = orientation;
		mLayout = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		mAppLifeCycleMgr = appLifeCycleMgr;
		mAppLifeCycleMgr.register(this);
		mAppWentToBackgroundWhenSplashIsShown = false;
	}

	/**
	 * Sums every image's minimum display time in milliseconds.
	 */
	private long calcTotalSplashTime() {
		long totalSplashTime = 0L;
		for (int i = 0; i < mSplashScreens.size(); ++i) {
			Pair<String, Long> pair = mSplashScreens.get(i);
			totalSplashTime += pair.second.longValue();
		}
		return totalSplashTime;
	}

	/**
	 * Looks the path up among the app's assets first and, if that open fails, as a filesystem
	 * path; an error from the second attempt is rethrown so showSplash skips the image.
	 */
	private InputStream readImageFromFile(String path) throws IOException {
		InputStream ims = null;
		try {
			ims = mActivity.getAssets().open(path);
			if (ims != null) {
				return ims;
			}
		}
		catch (IOException ex) {
		}

		if (ims == null) {
			try {
				ims = new BufferedInputStream(new FileInputStream(path));
			}
			catch (IOException ex) {
				Log.d(TAG, "showSplash exception on FileInputStream for path:" + path);
				throw ex;
			}

			if (ims != null) {
				return ims;
			}
		}

		Log.e(TAG, "showSplash didn't find file " + path);
		return null;
	}

	private void removeSplash() {
		if (mSplashView != null) {
			mLayout.removeView(mSplashView);
			mSplashView = null;

			if (mSplashDelegate != null) {
				mSplashDelegate.onSplashRemoved();
			}
		}
		// Notified even when no view was shown, so the thread waiting in show() is released either
		// way.
		synchronized (mSplashIsDoneSync) {
			mSplashIsDoneSync.notify();
		}
	}

	private void setSplashScreens(List<Pair<String, Long>> splashScreens) {
		mSplashScreens = splashScreens;
	}

	private void show() {
		// Starting at zero replays the whole list from the first image.
		mCurrentDisplayImageIndex = 0;
		showSplash();

		calcTotalSplashTime();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks until appIsReady() notifies this object; the flag check skips the
					// wait when readiness was reported before the thread got here.
					synchronized (SplashImpl.this) {
						if (mAppIsReady == false) {
							SplashImpl.this.wait();
						}
					}

					Log.d(TAG, "waiting for splashes!");
					synchronized (mSplashIsDoneSync) {
						if (!mSplashIsDone) {
							mSplashIsDoneSync.wait();
						}
					}
				}
				catch (InterruptedException e) {
					Log.e(TAG, "Wait for appIsReady, InterruptedException: " + e.getMessage());
				}
				Log.d(TAG, "closing splashes !");
				// Removal is posted so the view is taken off on the handler's thread, not this
				// worker thread.
				mRemoveSplashHandler.obtainMessage(1).sendToTarget();
			}
		}
		).start();
	}

	private void showSplash() {

		// Past the last image the sequence is over. The splash stays up while the app is not
		// ready, until the waiting thread removes it; it goes now if the app is ready or was sent
		// to the background during the splash.
		if (mCurrentDisplayImageIndex >= mSplashScreens.size()) {
			mSplashIsDone = true;
			mAppLifeCycleMgr.onSplashScreenTimerDone();
			if (mAppIsReady || mAppWentToBackgroundWhenSplashIsShown) {
				removeSplash();
			}
			return;
		}
		Pair<String, Long> pair = mSplashScreens.get(mCurrentDisplayImageIndex);
		String path = pair.first;
		long minTime = pair.second.longValue();

		try {
			// One ImageView is reused for every image; it is added and brought to the front only
			// for the first.
			if (mSplashView == null) {
				mSplashView = new ImageView(mActivity);
				mLayout.addView(mSplashView);
				mLayout.bringChildToFront(mSplashView);

				if (mSplashDelegate != null) {
					mSplashDelegate.onSplashAdded();
				}
			}
			mSplashView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
			mSplashView.setAdjustViewBounds(false);
			
			InputStream ims = readImageFromFile(path);

			Bitmap bmpOriginal = BitmapFactory.decodeStream(ims);
			ims.close();
			mActivity.getResources().getDisplayMetrics();
			// The image is turned a quarter turn counterclockwise into a bitmap with width and
			// height swapped: for 200×100 the result is 100×200, the canvas pivots on (100,50) and
			// the image is drawn at (-50,-50), which after the turn spans exactly x 0..100 and y
			// 0..200.
			Bitmap bmResult = Bitmap.createBitmap(bmpOriginal.getHeight(), bmpOriginal.getWidth(), Bitmap.Config.ARGB_8888);
			Canvas tempCanvas = new Canvas(bmResult);
			tempCanvas.rotate(-90, bmpOriginal.getWidth() / 2, bmpOriginal.getHeight() / 2);
			tempCanvas.drawBitmap(bmpOriginal, (bmpOriginal.getHeight() - bmpOriginal.getWidth()) / 2, (bmpOriginal.getHeight() - bmpOriginal.getWidth()) / 2, null);
			mSplashView.setImageBitmap(bmResult);
		}
		catch (IOException ex) {
			// An image that can't be read is skipped: the sequence goes on to the next one, or ends.
			ex.printStackTrace();
			++mCurrentDisplayImageIndex;
			showSplash();
			return;
		}

		// The index advances before the delay so the timer's callback shows the next image after
		// minTime milliseconds.
		++mCurrentDisplayImageIndex;
		Log.d(TAG, "next splash in: " + minTime);

		//wait until the min time is over to show another splash
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mShowSplashHandler.obtainMessage(1).sendToTarget();
			}
		}, minTime);
	}

	@Override
	public void appIsReady() {
		synchronized (this) {
			Log.d(TAG, "appIsReady splash ");

			// The flag is set inside the same lock as notify, so the woken thread, which must
			// regain the lock, sees it set.
			this.notify();
			mAppIsReady = true;
		}
	}

	public Handler mRemoveSplashHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(TAG, "mRemoveSplashHandler splash ");
			removeSplash();
			mAppLifeCycleMgr.onSplashScreenDone();
			// Resetting the flags lets a restart through onResume run the sequence and its waits
			// again.
			mSplashIsDone = false;
			mAppWentToBackgroundWhenSplashIsShown = false;
		}
	};

	@Override
	public void onDestroy() {
		// Once the app is destroyed no further splash image is due; its timer would post to a gone app.
		mTimer.cancel();
	}

	@Override
	public void onPaused() {
		if (mSplashView != null) {
			mAppWentToBackgroundWhenSplashIsShown = true;
		}
		else {
			mAppWentToBackgroundWhenSplashIsShown = false;
		}
		// After a pause the app must report ready again before the waiting thread removes the
		// splash.
		mAppIsReady = false;
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		if (resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			Log.d(TAG, "onResume splash restart app");
			mCurrentDisplayImageIndex = 0;
			// Posted through mShowHandler so show() runs on the handler's thread.
			mShowHandler.obtainMessage(1).sendToTarget();
		}
	}
}
