// Stand-in for the Millennial Media 5.x SDK's interstitial (com.millennialmedia.android.MMInterstitial).
// Nothing is fetched or drawn. fetch reports to the listener set when it is called (none set: the
// result is lost), asynchronously on the main looper; an empty apid fails with code 1. display
// opens the ad and, as if the player closed it at once, closes it.
package com.millennialmedia.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mApid;
	private RequestListener mListener;
	private boolean mFetched;

	public MMInterstitial(Activity activity) {
	}

	/**
	 * The request is ignored in this stub, unlike Millennial, whose fetch targets by it.
	 */
	public void setMMRequest(MMRequest request) {
	}

	public void setApid(String apid) {
		mApid = apid;
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	public void fetch() {
		final RequestListener listener = mListener;
		mHandler.post(() -> {
			mFetched = mApid != null && !mApid.isEmpty();
			if (listener == null) {
				return;
			}
			if (mFetched) {
				listener.requestCompleted(this);
			} else {
				listener.requestFailed(this, new MMException(1));
			}
		});
	}

	public boolean display() {
		final RequestListener listener = mListener;
		if (!mFetched || listener == null) {
			return false;
		}
		mFetched = false;
		mHandler.post(() -> listener.MMAdOverlayLaunched(this));
		mHandler.post(() -> listener.MMAdOverlayClosed(this));
		return true;
	}
}
