/*
 * Placements by location name: configuration and readiness checks, showing, and close and
 * visibility state.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {
	void enable(boolean enable);
	boolean isLocationConfigured(String location);
	long isLocationReady(String location);
	void reportLocation(String location);
	boolean isClosedByBackButton();
	long show(String location);
	boolean isViewVisible();
}
