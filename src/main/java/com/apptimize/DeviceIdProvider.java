/*
 * Returns the id saved under one preference key, and on first use creates a random UUID string and
 * saves it there.
 */
package com.apptimize;

import android.content.Context;

import java.util.UUID;

/**
 * This install's device id: made once and kept in the SDK's preferences.
 */
final class DeviceIdProvider {
    private static final String KEY = "apptimize.deviceId";

    private DeviceIdProvider() {
    }

    /**
     * The class-wide lock stops two concurrent first calls in this process from each making and
     * saving a different UUID.
     */
    static synchronized String getDeviceId(Context context) {
        String id = PreferenceStore.getInstance().getString(context, KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PreferenceStore.getInstance().putString(context, KEY, id);
        }
        return id;
    }
}
