/*
 * Logs a debug line for each changed preference key, naming the key string given at construction.
 * It reads no values from the preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * Logs the changes of the SDK's preferences made while a key is in use.
 */
class AppKeyListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final String key;

    AppKeyListener(String key) {
        this.key = key;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String changed) {
        Logger.debug(MainThreadPoster.TAG, "Preference " + changed + " changed for " + key);
    }
}
