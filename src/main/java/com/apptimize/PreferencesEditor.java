package com.apptimize;

import android.content.SharedPreferences;

public interface PreferencesEditor {

    /**
     * Update the preferences
     * @param old The current preferences
     * @param edit An editor to persist any changes you make
     */
    void edit(SharedPreferences old, SharedPreferences.Editor edit);

}
