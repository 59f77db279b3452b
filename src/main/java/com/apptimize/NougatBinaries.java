/*
 * Adds nothing to EngineBinaries, and its private constructor keeps outside code from creating
 * one.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries for Nougat releases (see EngineBinaries).
 */
final class NougatBinaries extends EngineBinaries {
    private NougatBinaries() {
    }
}
