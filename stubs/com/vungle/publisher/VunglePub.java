// Stand-in for Vungle 3.x's VunglePub (com.vungle.publisher), the rewarded video SDK, which no
// registry serves. init() with an app id makes an ad playable; playAd() runs the start and end
// events, each posted to the main looper.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class VunglePub {
	private static final VunglePub sInstance = new VunglePub();

	private volatile boolean mPlayable;
	private volatile EventListener[] mListeners = new EventListener[0];

	public static VunglePub getInstance() {
		return sInstance;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public void init(Context context, String appId) {
		mPlayable = false;
		if (TextUtils.isEmpty(appId)) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				mPlayable = true;
				for (EventListener l : mListeners) {
					l.onAdPlayableChanged(true);
				}
			}
		});
	}

	public void setEventListeners(EventListener... listeners) {
		mListeners = listeners;
	}

	public boolean isAdPlayable() {
		return mPlayable;
	}

	public void playAd() {
		post(new Runnable() {
			@Override
			public void run() {
				for (EventListener l : mListeners) {
					l.onAdStart();
				}
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				for (EventListener l : mListeners) {
					l.onAdEnd(true);
				}
			}
		});
	}

	/**
	 * Empty in this stub, unlike Vungle, which pauses and resumes its player with the activity.
	 */
	public void onPause() {
	}

	public void onResume() {
	}
}
