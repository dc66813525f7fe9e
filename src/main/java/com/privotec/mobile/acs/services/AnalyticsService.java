/*
 * Sends analytics events through the publishing SDK's Analytics object, which is reached through
 * ServiceManager.instance(). Every logging overload builds a string-to-string map of parameters
 * and passes it to the map-based logEventWithParams, which converts the map to a JSONObject.
 * endTimedEvent closes a timed event and sends an empty map with it. The comma-list overload also
 * appends the current level and caps the parameters at ten. If either the ServiceManager or its
 * Analytics is null, events are dropped without error.
 */
package com.privotec.mobile.acs.services;

import android.app.Activity;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.ServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One shared instance is kept under the injector. The public static strings are event names,
 * parameter names and fixed values for callers to pass in.
 */
@Singleton
public class AnalyticsService {
	/**
	 * Static fields are initialised in declaration order, so this prefix must stay above the event
	 * names built from it. None of them is final, so changing the prefix later does not rename
	 * events that were already built.
	 */
	static public String FLURRY_EVENT_ACS_PREFIX = "TT_";
	static public String FLURRY_PARAM_PAGE_NUMBER = "Page Number";
    static public String FLURRY_PARAM_AD_IMAGE_NAME = "Ad Image Name";
    static public String FLURRY_PARAM_ZONE = "Zone";

	static public String FLURRY_EVENT_APPLICATION_SHELF_APP_STORE = FLURRY_EVENT_ACS_PREFIX + "Application Shelf - Open App Store";
	static public String FLURRY_EVENT_APPLICATION_SHELF_INSTALLED = FLURRY_EVENT_ACS_PREFIX + "Application Shelf - Open Installed App";
	static public String FLURRY_PARAM_APP_NUMBER = "App Number";
	static public String FLURRY_PARAM_APP_NAME =  "App Name";
    static public String FLURRY_EVENT_TOTAL_INAPP_PURCHASE = FLURRY_EVENT_ACS_PREFIX + "Total In-App Purchase";
    static public String FLURRY_EVENT_MULTIPLE_PURCHASE = FLURRY_EVENT_ACS_PREFIX + "Multiple Purchase";
    static public String FLURRY_EVENT_INSTALLED_APPS_NUM = FLURRY_EVENT_ACS_PREFIX + "Number Of Installed Apps";
	static public String FLURRY_PARAM_INAPP_ACTION = "Action";
	static public String FLURRY_PARAM_NUM_SESSION_ACTIVATION = "Game Session Number";
	static public String FLURRY_PARAM_SESSION_DURATION = "Session duration";
    static public String FLURRY_PARAM_LOCAL_TIME = "Local Time";
    static public String FLURRY_PARAM_TIME_DIFF_PURCHASES = "Time Diff Between purchases";
    static public String FLURRY_EVENT_SCENE_DIALOG_PREFIX = FLURRY_EVENT_ACS_PREFIX + "Scene Name_Dialog Name";
	static public String FLURRY_EVENT_SCENE_DURATION = FLURRY_EVENT_ACS_PREFIX + "Scene Duration";
	static public String FLURRY_PARAM_GAME_DURATION= "Game duration";
	static public String FLURRY_PARAM_LEVEL_ID= "Level_ID";
	static public String LEVEL_SCORE_NAME= "LevelProgression";


    static public String FLURRY_VALUE_CANCELED_NO_INTERNET = "Canceled - no Internet connection";
    static public String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Purchase completed successfully - after purchase request";
    static public String FLURRY_VALUE_PURCHASE_COMPLETED_SUCCESSFUL = "Purchase completed successfully";
    static public String FLURRY_VALUE_PURCHASE_COMPLETED_ALREADY_ENTITLED = "Purchase already entitled";
    static public String FLURRY_VALUE_PURCHASE_INVALID_SKU = "Purchase failed due to invalid SKU";
    static public String FLURRY_VALUE_PURCHASE_FAILED = "Purchase failed";
    static public String FLURRY_VALUE_BILLING_NOT_SUPPORTED= "Google Play billing not supported";
    static public String FLURRY_EVENT_BACK_PRESSED = FLURRY_EVENT_ACS_PREFIX + "Back Pressed";
    static public String FLURRY_PARAM_OPERATION_TYPE = "Operation Type";
    static public String FLURRY_VALUE_SHOW_EXIT_DIALOG = "show exit dialog";
    static public String FLURRY_VALUE_START_BOOKSHELF = "start bookshelf";
    static public String FLURRY_VALUE_HIDE_EXIT_DIALOG = "hide exit dialog";
    static public String FLURRY_EVENT_EXIT_DIALOG_YES = FLURRY_EVENT_ACS_PREFIX + "exit dialog - user pressed yes";
    static public String FLURRY_EVENT_EXIT_DIALOG_NO = FLURRY_EVENT_ACS_PREFIX + "exit dialog - user pressed no";
    static public String FLURRY_EVENT_EXIT_ON_SECOND_BACK = FLURRY_EVENT_ACS_PREFIX + "exit - user pressed back twice";
    static public String FLURRY_EVENT_SCREEN_RESOLUTION = FLURRY_EVENT_ACS_PREFIX + "Screen Resolution";
    static public String FLURRY_PARAM_SCREEN_WIDTH ="Screen width" ;
    static public String FLURRY_PARAM_SCREEN_HEIGHT = "Screen height";
    static public String FLURRY_EVENT_INAPP_CONSUMABLE_ITEM_PURCHASE_PREFIX = FLURRY_EVENT_ACS_PREFIX + "InAppConsumablePurchase";
    static public String FLURRY_PARAM_CONSUMABLE_COUNT = "Consume Count";
    static public String FLURRY_PARAM_CONSUMABLE_GAME_TIME_BETWEEN_PURCHASES = "Game Time Between Consume";
    static public String FLURRY_EVENT_DEVICE_INFO = FLURRY_EVENT_ACS_PREFIX + "Device Info";
    static public String FLURRY_PARAM_DEVICE_IDIOM = "Device Idiom";
    static public String FLURRY_PARAM_DEVICE_MODEL = "Device Model";
    static public String FLURRY_PARAM_DEVICE_SYSTEM_VERSION = "System Version";
    static public String FLURRY_VALUE_DEVICE_IDIOM_TABLET = "Tablet";
    static public String FLURRY_VALUE_DEVICE_IDIOM_MINI_TABLET = "Mini Tablet";
    static public String FLURRY_VALUE_DEVICE_IDIOM_PHONE = "Phone";
    static public String FLURRY_EVENT_MUTE_ALERT = FLURRY_EVENT_ACS_PREFIX + "Mute Pop-up Button Clicked";
    static public String FLURRY_PARAM_MUTE_ALERT_BUTTON = "Button Name";
    static public String FLURRY_VALUE_MUTE_ALERT_BUTTON_OK = "Ok";
    static public String FLURRY_VALUE_MUTE_ALERT_BUTTON_DONT_SHOW_AGAIN = "Don't Show Again";

	@Inject
	ApplicationService applicationService;
	
	Activity mainActivity;
	
	/**
	 * Ends a timed event that a logging call started with timed set to true. No parameters are
	 * sent with the end.
	 */
	public void endTimedEvent(String eventName)
	{
		Map<String, String> params = new HashMap<String, String>();
		ServiceManager sm = ServiceManager.instance();
		// Both lookups are null-checked, so a call made before the SDK is ready is ignored without
		// error.
		if (sm != null) {
			Analytics analytics = sm.getAnalytics();
			if (analytics != null) {
				analytics.endLogEvent(eventName, params);
			}
		}
	}

	/**
	 * These convenience overloads each put their pairs into a fresh HashMap. Repeating a parameter
	 * name keeps only the last value given.
	 */
	public void logEvent (String eventName, boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		logEventWithParams(eventName, params, timed);
	}

	public void logEventWithParam (String eventName, String paramName, String paramValue, boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		logEventWithParams(eventName, params, timed);
	}

	public void logEventWithParam2 (String eventName, String paramName, String paramValue, String paramName2, String paramValue2,boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		params.put(paramName2, paramValue2);
		logEventWithParams(eventName, params, timed);
	}

	public void logEventWithParam3 (String eventName, String paramName, String paramValue, String paramName2, String paramValue2, String paramName3, String paramValue3,boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(paramName, paramValue);
		params.put(paramName2, paramValue2);
		params.put(paramName3, paramValue3);
		logEventWithParams(eventName, params, timed);
	}

	/**
	 * Takes names and values as comma-separated strings and pairs them by position. For example,
	 * names "A,B" with values "1,2" give A=1 and B=2. String.split drops trailing empty pieces, so
	 * "1,2," yields two values.
	 */
	public void logEventWithParams (String eventName, String paramNamesList, String paramValuesList, boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		List<String> paramNames= new  ArrayList<String>(Arrays.asList(paramNamesList.split(",")));
		List<String> paramValues= new  ArrayList<String>(Arrays.asList(paramValuesList.split(",")));
		// With fewer than ten names, Level_ID is appended from the native game data, so nine names
		// become ten. A call with ten or more names gets no level.
		if(paramNames.size()<10){
			GameDataManagerWrapperJni gameDataWrapper =  new GameDataManagerWrapperJni();
			int currentLevel = gameDataWrapper.getLevel();
			paramNames.add(FLURRY_PARAM_LEVEL_ID);
			paramValues.add(String.valueOf(currentLevel));


		}
		// This is reached only when the caller passed more than ten names. Names and values are
		// removed from the end together until ten remain, so twelve names lose the last two, and
		// each removal is logged.
		if(paramNames.size()>10) {
			android.util.Log.e("logEventWithParams","logEventWithParams : EXCEEDED 10 PARAMETERS!");
			while (paramNames.size()>10){
				int size =paramNames.size();
				String keyName=  paramNames.get(size - 1);
				String valueName=  paramValues.get(size - 1);
				android.util.Log.e("logEventWithParams","logEventWithParams removed key "+keyName+" and value" + valueName);
				paramNames.remove(size - 1);
				paramValues.remove(size - 1);
			}

		}
		// A later duplicate of a name overwrites the earlier one in the map.
		for (int i = 0; i < paramNames.size(); i++) {
			params.put(paramNames.get(i), paramValues.get(i));
		}
		logEventWithParams(eventName, params, timed);
	}

	/**
	 * Every logging overload ends here. The map becomes a JSONObject and is handed to
	 * Analytics.logEvent with the timed flag, which callers pair with endTimedEvent for the same
	 * event name.
	 */
	public void logEventWithParams (String eventName, Map<String, String> params, boolean timed) {
		ServiceManager sm = ServiceManager.instance();
		if (sm != null) {
			Analytics analytics = sm.getAnalytics();
			if (analytics != null) {
				JSONObject paramsJson = new JSONObject(params);
				analytics.logEvent(1L, eventName, paramsJson, timed);
			}
		}
	}

	/**
	 * Works like the comma-list form but adds no level parameter and applies no ten-parameter cap.
	 * The names list drives the loop, so extra values are ignored.
	 */
	public void logEventWithParamsDict (String eventName, List<String> paramNames, List<String> paramValues, boolean timed) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < paramNames.size(); i++) {
			params.put(paramNames.get(i), paramValues.get(i));
		}
		logEventWithParams(eventName, params, timed);
	}

	
	/**
	 * Keeps a reference to the given activity for the lifetime of this singleton.
	 */
	public void setMainActivity(Activity mainActivityIn)
	{
		this.mainActivity = mainActivityIn;
	}
}
