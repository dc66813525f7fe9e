// Stand-in for the Chartboost ad SDK (interstitials per named location), which no registry serves.
// Plain: once started with an app id and signature an interstitial "loads" at once, showing it lays a
// plain placeholder view over the activity (a tap on it is a click, which closes it), and every
// callback reaches the delegate asynchronously on the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
	private static Activity sActivity;
	private static ChartboostDelegate sDelegate;
	private static final Set<String> sCached = Collections.synchronizedSet(new HashSet<String>());
	private static View sShown;
	private static String sShownLocation;

	private Chartboost() {
	}

	private static void post(Runnable call) {
		new Handler(Looper.getMainLooper()).post(call);
	}

	/** Without an app id and signature nothing loads. */
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		sActivity = (appId != null && appSignature != null) ? activity : null;
		sCached.clear();
		sShown = null;
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		sDelegate = delegate;
	}

	public static void cacheInterstitial(final String location) {
		post(() -> {
			if (sActivity == null) {
				sDelegate.didFailToLoadInterstitial(location);
			} else {
				sCached.add(location);
				sDelegate.didCacheInterstitial(location);
			}
		});
	}

	public static boolean hasInterstitial(String location) {
		return sCached.contains(location);
	}

	/** A cached interstitial is shown once; it has to be cached again afterwards. */
	public static void showInterstitial(final String location) {
		if (sShown != null || !sCached.remove(location)) {
			return;
		}
		final View placeholder = new View(sActivity);
		placeholder.setBackgroundColor(Color.DKGRAY);
		placeholder.setOnClickListener(v -> {
			sDelegate.didClickInterstitial(location);
			closeImpression();
		});
		sShown = placeholder;
		sShownLocation = location;
		post(() -> {
			sActivity.addContentView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			sDelegate.didDisplayInterstitial(location);
		});
	}

	public static void closeImpression() {
		final View shown = sShown;
		final String location = sShownLocation;
		if (shown == null) {
			return;
		}
		sShown = null;
		post(() -> {
			if (shown.getParent() != null) {
				((ViewGroup) shown.getParent()).removeView(shown);
			}
			sDelegate.didDismissInterstitial(location);
		});
	}

	/** True when the back button closed a shown interstitial. */
	public static boolean onBackPressed() {
		if (sShown == null) {
			return false;
		}
		closeImpression();
		return true;
	}
}
