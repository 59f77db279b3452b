/*
 * Puts its fixed string under its fixed key into the editor it is given; committing or applying
 * that editor is left to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferencesEditor {
    final PreferenceStore configStore;
    final String key;
    final String value;

    StringPrefWriter(PreferenceStore configStore, String key, String value) {
        this.configStore = configStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
