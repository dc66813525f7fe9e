/*
 * Placeholder Source that never has anything to show. Every location reports not ready, show and
 * close do nothing and return false, and enable is ignored.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

/**
 * A source that never shows anything.
 */
public class None extends Source {

	public None(PublishingSDKAppInfo appInfo) {
		super(appInfo);
	}
	@Override
	public boolean close() {
		return false;
	}
	
	@Override
	public void enable(boolean enable) {
	}

	@Override
	public boolean isClosedByBackButton() {
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		return false;
	}
	
	@Override
	public boolean show(String location) {
		return false;
	}

}
