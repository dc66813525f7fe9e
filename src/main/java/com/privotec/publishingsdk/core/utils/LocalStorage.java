/*
 * Wraps the app's private SharedPreferences file, named after the package, with typed get and set
 * calls keyed by string. Writers use commit, so each one writes synchronously and returns whether
 * the write succeeded. Readers return the given default, or null for strings, when the key is
 * absent.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage{

    /**
     * Every method checks this for null and then returns false or the default instead of touching
     * storage.
     */
    SharedPreferences mPrefs;

    public LocalStorage(Activity activity) {
        // The file is named after the package.
        mPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean delete(String key){
        if (mPrefs == null)
            return false;
        return mPrefs.edit().remove(key).commit();
    }

    public boolean getBoolean(String key, boolean defaultVal){
        if (mPrefs != null)
            return mPrefs.getBoolean(key, defaultVal);
        else
            return defaultVal;
    }

    public long getLong(String key, long defaultVal){
        if (mPrefs != null)
            return mPrefs.getLong(key, defaultVal);
        else
            return defaultVal;
    }

    public String getString(String key){
        return (mPrefs != null)? mPrefs.getString(key, null) : null;
    }

    public boolean hasKey(String key){
        if (mPrefs == null)
            return false;

        // True for a key holding a value of any type, whichever setter stored it.
        return mPrefs.contains(key);
    }

    public boolean setBoolean(String key, boolean value){
        if (mPrefs == null)
            return false;
        return mPrefs.edit().putBoolean(key, value).commit();
    }

    public boolean setLong(String key, long value){
        if (mPrefs == null)
            return false;
        return mPrefs.edit().putLong(key, value).commit();
    }

    public boolean setString(String key, String value){
        if (mPrefs == null)
            return false;
        return mPrefs.edit().putString(key, value).commit();
    }
}
