/*
 * Base class whose lifecycle callbacks are all empty, so a subclass overrides only the events it
 * needs; both boolean hooks default to false.
 */
package com.privotec.publishingsdk.core;

import android.content.Intent;

public abstract class AppLifeCycleDelegate {
	public void onDestroy() {
	}
	
	public void onPaused() {
	}
	
	public void onResume(AppLifeCycleResumeState eResumeState) {
	}
	
	public void onStart() {
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	public void onStop() {
	}

	public boolean onBackPressed() {
		return false;
	}
}
