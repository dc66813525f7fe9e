/*
 * Robolectric test that PSDKBannersServiceWrapper answers from the publishing SDK's banners once
 * MainActivity is running. Starting the activity must set the wrapper's static mMainActivity to
 * that activity, and a new wrapper must become active within 5000 ms. Showing and hiding through
 * the wrapper must be reflected in the SDK's banners object. The height, density and layout flags
 * must match the display and the SDK's configuration.
 */
package com.privotec.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PSDKBannersServiceWrapperTest {

	private ActivityController<MainActivity> mApp;

	@After
	public void tearDown() {
		// The activity is built inside the test, so mApp stays null if that fails and there is
		// nothing to finish.
		if (mApp != null) {
			Harness.finish(mApp);
		}
	}

	@Test
	public void wrapperAnswersFromTheSdkBanners() {
		mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		assertSame(mApp.get(), PSDKBannersServiceWrapper.mMainActivity);
		PSDKBannersServiceWrapper wrapper = new PSDKBannersServiceWrapper();
		assertTrue(Harness.runUntil(wrapper::isActive, 5000));

		assertTrue(wrapper.show());
		assertTrue(ServiceManager.instance().getBanners().isShown());
		// The height is a fixed 50, while the density must equal the activity's display density
		// exactly.
		assertEquals(50f, wrapper.getAdHeight(), 0);
		assertEquals(mApp.get().getResources().getDisplayMetrics().density, wrapper.getDensity(), 0);
		// psdk.json: bottom, blocking view, no scaling.
		assertFalse(wrapper.isAlignedToTop());
		assertTrue(wrapper.isBlockingViewNeeded());
		assertFalse(wrapper.shouldScaleScene());
		wrapper.hide();
		assertFalse(ServiceManager.instance().getBanners().isShown());
	}
}
