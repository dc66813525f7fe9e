// Stand-in for the Millennial Media 5.x SDK's banner view (com.millennialmedia.android.MMAdView).
// Nothing is fetched: getAd turns the view into a plain grey placeholder and reports it to the
// listener set at that moment, asynchronously on the main looper; an empty apid fails with code 1.
package com.millennialmedia.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MMAdView extends View implements MMAd {
	private String mApid;
	private RequestListener mListener;

	public MMAdView(Activity activity) {
		super(activity);
	}

	public void setApid(String apid) {
		mApid = apid;
	}

	public void setMMRequest(MMRequest request) {
	}

	/**
	 * Width and height are ignored in this stub, unlike Millennial, whose view sizes its ad by
	 * them.
	 */
	public void setWidth(int width) {
	}

	public void setHeight(int height) {
	}

	public void setListener(RequestListener listener) {
		mListener = listener;
	}

	public void getAd() {
		final RequestListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener == null) {
				return;
			}
			if (mApid == null || mApid.isEmpty()) {
				listener.requestFailed(this, new MMException(1));
				return;
			}
			setBackgroundColor(Color.LTGRAY);
			listener.requestCompleted(this);
		});
	}
}
