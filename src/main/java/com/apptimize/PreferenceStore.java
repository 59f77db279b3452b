/*
 * Reads and writes SDK values in one private shared preferences file named by NAME, always opened
 * through the application context. Reads run a task that fills an AtomicReference and fall back to
 * the default when the stored value has another type. Writes pass an editor to a writer object,
 * then apply commits the change. A single eagerly created instance serves every caller.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's small settings in the app's shared preferences.
 */
final class PreferenceStore {
    private static final String NAME = "apptimize";
    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    static PreferenceStore getInstance() {
        return INSTANCE;
    }

    SharedPreferences getPreferences(Context context) {
        // Going through the application context means every caller reaches the same file, whatever
        // context it passes.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // A value of another type stored under the key reads as absent (the hidden keys may share one name).
    @SuppressWarnings("unchecked")
    String getString(Context context, String key, String defValue) {
        // The read task stores its result here, since the task's run method returns nothing.
        AtomicReference value = new AtomicReference();
        try {
            new ReadStringPreferenceTask(this, value, context, key, defValue).run();
        } catch (ClassCastException otherType) {
            return defValue;
        }
        return (String) value.get();
    }

    @SuppressWarnings("unchecked")
    boolean getBoolean(Context context, String key, boolean defValue) {
        AtomicReference value = new AtomicReference();
        try {
            new ReadBooleanPreferenceTask(this, value, context, key, defValue).run();
        } catch (ClassCastException otherType) {
            return defValue;
        }
        return (Boolean) value.get();
    }

    void putString(Context context, String key, String value) {
        edit(context, new StringPrefWriter(this, key, value));
    }

    void putBoolean(Context context, String key, boolean value) {
        edit(context, new BooleanPrefWriter(this, key, value));
    }

    void addListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * All writes share this path, so each one is a separate edit applied by itself.
     */
    private void edit(Context context, PreferencesEditor writer) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        writer.edit(preferences, editor);
        // apply updates the in-memory values at once, writes to disk in the background and reports
        // no failure.
        editor.apply();
    }
}
