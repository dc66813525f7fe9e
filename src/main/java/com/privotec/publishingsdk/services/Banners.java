/*
 * Shows and hides banner ads and reports their state, height and layout needs.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
	boolean show();
	void hide();
	boolean isShown();
	boolean isActive();
	float getAdHeight();
	boolean isAlignedToTop();
	boolean isBlockingViewNeeded();
	boolean shouldScaleScene();
}
