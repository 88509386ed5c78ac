/*
 * Process-wide wrapper over the private preferences file named zww360. The instance and the
 * SharedPreferences are created on the first getInstance and reused, so only the first context
 * passed in is used. Writes use commit, which saves synchronously before returning, and getString
 * yields an empty string for absent keys.
 */
package com.lanbedex.zww360.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具
 */

public class PrefsHelper {

    private static PrefsHelper instance;
    private static SharedPreferences prefs;

    private PrefsHelper() {
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        if (prefs == null) {
            prefs = context.getSharedPreferences("zww360", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putString2(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putString(String key, String value) { putString2(key, value); }

    public String getString(String key) {
        return prefs.getString(key, "");
    }
}
