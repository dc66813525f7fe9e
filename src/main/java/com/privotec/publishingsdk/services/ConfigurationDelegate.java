/*
 * Callback for when the configuration has finished loading.
 */
package com.privotec.publishingsdk.services;

public interface ConfigurationDelegate {
	void onConfigurationLoaded();
}
