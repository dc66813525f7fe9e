package com.privotec.publishingsdk.admob;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.mpandroid.Harness;

/**
 * The AdMob adaptors' example (README: mvn -q test -Dtest=AdaptorsExample). It plays the Google
 * Mobile Ads SDK's part: creates each adaptor by class name, asks it for an ad with a listener and
 * prints what the listener gets; interstitials are then shown (the stand-ins close them at once).
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptorsExample {
	/**
	 * Pairs of adaptor class name in this package and the server parameter AdMob passes. Names
	 * must match the classes exactly, spelling included; the StartApp parameter holds two values
	 * joined by ';'.
	 */
	static final String[][] ADAPTORS = { { "InMobiBannerAdaptor", "inmobi-site" }, { "MillenialBannerAdaptor", "mm-apid" },
			{ "StartAppBannerAdaptor", "app-id;developer-id" }, { "InMobiInterstitialAdaptor", "inmobi-site" },
			{ "MillenialInterstitialAdaptor", "mm-apid" } };

	/** AdMob's listener for one request: keeps (and prints) what it gets. */
	static class Listener implements CustomEventBannerListener, CustomEventInterstitialListener {
		/**
		 * Callbacks in the order they arrived; both tests compare this list.
		 */
		final List<String> events = new ArrayList<String>();
		View ad;

		private void got(String event) {
			events.add(event);
			System.out.println("  listener got " + event);
		}

		public void onAdLoaded(View view) {
			// Kept so a banner test can check that a view was delivered.
			ad = view;
			got("onAdLoaded(" + view.getClass().getSimpleName() + ")");
		}

		public void onAdLoaded() {
			got("onAdLoaded");
		}

		public void onAdFailedToLoad(int errorCode) {
			got("onAdFailedToLoad(" + errorCode + ")");
		}

		public void onAdOpened() {
			got("onAdOpened");
		}

		public void onAdClosed() {
			got("onAdClosed");
		}

		public void onAdClicked() {
			got("onAdClicked");
		}

		public void onAdLeftApplication() {
			got("onAdLeftApplication");
		}
	}

	/** Loads the adaptor by name, as AdMob does, asks it for an ad and waits for the answer. */
	static CustomEvent request(Activity activity, String adaptor, String serverParameter, Listener listener) throws Exception {
		// The adaptor needs a no-argument constructor, as AdMob creates it by reflection; an
		// unknown name throws ClassNotFoundException.
		CustomEvent event = (CustomEvent) Class.forName("com.privotec.publishingsdk.admob." + adaptor)
				.getDeclaredConstructor().newInstance();
		// Anything that is not a banner is treated as an interstitial.
		if (event instanceof CustomEventBanner) {
			((CustomEventBanner) event).requestBannerAd(activity, listener, serverParameter, AdSize.BANNER, null, null);
		} else {
			((CustomEventInterstitial) event).requestInterstitialAd(activity, listener, serverParameter, null, null);
		}
		// The result is ignored: if the adaptor stays silent for 2 s, this returns with no events
		// and the caller's assertions report it.
		Harness.runUntil(() -> !listener.events.isEmpty(), 2000);
		return event;
	}

	/** Shows a loaded interstitial and waits until it is closed. */
	static void showAndClose(CustomEventInterstitial interstitial, Listener listener) {
		interstitial.showInterstitial();
		// As in request, a timeout is not reported here; the caller checks the events.
		Harness.runUntil(() -> listener.events.contains("onAdClosed"), 2000);
	}

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume before any adaptor sees it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String[] adaptor : ADAPTORS) {
			System.out.println("== AdMob asks " + adaptor[0] + " for an ad, server parameter \"" + adaptor[1] + "\"");
			Listener listener = new Listener();
			CustomEvent event = request(activity, adaptor[0], adaptor[1], listener);
			if (event instanceof CustomEventInterstitial) {
				System.out.println("  AdMob shows it");
				showAndClose((CustomEventInterstitial) event, listener);
			}
			// Each adaptor is destroyed before the next one is asked.
			event.onDestroy();
		}
	}
}
