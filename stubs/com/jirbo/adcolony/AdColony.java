// Stand-in for AdColony 2.x's AdColony (com.jirbo.adcolony), the rewarded video SDK, which no
// registry serves. configure() makes each zone's ad available; showing an ad runs its start, reward
// and close callbacks, each posted to the main looper.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdColony {
	/** A test sets this false to act as a viewer who skips the ad: the reward then reports no success. */
	public static boolean viewToEnd = true;

	private static final Set<String> sActiveZones = Collections.synchronizedSet(new HashSet<String>());
	private static final List<AdColonyV4VCListener> sV4VCListeners = new CopyOnWriteArrayList<AdColonyV4VCListener>();
	private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new CopyOnWriteArrayList<AdColonyAdAvailabilityListener>();

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Starts the SDK afresh: earlier listeners and ads are dropped, then each zone's ad loads. */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		sActiveZones.clear();
		sV4VCListeners.clear();
		sAvailabilityListeners.clear();
		for (final String zone : zoneIds) {
			post(new Runnable() {
				@Override
				public void run() {
					sActiveZones.add(zone);
					for (AdColonyAdAvailabilityListener l : sAvailabilityListeners) {
						l.onAdColonyAdAvailabilityChange(true, zone);
					}
				}
			});
		}
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		sV4VCListeners.add(listener);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sAvailabilityListeners.add(listener);
	}

	public static String statusForZone(String zoneId) {
		return sActiveZones.contains(zoneId) ? "active" : "loading";
	}

	/**
	 * Empty here; the real SDK pauses and resumes ads with the activity.
	 */
	public static void pause() {
	}

	public static void resume(Activity activity) {
	}

	static void play(final AdColonyV4VCAd ad, final AdColonyAdListener listener) {
		final boolean success = viewToEnd;
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdColonyAdStarted(ad);
				}
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				for (AdColonyV4VCListener l : sV4VCListeners) {
					l.onAdColonyV4VCReward(new AdColonyV4VCReward(success));
				}
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAdColonyAdAttemptFinished(ad);
				}
			}
		});
	}
}
