/*
 * Holds no binary data: both the ARM and the x86 method return the empty string on every call.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries before Lollipop: they can't be had here, so both are empty
 * and the hook registry reports the engine unavailable.
 */
final class LegacyBinaries {
    private LegacyBinaries() {
    }

    static String armBinary() {
        return "";
    }

    static String x86Binary() {
        return "";
    }
}
