/*
 * Events, engagement requests and purchase reports the game sends through the SDK's analytics; one
 * logEvent overload also takes a targets value.
 */
package com.privotec.publishingsdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface Analytics {
	void endLogEvent(String event, Object params);
	void logComplexEvent(String event, JSONObject params);
	void logEvent(String event, Map<String, String> params, boolean timed);
	void logEvent(long targets, String event, JSONObject params, boolean timed);
	boolean requestEngagement(String decisionPoint, JSONObject params);
	void reportPurchase(String price, String currency, String itemId);
}
