/*
 * Abstract base for an analytics agent whose constructor and three hooks (configuration refresh,
 * logging an event, ending a timed event) are all empty, so a subclass overrides only what it
 * needs.
 */
package com.privotec.publishingsdk.analytics;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.Map;

public abstract class AnalyticsAgent {

    public AnalyticsAgent(PublishingSDKAppInfo appInfo, Map<String, Object> dic)
    {
    }

    public void onConfigurationFetched(Map<String, Object> dic)
    {

    }

    public void logEvent(String eventName, Map<String, String> parameters, boolean timed){
    }

    public void endTimedEvent(String eventName, Map<String, String> parameters){
    }

}
