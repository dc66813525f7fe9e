// Stand-in for the InMobi 4.x SDK's banner view (com.inmobi.monetization.IMBanner). Nothing is
// fetched: loadBanner turns the view into a plain grey placeholder and reports success
// asynchronously on the main looper; an empty site id fails with INVALID_REQUEST.
package com.inmobi.monetization;

import java.util.Map;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.commons.AnimationType;

public class IMBanner extends View {
	private final String mSite;
	private IMBannerListener mListener;

	public IMBanner(Activity activity, String site, int sizeId) {
		super(activity);
		mSite = site;
	}

	/**
	 * Ignored here; the real banner reloads at this interval.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void setAnimationType(AnimationType type) {
	}

	public void setRequestParams(Map<String, String> params) {
	}

	public void setIMBannerListener(IMBannerListener listener) {
		mListener = listener;
	}

	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mListener == null) {
				return;
			}
			if (mSite == null || mSite.isEmpty()) {
				mListener.onBannerRequestFailed(this, IMErrorCode.INVALID_REQUEST);
				return;
			}
			setBackgroundColor(Color.LTGRAY);
			mListener.onBannerRequestSucceeded(this);
		});
	}

	public void destroy() {
		mListener = null;
	}
}
