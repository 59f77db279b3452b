/*
 * Process-wide static switches. The booleans default to false and the strings to null until set.
 */
package com.apptimize;

import android.os.Build;

/**
 * Build-time switches of the SDK.
 */
final class Config {
    static boolean tracingEnabled;
    static boolean checksEnabled;
    static boolean debugBuild;
    static boolean trackingForced;
    static boolean recordInterceptions;
    static boolean hooksDisabled;
    /**
     * Computed once when the class loads. It is true on API level 23 and later, where dangerous
     * permissions are granted at run time.
     */
    static final boolean hasRuntimePermissions = Build.VERSION.SDK_INT >= 23;
    // The request URL's format (base, random number, path); null for the built-in one.
    static String requestFormat;
    // The dashboard link's host:port; null while no dashboard is paired.
    static String dashboardAddress;

    private Config() {
    }
}
