package com.privotec.publishingsdk.gld;

import android.content.Context;
import android.util.Log;

import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.services.GameLevelData;

/**
 * The game's level data service, built by ServiceManager for the gameLevelData section right
 * after the RuntimeConfig that downloads and installs the level bundle (see
 * ServiceManager.getRuntimeConfig()). It keeps the language the levels are read in, which follows
 * ServiceManager.setLanguage, and the shipped levels' base folder.
 */
public class GameLevelDataImpl implements GameLevelData, Language {
	private static final String TAG = GameLevelDataImpl.class.getSimpleName();

	private String mLanguage;
	private String mLocalBaseDir;

	/**
	 * The context is not kept; both fields stay null until init.
	 */
	protected GameLevelDataImpl(Context context) {
	}

	/**
	 * May be called again; it replaces both values.
	 */
	public void init(String language, String localBaseDir) {
		mLanguage = language;
		mLocalBaseDir = localBaseDir;
		Log.d(TAG, "init: language " + mLanguage + ", local base dir " + mLocalBaseDir);
	}

	@Override
	public void setLanguage(String language) {
		mLanguage = language;
		Log.d(TAG, "setLanguage: " + mLanguage);
	}
}
