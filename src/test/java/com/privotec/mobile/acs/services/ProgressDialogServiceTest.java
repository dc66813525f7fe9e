/*
 * Checks that ProgressDialogService shows its spinner only after a delay, hides it while
 * MainActivity is paused, shows it again on resume, and removes it on hide. The spinner counts as
 * shown when the latest dialog Robolectric has seen is showing and has a ProgressBar as the first
 * child of its content view.
 */
package com.privotec.mobile.acs.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.privotec.mobile.acs.services.di.DI;
import com.privotec.mpandroid.Harness;
import com.privotec.mpandroid.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogServiceTest {

	private ActivityController<MainActivity> mApp = Robolectric.buildActivity(MainActivity.class).create().start().resume();

	@After
	public void tearDown() {
		Harness.finish(mApp);
	}

	/**
	 * Only the latest dialog is checked, so an earlier dialog left showing does not count.
	 */
	private static boolean spinnerShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing()
				&& ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar;
	}

	@Test
	public void spinnerShowsAfterTheDelayAndFollowsPauseAndResume() {
		ProgressDialogService progress = DI.getRootInjector().getInstance(ProgressDialogService.class);
		progress.showProgressDialog(false);
		// The condition never holds, so this only lets the 500 limit pass, and the spinner must
		// not be up yet because its delay has not run out.
		Harness.runUntil(() -> false, 500);
		assertFalse(progress.isProgressDialogShown());
		assertTrue(Harness.runUntil(ProgressDialogServiceTest::spinnerShown, 4000));

		mApp.pause();
		// A short wait lets the pause take effect before the check that the spinner is gone.
		Harness.runUntil(() -> false, 100);
		assertFalse(spinnerShown());
		mApp.resume();
		assertTrue(Harness.runUntil(ProgressDialogServiceTest::spinnerShown, 4000));

		progress.hideProgressDialog();
		Harness.runUntil(() -> false, 100);
		assertFalse(spinnerShown() || progress.isProgressDialogShown());
	}
}
