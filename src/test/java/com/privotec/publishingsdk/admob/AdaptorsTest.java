/*
 * Drives each AdMob adaptor through AdaptorsExample's request helper on a plain activity and
 * checks the listener's events. Every adaptor in ADAPTORS must load successfully, and each adaptor
 * in the failing table must report exactly one failure with the expected error code when the
 * server parameter is empty.
 */
package com.privotec.publishingsdk.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.google.android.gms.ads.mediation.customevent.CustomEvent;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.privotec.publishingsdk.admob.AdaptorsExample.Listener;

@RunWith(RobolectricTestRunner.class)
public class AdaptorsTest {

	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void eachAdaptorDeliversAnAd() throws Exception {
		for (String[] adaptor : AdaptorsExample.ADAPTORS) {
			Listener listener = new Listener();
			CustomEvent event = AdaptorsExample.request(mActivity, adaptor[0], adaptor[1], listener);
			if (event instanceof CustomEventInterstitial) {
				// Millennial's result reaches AdMob only since fetch comes after setListener.
				AdaptorsExample.showAndClose((CustomEventInterstitial) event, listener);
				// Interstitials must report load, open and close in exactly this order and nothing
				// else.
				assertEquals(adaptor[0], Arrays.asList("onAdLoaded", "onAdOpened", "onAdClosed"), listener.events);
			} else {
				// Banners report one event, a load carrying the ad view, which the listener keeps
				// in ad.
				assertEquals(adaptor[0], 1, listener.events.size());
				assertTrue(adaptor[0], listener.events.get(0).startsWith("onAdLoaded(") && listener.ad != null);
			}
		}
	}

	@Test
	public void failedLoadIsReported() throws Exception {
		// Millennial's interstitial passes the SDK's code on, its banner and InMobi send 0; StartApp
		// fails at once without a server parameter.
		String[][] failing = { { "MillenialInterstitialAdaptor", "1" }, { "MillenialBannerAdaptor", "0" },
				{ "InMobiInterstitialAdaptor", "0" }, { "StartAppBannerAdaptor", "0" } };
		for (String[] adaptor : failing) {
			Listener listener = new Listener();
			AdaptorsExample.request(mActivity, adaptor[0], "", listener);
			// The list must hold only the failure, e.g. onAdFailedToLoad(1) for the Millennial
			// interstitial and onAdFailedToLoad(0) for the others.
			assertEquals(adaptor[0], Arrays.asList("onAdFailedToLoad(" + adaptor[1] + ")"), listener.events);
		}
	}
}
