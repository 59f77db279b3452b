package com.apptimize;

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
}
