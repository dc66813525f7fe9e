package com.privotec.mpandroid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

/**
 * Puts the fetched "analytics" section into the back-end stand-in's remote configuration, with a
 * ttAnalytics session key as the server hands it out: one prefix character, then Base64 of
 * "region;stream;accessKey;secretKey;sessionToken;expiry" (expiry in UTC, ending in Z). It is
 * written at run time because the key holds an expiry.
 */
public final class AnalyticsBackEnd {
	private AnalyticsBackEnd() {
	}

	private static String ttKey(long expiryMillis) {
		// Locale.US keeps the digits ASCII whatever the default locale is. The UTC zone matches
		// the literal Z at the end.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String fields = "us-west-2;psdk-analytics;STANDINACCESSKEYID;standin-secret;standin-token;" + sdf.format(new Date(expiryMillis));
		// The leading "1" is the single prefix character; Base64 follows with no line breaks.
		return "1" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
	}

	/** A one-hour session key, as the server issues (expiryMillis < now for an expired one). */
	public static JSONObject analytics(long expiryMillis) throws Exception {
		return new JSONObject().put("geoCode", "US").put("ttAnalytics",
				new JSONObject().put("key", ttKey(expiryMillis)).put("interval", 60));
	}

	/** Merges the section into the served remote configuration, keeping its other sections. */
	public static void serve(JSONObject analytics) throws Exception {
		// Edits the served file in place, so every later fetch sees the change until finish copies
		// the shipped file back.
		File file = new File(BackEnd.start().getRoot(), "remote-config/v3/amazon/com.privotec.mpandroid");
		JSONObject config = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		config.put("analytics", analytics);
		// toString(1) only indents by one space; the content is unchanged.
		Files.write(file.toPath(), config.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	/** Serves the section, clears what the stand-ins kept, and starts MainActivity up to onPSDKReady. */
	public static ActivityController<MainActivity> start(JSONObject analytics) throws Exception {
		serve(analytics);
		// Cleared before the activity is built, so only this start's events are in the lists.
		FlurryAgent.events().clear();
		KinesisRecorder.submitted().clear();
		AppsFlyerLib.reports().clear();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		Harness.runUntil(() -> Harness.logged("MainActivity", "onPSDKReady"), 20000);
		return app;
	}

	/** Starts with a valid key and waits until the TT agent's recorder took the session start. */
	public static ActivityController<MainActivity> start() throws Exception {
		// 3600 * 1000 ms is one hour ahead; the int product 3,600,000 does not overflow.
		ActivityController<MainActivity> app = start(analytics(System.currentTimeMillis() + 3600 * 1000));
		// Without this wait, a test could look for events before the recorder has taken the
		// session start.
		Harness.runUntil(() -> Harness.logged("TTAnalyticsAgent", "\"type\":\"sessionStart\""), 10000);
		return app;
	}

	/** Ends the app unless a test already did, and serves the shipped remote configuration again. */
	public static void finish(ActivityController<MainActivity> app) throws Exception {
		// A test may already have destroyed the activity, and finishing it twice is avoided.
		if (app != null && !app.get().isDestroyed()) {
			Harness.finish(app);
		}
		String remote = "remote-config/v3/amazon/com.privotec.mpandroid";
		Files.copy(new File("src/test/backend", remote).toPath(), new File(BackEnd.start().getRoot(), remote).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** Which agents an event reached: F (Flurry), T (the Kinesis recorder), D (DeltaDNA's collect URL). */
	public static String reached(String event) {
		String json = "\"eventName\":\"" + event + "\"";
		// Matches the whole name: "logEvent X " with params or "logEvent X" alone, so an event
		// whose name merely starts with X does not count.
		boolean flurry = FlurryAgent.events().stream().anyMatch(e -> e.startsWith("logEvent " + event + " ") || e.equals("logEvent " + event));
		boolean recorder = Harness.logged("TTAnalyticsAgent", json);
		boolean collect = BackEnd.start().posts().stream().anyMatch(p -> p.startsWith("/deltadna/collect/") && p.contains(json));
		// For example, "FT" means Flurry and the recorder got the event but the collect URL did
		// not.
		return (flurry ? "F" : "") + (recorder ? "T" : "") + (collect ? "D" : "");
	}
}
