/*
 * Holds two lookups of location configuration by package name, both of which return null, and a
 * helper that turns a flat JSON object into a map of string values.
 */
package com.privotec.publishingsdk.monetization.locationmgr;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationMgrServer {

	private static final String TAG = LocationMgrServer.class.getSimpleName();
		
	public Map<String, String> getDefaultConfiguration(String packageName) {
		return null;
	}
	
	public Map<String, String> getConfiguration(String packageName) {
		return null;
	}
	
	/**
	 * Each top-level key is read with getString. On any JSONException the error is logged and null
	 * is returned, so a partly filled map is never handed back.
	 */
	private Map<String, String> parseConfiguration(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			Map<String, String> map = new HashMap<String, String>(json.length());
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, json.getString(key));
			}
			return map;
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse location configuration, exception: "+e.getMessage());			
		}
		return null;
	}
	
}
