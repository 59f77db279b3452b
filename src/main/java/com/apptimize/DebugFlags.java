/*
 * Process-wide static switches read elsewhere; both start false until something sets them.
 */
package com.apptimize;

final class DebugFlags {
    static boolean enabled;
    static boolean fallThrough;

    private DebugFlags() {
    }
}
