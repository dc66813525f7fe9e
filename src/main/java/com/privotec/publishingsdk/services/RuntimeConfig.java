/*
 * Reports configuration status, last error and download progress, and turns relative paths into
 * absolute ones.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface RuntimeConfig {
	RuntimeConfigStatus getStatus();
	PublishingSDKErrors getPSDKLastError();
	int getDownloadPercentage();
	String relativeToAbsolute(String relativePath);
	String getGldVersion();
}
