package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries for one group of Android releases: they can't be had here,
 * so every one is empty and the hook registry reports the engine unavailable.
 */
final class AlternateBinaries {
    private AlternateBinaries() {
    }

    static String armBinary() {
        return "";
    }

    static String arm64Binary() {
        return "";
    }

    static String x86Binary() {
        return "";
    }

    static String x86_64Binary() {
        return "";
    }
}
