package com.privotec.mobile.acs.services;

import android.graphics.Bitmap;

/**
 * Captures part of the game's screen for EmailComposerService. The arguments are percentages of
 * the screen; null means no capture could be made.
 */
public interface TakeScreenShotInterface {
	/**
	 * e.g. 50, 0, 50, 100 asks for the right half.
	 */
	Bitmap takeScreenShot(float originX, float originY, float width, float height);
}
