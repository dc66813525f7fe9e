package com.privotec.mpandroid;

import android.app.Application;
import android.content.Context;

import com.privotec.mobile.acs.services.di.DI;

/**
 * Hands the application context to the game services' injector when the process starts, before
 * MainActivity or a receiver woken in a cold process asks for it: as soon as the application is
 * attached, since a receiver may be created before onCreate (Robolectric creates the manifest's
 * receivers then).
 */
public class GameApplication extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// After super, so the base context is attached; DI keeps the application itself as its
		// context.
		DI.init(this);
	}
}
