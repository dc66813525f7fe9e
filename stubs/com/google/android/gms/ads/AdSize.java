// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads): an ad slot's size in dp.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike Google Mobile Ads' AdSize, only BANNER exists and the constructor is private.
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	private AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidthInPixels(Context context) {
		return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
	}
}
