/*
 * Fetches configuration by type, notifies delegates, and looks up dictionaries and strings by key.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

public interface ConfigurationFetcher {
	void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate);
	void addConfigurationType(String type);
	Map<String, Object> getDictionary(String key);
	String getString(String key);
}
