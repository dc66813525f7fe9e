package com.privotec.mobile.acs.services;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Small UI helpers of the game services: permission checks and notices, and the game's immersive
 * full screen.
 */
@Singleton
public class UtilsService
{
	@Inject
	private ApplicationService applicationService;

	public boolean hasPermission(String permission)
	{
		// Outside a binder call this checks the app's own grant.
		return applicationService.getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Call on the UI thread.
	 */
	public void showMissingPermissions(String message)
	{
		Log.w("UtilsService", message);
		// Also logged, so the notice can still be read after the toast is gone.
		Toast.makeText(applicationService.getContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides the status and navigation bars of the window; they come back with a swipe and hide
	 * again.
	 */
	public void hideSystemUI(Window window)
	{
		// The LAYOUT flags lay content out as if the bars were hidden, so their coming back does
		// not resize the window's content.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
