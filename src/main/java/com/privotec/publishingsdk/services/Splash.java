/*
 * Receives the app's readiness signal through a single call.
 */
package com.privotec.publishingsdk.services;

public interface Splash {
	void appIsReady();
}
