/*
 * Queries for the customer user id, an API key and whether a session is active.
 */
package com.privotec.publishingsdk.core;

public interface AnalyticsExt {
	String getCustomerUserId();
	String getFlurryAPIKey();
	boolean isFlurrySessionActive();
}
