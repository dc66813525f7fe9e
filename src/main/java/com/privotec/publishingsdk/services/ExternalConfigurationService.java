/*
 * Tells whether the buy-me and rate-me popups are enabled.
 */
package com.privotec.publishingsdk.services;

public interface ExternalConfigurationService {
	boolean isBuyMePopupEnabled();
	boolean isRateMePopupEnabled();
}
