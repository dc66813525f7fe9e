/*
 * Checks how the banner service places and shows its ad view. With a registered layout and
 * delegate, the banner is added to the activity's content view and its height is reported once it
 * loads. If either is missing, no banner service is built. A start that fails while adding the
 * banner fails again when repeated. Each test owns its activity or resets the static banner
 * registration so the next test starts clean.
 */
package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdView;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.Banners;
import com.privotec.publishingsdk.services.BannersDelegate;

@RunWith(RobolectricTestRunner.class)
public class BannersImplTest {

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	@Test
	public void bannerLoadsInMainActivityLayoutAndShowsOnlyWhileShown() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Banners banners = ServiceManager.instance().getBanners();
		ViewGroup layout = mApp.get().findViewById(android.R.id.content);
		// The banner is expected as the last child the SDK appended to the content view.
		AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertEquals(View.GONE, banner.getVisibility());
		// Before the ad has loaded the reported height is 0; after loading it becomes 50.
		assertEquals(0f, banners.getAdHeight(), 0);

		// Waits up to 5 seconds for the ad to load before checking its content and height.
		assertTrue(Harness.runUntil(banners::isActive, 5000));
		assertEquals(1, banner.getChildCount());
		assertEquals(50f, banners.getAdHeight(), 0);
		assertTrue(banners.show());
		assertTrue(banners.isShown());
		assertEquals(View.VISIBLE, banner.getVisibility());
		banners.hide();
		assertFalse(banners.isShown());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void bannersSkippedWithoutLayoutOrDelegate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup layout = activity.findViewById(android.R.id.content);
		BannersDelegate delegate = new BannersDelegate() {
		};
		// Each row is a layout and delegate pair with at least one of them null, so every start is
		// expected to skip the banner service.
		Object[][] registered = { { null, null }, { layout, null }, { null, delegate } };
		for (Object[] r : registered) {
			ServiceManager.setBannersDelegateAndLayout((ViewGroup) r[0], (BannersDelegate) r[1]);
			ServiceManager sm = ServiceManager.start(activity, null);
			assertNotNull(sm);
			assertNull(sm.getBanners());
			// Destroys this manager before the next row starts another one on the same activity.
			sm.getAppLifeCycleMgr().onDestroy();
		}
		// No row may leave a banner view behind in the layout.
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void aStartThatFailedWhilePlacingTheBannerFailsAgainWhenStartedOnceMore() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		// a scroll view holds one child, so the banner can't be added to it
		ScrollView layout = new ScrollView(activity);
		layout.addView(new View(activity));
		ServiceManager.setBannersDelegateAndLayout(layout, activity);
		// setup is static, since it is invoked with a null receiver; its arguments are the JSON
		// configuration, the activity, the startup delegate and a string passed here as null.
		Method setup = ServiceManager.class.getDeclaredMethod("setup", String.class, Activity.class,
				StartupDelegate.class, String.class);
		setup.setAccessible(true);
		String json = "{\"global\":{\"store\":\"amazon\",\"language\":\"en\",\"orientation\":\"landscape\"},"
				+ "\"configurationFetcher\":{\"serverDomain\":\"localhost:18443\"},\"banners\":{\"included\":true}}";
		try {
			// Both calls return null, so the first failure does not leave a half-started manager
			// that the second call would hand back.
			assertNull(setup.invoke(null, json, activity, activity, null));
			assertNull(setup.invoke(null, json, activity, activity, null));
		} finally {
			// Clears the static registration so the scroll view does not leak into later tests.
			ServiceManager.setBannersDelegateAndLayout(null, null);
		}
	}
}
