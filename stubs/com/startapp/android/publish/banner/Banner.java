// Stand-in for the StartApp SDK's banner view (com.startapp.android.publish.banner.Banner). Nothing
// is fetched: once created it becomes a plain grey placeholder and reports it to its listener
// asynchronously on the main looper.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {
	public Banner(Activity activity, BannerListener listener) {
		super(activity);
		new Handler(Looper.getMainLooper()).post(() -> {
			setBackgroundColor(Color.LTGRAY);
			listener.onReceiveAd(this);
		});
	}
}
