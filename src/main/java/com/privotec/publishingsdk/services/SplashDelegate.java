/*
 * Told when the splash is added and when it is removed.
 */
package com.privotec.publishingsdk.services;

public interface SplashDelegate {
	void onSplashAdded();
	void onSplashRemoved();
}
