// Stand-in for the AppsFlyer attribution SDK's legacy static API (com.appsflyer.AppsFlyerLib),
// which no registry serves. It keeps each launch report and in-app event it is given in memory,
// where a run can print them; nothing is sent anywhere.
package com.appsflyer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;

public final class AppsFlyerLib {
	private static final List<String> sReports = new CopyOnWriteArrayList<String>();
	private static volatile String sKey;
	private static volatile String sCustomerUserId;
	private static volatile String sCurrencyCode;

	private AppsFlyerLib() {
	}

	public static void setCustomerUserId(String id) {
		sCustomerUserId = id;
	}

	public static void setAppsFlyerKey(String key) {
		sKey = key;
	}

	public static void setCurrencyCode(String currencyCode) {
		sCurrencyCode = currencyCode;
	}

	public static void sendTracking(Context context) {
		sReports.add("launch key=" + sKey + " customerUserId=" + sCustomerUserId);
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		sReports.add(eventName + " value=" + eventValue + " currency=" + sCurrencyCode + " key=" + sKey);
	}

	// What a run prints: the reports given so far.
	public static List<String> reports() {
		return sReports;
	}
}
