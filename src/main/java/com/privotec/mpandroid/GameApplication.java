package com.privotec.mpandroid;

import android.app.Application;

import com.privotec.mobile.acs.services.di.DI;

/**
 * Hands the application context to the game services' injector when the process starts, before
 * MainActivity or a receiver woken in a cold process asks for it.
 */
public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		DI.init(this);
	}
}
