/*
 * Fetches AppShelf configuration over HTTP through HttpConnector, either from a given address or
 * from one built out of the app, store, orientation, location and language values.
 */
package com.privotec.publishingsdk.monetization.appshelf;

import com.privotec.publishingsdk.core.HttpConnector;

public class AppShelfServer {
	
	public String getAppShelfConfiguration(String configurationUrl) {
		HttpConnector httpConnector = new HttpConnector(null);
		return httpConnector.startDownload(configurationUrl);
	}

	/**
	 * Returns the downloaded response, not the address. Location and language are left out of the
	 * query when null; the other values are appended as given.
	 */
	public String getAppShelfConfigurationUrl(String location, String appId, String store, String language, String serverDomain, String orientation) {
		HttpConnector httpConnector = new HttpConnector(null);
		StringBuilder getAppShelfConfigurationUrl = new StringBuilder();
		getAppShelfConfigurationUrl.append("http://").append(serverDomain).append("/app-shelf/?AppId=").append(appId).append("&store=").append(store)
				.append("&orientation=").append(orientation);
		if (location != null)
			getAppShelfConfigurationUrl.append("&location=").append(location);
		if (language != null)
			getAppShelfConfigurationUrl.append("&language=").append(language);
		return httpConnector.startDownload(getAppShelfConfigurationUrl.toString());
	}
}
