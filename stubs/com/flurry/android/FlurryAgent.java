// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent), which no registry serves.
// It keeps the session state and every event it is given in memory, where a run can print them;
// nothing is sent anywhere.
package com.flurry.android;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;

public final class FlurryAgent {
	private static final List<String> sEvents = new CopyOnWriteArrayList<String>();
	private static volatile String sApiKey;
	private static volatile boolean sSessionActive;

	private FlurryAgent() {
	}

	/**
	 * Ignored here; the real agent reports uncaught exceptions when this is true.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void init(Context context, String apiKey) {
		sApiKey = apiKey;
	}

	public static void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		sSessionActive = true;
	}

	public static void onEndSession(Context context) {
		sSessionActive = false;
	}

	public static boolean isSessionActive() {
		return sSessionActive;
	}

	public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
		sEvents.add("logEvent " + eventName + " " + new TreeMap<String, String>(params) + (timed ? " timed" : ""));
	}

	public static void logEvent(String eventName, boolean timed) {
		sEvents.add("logEvent " + eventName + (timed ? " timed" : ""));
	}

	public static void endTimedEvent(String eventName, Map<String, String> params) {
		sEvents.add("endTimedEvent " + eventName + (params != null ? " " + new TreeMap<String, String>(params) : ""));
	}

	// What a run prints: the events given so far, and the key the session runs with.
	public static List<String> events() {
		return sEvents;
	}

	public static String apiKey() {
		return sApiKey;
	}
}
