/*
 * Callback told whether a configuration fetch succeeded or not.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationFetcherDelegate {
	void onConfigurationFetched(boolean succeeded);
}
