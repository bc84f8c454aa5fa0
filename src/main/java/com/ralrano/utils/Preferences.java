/*
 * Reads and writes settings through static helpers that fetch the private settings file from the
 * running application on every call. Each put commits at once. Reads fall back to the caller's
 * default when a key is missing. The second file is handed out whole for callers to use directly.
 */
package com.ralrano.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrano.app.MPSApplication;

/**
 * The application's stored settings and login data, in one SharedPreferences file of the running
 * application (MPSApplication.instance()), so it can only be used after the application's
 * onCreate. Mobile-task submit marks are kept apart in their own file.
 */
public class Preferences {

    /** The file holding the login data and the user's settings. */
    private static final String PREFS_NAME = "mps_preferences";

    /** The file of the mobile-task submit marks (key: account name + task id). */
    private static final String PLAN_PREFS_NAME = "mps_plan_preferences";

    private Preferences() {
    }

    /**
     * Looked up again on each call instead of being kept in a field, so nothing is resolved before
     * the application exists. The platform hands back the same instance for the same name.
     */
    private static SharedPreferences getPreferences() {
        return MPSApplication.instance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Public, unlike the settings file, so callers read and write the submit marks with the plain
     * SharedPreferences API.
     */
    public static SharedPreferences getPlanPreferences() {
        return MPSApplication.instance().getSharedPreferences(PLAN_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** An editor of the settings file; the caller commits it. */
    public static SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // Each put opens its own editor and commits, which writes synchronously on the calling
        // thread. To store several values with one write, use getEditor and a single commit.
        getEditor().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getEditor().putInt(key, value).commit();
    }
}
