/*
 * Receives the two readiness changes, onPsdkReady and onPsdkNotReady.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgrInternal {
	void onPsdkReady();
	void onPsdkNotReady();
}
