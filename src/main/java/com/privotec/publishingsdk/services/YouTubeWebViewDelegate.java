/*
 * Callbacks for load, error and close, and for each thumbnail download's result.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ConnectorStatus;

public interface YouTubeWebViewDelegate {
	void onLoad();
	void onError();
	void onClose();
	void onImageDownload(String videoId, String thumbUrl, boolean success, ConnectorStatus status);
}
