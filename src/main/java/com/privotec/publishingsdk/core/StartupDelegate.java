/*
 * Callbacks for the SDK's startup stages: a new session, configuration ready, and SDK ready.
 */
package com.privotec.publishingsdk.core;

public interface StartupDelegate {
	void startNewSession();
	void onConfigurationReady();
	void onPSDKReady();
}
