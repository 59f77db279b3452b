/*
 * Caches the device id in a volatile static: get returns null until load has fetched the id
 * through MainThreadPoster and stored it.
 */
package com.apptimize;

import android.content.Context;

/**
 * This device's id, known once the SDK's services have started.
 */
final class DeviceId {
    private static volatile String id;

    private DeviceId() {
    }

    static String get() {
        return id;
    }

    static String load(Context context) {
        id = MainThreadPoster.getDeviceId(context);
        return id;
    }
}
