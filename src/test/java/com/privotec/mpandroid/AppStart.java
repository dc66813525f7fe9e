package com.privotec.mpandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

/**
 * The start (README: mvn -q -Pstart test): runs MainActivity as Android would, prints the app's log
 * as it goes and what the services did, then pauses, stops and destroys it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		System.out.println("== starting MainActivity");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		Harness.runUntil(() -> false, 1000);

		System.out.println("== what the services did");
		System.out.println("StartupDelegate got onPSDKReady: " + Harness.logged("MainActivity", "onPSDKReady"));
		PSDKBannersServiceWrapper banners = new PSDKBannersServiceWrapper();
		System.out.println("banners (the game's PSDKBannersServiceWrapper): show " + banners.show() + ", active "
				+ banners.isActive() + ", height " + banners.getAdHeight() + "dp at density " + banners.getDensity()
				+ ", aligned to top " + banners.isAlignedToTop() + ", blocking view needed " + banners.isBlockingViewNeeded()
				+ ", scale scene " + banners.shouldScaleScene());
		Harness.runUntil(() -> false, 100);
		System.out.println("banner in MainActivity's layout: " + banner(app.get()));

		System.out.println("== pausing, stopping and destroying MainActivity");
		app.pause().stop().destroy();
		Harness.runUntil(() -> false, 500);
	}

	/** The AdMob banner in MainActivity's content view: whether it is visible, and its ad's size. */
	static String banner(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AdView) {
				AdView banner = (AdView) content.getChildAt(i);
				ViewGroup.LayoutParams ad = banner.getChildCount() == 0 ? null : banner.getChildAt(0).getLayoutParams();
				return (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden")
						+ (ad == null ? ", no ad loaded" : ", ad " + ad.width + "x" + ad.height + "px");
			}
		}
		return "none";
	}
}
