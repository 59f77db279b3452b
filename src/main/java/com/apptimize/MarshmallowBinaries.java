/*
 * EngineBinaries subclass with no members of its own; its private constructor prevents any
 * instance.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries for Marshmallow releases (see EngineBinaries).
 */
final class MarshmallowBinaries extends EngineBinaries {
    private MarshmallowBinaries() {
    }
}
