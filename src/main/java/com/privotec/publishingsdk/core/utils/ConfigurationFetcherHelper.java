/*
 * Reads configuration values by key from two layers: the dictionary the shared
 * ConfigurationFetcher holds for this helper's type, and a local map given at construction. get
 * looks in the fetcher layer first and falls back to the local map when the key is missing there
 * or holds JSONObject.NULL. Every typed getter goes through get and keeps a value only when its
 * runtime class matches exactly. Constructing with a type registers that type, and the optional
 * delegate, with the fetcher before any lookup.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherHelper {
    private static final String TAG = ConfigurationFetcherHelper.class.getSimpleName();
    private Map<String, Object> mConfig;
    private ConfigurationFetcher mConfigurationFetcher;
    private String mType;

    public ConfigurationFetcherHelper(Map<String, Object> config, String type, ConfigurationFetcherDelegate delegate)
    {
        mType = type;
        mConfig = config;
        // With a null type no fetcher is kept, so lookups read only the local map and the delegate
        // is not registered.
        if (type != null){
            mConfigurationFetcher = ServiceManager.instance().getConfigurationFetcher();
            mConfigurationFetcher.addConfigurationType(type);
            if (delegate != null)
                mConfigurationFetcher.addConfigurationFetcherDelegate(delegate);
        }
    }

    public ConfigurationFetcherHelper(JSONObject json, String type, ConfigurationFetcherDelegate delegate)
    {
        // The map constructor runs first with an empty map, so type registration happens before
        // the JSON keys are copied.
        this(new HashMap<String, Object>(), type, delegate);

        // names() returns null for an object with no keys; an empty JSONObject gives an empty map.
        JSONArray jsonArray = json.names();
        for (int i=0; jsonArray != null && i < jsonArray.length(); i++){
            try{
                String key = jsonArray.getString(i);
                // Only top-level keys are copied; nested objects and arrays stay in the map as
                // JSONObject and JSONArray values.
                mConfig.put(key, json.get(key));
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Failed to create mConfig from JSONArray - " + e.toString());
            }
        }
    }

    /**
     * Returns null when no fetcher is held, which makes get go straight to the local map.
     */
    private Map<String, Object> getTypeDictionary(String key){
        if (mConfigurationFetcher != null){
            return mConfigurationFetcher.getDictionary(key);
        }
        return null;
    }

    public Object get(String key) {
        Object obj = null;
        Map<String, Object> dic = getTypeDictionary(mType);
        if (dic != null)
            obj = dic.get(key);
        // Example: if the fetcher dictionary maps "x" to JSONObject.NULL and the local map maps
        // "x" to 5, get("x") returns 5.
        if ((obj == null || obj == JSONObject.NULL) && mConfig != null)
        {
            obj = mConfig.get(key);
        }
        return obj;
    }

    public boolean getBool(String key, boolean defaultValue){
        Object obj = get(key);
        // The match is on the boxed class, so a value stored as the string "true" returns the
        // default.
        if (obj != null && obj instanceof Boolean) {
            try {
                defaultValue = (Boolean) obj;
            }
            catch (RuntimeException e) {
                Log.e(TAG, "failed to parse boolean for key "+ key);
            }
        }
        return defaultValue;
    }

    public Map<String, Object> getDictionary(String key)
    {
        Object obj = get(key);
        // Conversion is done by ServiceManager; a JSONException there is logged and null is
        // returned.
        if (obj != null && obj instanceof JSONObject)
        {
            try {
                return ServiceManager.instance().JsonObjectToMap((JSONObject) obj);
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse sub dictionary");
            }
        }
        return null;
    }

    public int getInt(String key, int defaultValue){
        Object obj = get(key);
        // Only an Integer matches; a Long or Double value, even a whole number, returns the
        // default.
        if (obj != null && obj instanceof Integer) {
            try {
                defaultValue = (Integer) obj;
            }
            catch (RuntimeException e) {
                        Log.e(TAG, "failed to parse integer for key "+ key);
            }
        }
        return defaultValue;
    }

    public JSONArray getJSONArray(String key){
        JSONArray jArr = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONArray) {
            try {
                jArr = (JSONArray) obj;
            }
            catch (RuntimeException e) {
                        Log.e(TAG, "failed to parse array for key "+ key);
            }
        }
        return jArr;
    }

    public JSONObject getJSONObject(String key){
        JSONObject jSon = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            try {
                jSon = (JSONObject) obj;
            }
            catch (RuntimeException e) {
                        Log.e(TAG, "failed to parse json for key "+ key);
            }
        }
        return jSon;
    }
    public long getLong(String key, long defaultValue){
        Object obj = get(key);
        // Only a Long matches, so a number stored as Integer, such as 42, returns the default
        // rather than 42L.
        if (obj != null && obj instanceof Long) {
            try {
                defaultValue = (Long) obj;
            }
            catch (RuntimeException e) {
                        Log.e(TAG, "failed to parse long for key "+ key);
            }
        }
        return defaultValue;
    }
    public Map<String, Object> getMap(){
        // Returns the local map itself, so changes the caller makes are seen by later lookups.
        return mConfig;
    }

    public Map<String, Object> getMap(String key){
        Map<String, Object> ans = null;
        Object obj = get(key);
        if (obj != null && obj instanceof JSONObject) {
            try {
                // Builds a one-level map through the JSON constructor with no type, so nothing is
                // registered with the fetcher and nested values stay JSON types.
                return new ConfigurationFetcherHelper((JSONObject)obj,null,null).getMap();
            }
            catch (RuntimeException e) {
                        Log.e(TAG, "");
            }
        }
        // Reached when get(key) gave no JSONObject, for instance when the fetcher layer holds a
        // non-object value for the key; the local map is then read directly.
        if (mConfig.containsKey(key)) {
            if (mConfig.get(key) instanceof JSONObject) {
                try {
                    ans = new ConfigurationFetcherHelper((JSONObject) mConfig.get(key), null, null).getMap();
                } catch (RuntimeException e) {
                    Log.e(TAG, "");
                }
            }

        }
        return ans;
    }

    public String getString(String key, String defaultValue){
        // The default is returned both when the key is absent and when its value is not a String.
        String ans = getString(key);
        if (ans == null)
            return defaultValue;
        else
            return ans;
    }

    public String getString(String key){
        String str = null;
        Object obj = get(key);
        if (obj != null && obj instanceof String) {
            try {
                str = (String) obj;
            }
            catch (RuntimeException e) {
                Log.e(TAG, "failed to parse string for key "+ key);
            }
        }
        return str;
    }
}
