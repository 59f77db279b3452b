package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills in a stored value that wasn't there yet, once another part of the app stores it.
 */
class ReferenceUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final AtomicReference<String> reference;

    ReferenceUpdater(AtomicReference<String> reference) {
        this.reference = reference;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Object value = preferences.getAll().get(key);
        if (value instanceof String) {
            reference.compareAndSet(null, (String) value);
        }
    }
}
