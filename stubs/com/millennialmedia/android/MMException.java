// Stand-in for the Millennial Media 5.x SDK's request error (com.millennialmedia.android.MMException).
package com.millennialmedia.android;

public class MMException extends Exception {
	private final int mCode;

	MMException(int code) {
		super("Millennial request failed, code " + code);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
