/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each getter returns
 * the given default when the key is absent. Each setter writes one key per edit.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences.
 */
public class LocalSharedManager {
    private final SharedPreferences preferences;

    public LocalSharedManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean GetValueFromSharedPrefsBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int GetValueFromSharedPrefsInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String GetValueFromSharedPrefsString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void SaveValueToSharedPrefsBoolean(String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so an
        // immediate read sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void SaveValueToSharedPrefsInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void SaveValueToSharedPrefsString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
