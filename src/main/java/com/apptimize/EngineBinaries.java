/*
 * Static accessors, one per processor family; they take no arguments, and an instance holds no
 * state.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries: they can't be had here, so every one is empty and the hook
 * registry reports the engine unavailable. Each group of Android releases has its own class of them.
 */
class EngineBinaries {
    EngineBinaries() {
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
