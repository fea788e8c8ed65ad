/*
 * Reads and writes string values in the app's default shared preferences, so they outlive any
 * single activity. apply updates the in-memory copy at once and writes it to disk in the
 * background.
 */
package de.obrinix.iwdl.helper;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPreferencesHelper {

    public static String getPreferencesString(Context context, String key, String defaultValue) {

        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putPreferencesString(Context context, String key, String value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
