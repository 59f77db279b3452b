/*
 * Puts its fixed boolean under its fixed key into the editor it is given; committing or applying
 * that editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferencesEditor {
    final PreferenceStore configStore;
    final String key;
    final boolean value;

    BooleanPrefWriter(PreferenceStore configStore, String key, boolean value) {
        this.configStore = configStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
