/*
 * Callbacks per location for load, load failure, show, show failure and close; most of them carry
 * a long of attributes.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationMgrDelegate {
	void onLocationLoaded(String location, long attrs);
	void onLocationFailed(String location, PublishingSDKErrors error);
	void onShown(String location, long attrs);
	void onShowFailed(String location, long attrs);
	void onClosed(String location, long attrs);
}
