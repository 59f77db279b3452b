/*
 * EngineBinaries subclass adding nothing; the private constructor prevents any instance.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries for Lollipop releases (see EngineBinaries).
 */
final class LollipopBinaries extends EngineBinaries {
    private LollipopBinaries() {
    }
}
