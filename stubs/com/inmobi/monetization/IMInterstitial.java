// Stand-in for the InMobi 4.x SDK's interstitial (com.inmobi.monetization.IMInterstitial). Nothing
// is fetched or drawn: loadInterstitial makes it READY (an empty site id fails with
// INVALID_REQUEST), and show opens it and, as if the player closed it at once, dismisses it; every
// callback comes asynchronously on the main looper.
package com.inmobi.monetization;

import java.util.Map;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
	/**
	 * The real enum has more states, such as LOADING; a load in progress reads INIT here.
	 */
	public enum State {
		INIT, READY
	}

	private final String mSite;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IMInterstitialListener mListener;
	private State mState = State.INIT;

	public IMInterstitial(Activity activity, String site) {
		mSite = site;
	}

	public void setRequestParams(Map<String, String> params) {
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		mListener = listener;
	}

	public void loadInterstitial() {
		mHandler.post(() -> {
			if (mListener == null) {
				return;
			}
			if (mSite == null || mSite.isEmpty()) {
				mListener.onInterstitialFailed(this, IMErrorCode.INVALID_REQUEST);
				return;
			}
			mState = State.READY;
			mListener.onInterstitialLoaded(this);
		});
	}

	public State getState() {
		return mState;
	}

	public void show() {
		mState = State.INIT;
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onShowInterstitialScreen(this);
			}
		});
		mHandler.post(() -> {
			if (mListener != null) {
				mListener.onDismissInterstitialScreen(this);
			}
		});
	}

	public void destroy() {
		mListener = null;
	}
}
