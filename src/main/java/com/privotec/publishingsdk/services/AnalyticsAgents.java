/*
 * Analytics for the game: plain and timed event logging, engagement requests at a decision point,
 * session and lifecycle forwarding, configuration updates, and the enabled analytics services as a
 * boolean array.
 */
package com.privotec.publishingsdk.services;

import java.util.Map;

import org.json.JSONObject;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

public interface AnalyticsAgents {
	boolean endTimedEvent(String event, JSONObject params);
	boolean[] getAnalyticsServices();
	String getCustomerUserId();
	String getFlurryAPIKey();
	boolean isFlurrySessionActive();
	boolean logEvent(String event, JSONObject params, boolean timed);
	void onConfigurationFetched(Map<String, Object> config);
	void onPaused();
	void onResume(AppLifeCycleResumeState state);
	void onStart();
	void onStop();
	boolean requestEngagement(String decisionPoint, JSONObject params);
	void setAnalyticsServices(boolean[] services);
	void startNewSession();
	void syncSendRecords();
}
