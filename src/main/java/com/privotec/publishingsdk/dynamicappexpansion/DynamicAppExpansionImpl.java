package com.privotec.publishingsdk.dynamicappexpansion;

import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.DynamicAppExpansion;
import com.privotec.publishingsdk.services.DynamicAppExpansionDelegate;

import java.util.Map;

/**
 * Dynamic app expansion, built by ServiceManager from the psdk.json section "dynamicAppExpansion"
 * when the app registered its DynamicAppExpansionDelegate. It keeps what it is initialized with;
 * the game reads the section's expansions through ServiceManager.getDynamicAppExpansionContentMap().
 */
public class DynamicAppExpansionImpl implements DynamicAppExpansion {
	private static final String TAG = DynamicAppExpansionImpl.class.getSimpleName();

	private String mStore;
	private Map<String, Object> mConfig;

	/**
	 * Empty; all state comes from initialize.
	 */
	public DynamicAppExpansionImpl() {
	}

	/**
	 * appInfo and delegate are not kept. config must not be null, since its "expansions" entry is
	 * read for the log.
	 */
	public void initialize(String store, PublishingSDKAppInfo appInfo, Map<String, Object> config, DynamicAppExpansionDelegate delegate) {
		mStore = store;
		mConfig = config;
		Log.d(TAG, "initialized for store " + mStore + ", expansions: " + mConfig.get("expansions"));
	}
}
