/*
 * Wraps a SharedPreferences instance so that typed reads fall back to the caller's default instead
 * of throwing when a stored value has a different type. Each getter calls the matching
 * SharedPreferences getter. A ClassCastException, which SharedPreferences throws when the key
 * holds another type, is logged and the default is returned. A missing key already yields the
 * default from SharedPreferences itself.
 */
package com.mitetia.t4android;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

public class SharePreferencesReader {
    private static final String TAG = "SharePreferencesReader";

    private final SharedPreferences mSharedPrefs;

    public SharePreferencesReader(SharedPreferences sharedPrefs) {
        this.mSharedPrefs = sharedPrefs;
    }

    /**
     * Exposes the wrapped instance, whose calls bypass the fallback handling here.
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPrefs;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value;
        try {
            value = mSharedPrefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getBoolean(), Error reading value [" + key + "]", e);
            value = defaultValue;
        }
        return value;
    }

    public float getFloat(String key, float defaultValue) {
        float value;
        try {
            value = mSharedPrefs.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getFloat(), Error reading value [" + key + "]", e);
            value = defaultValue;
        }
        return value;
    }

    public int getInt(String key, int defaultValue) {
        int value;
        // E.g. if the key holds the string 5, SharedPreferences throws ClassCastException and the
        // default is returned instead.
        try {
            value = mSharedPrefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getInt(), Error reading value [" + key + "]", e);
            value = defaultValue;
        }
        return value;
    }

    public long getLong(String key, long defaultValue) {
        long value;
        try {
            value = mSharedPrefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getLong(), Error reading value [" + key + "]", e);
            value = defaultValue;
        }
        return value;
    }

    public String getString(String key, String defaultValue) {
        String value;
        try {
            value = mSharedPrefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getString(), Error reading value [" + key + "]", e);
            // A null default passes through, so getString and getStringSet can return null.
            value = defaultValue;
        }
        return value;
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
    	Set<String> value;
        try {
            value = mSharedPrefs.getStringSet(key, defaultValue);
        } catch (ClassCastException e) {
            Log.e(TAG, "getStringSet(), Error reading value [" + key + "]", e);
            value = defaultValue;
        }
        return value;
    }
}
