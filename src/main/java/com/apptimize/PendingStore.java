/*
 * Saves a string under a key through the shared preference store, using the context given at
 * construction.
 */
package com.apptimize;

import android.content.Context;

/**
 * Keeps values for later while the SDK's storage is off.
 */
class PendingStore {
    private final Context context;

    PendingStore(Context context) {
        this.context = context;
    }

    void save(String key, String value) {
        PreferenceStore.getInstance().putString(context, key, value);
    }
}
