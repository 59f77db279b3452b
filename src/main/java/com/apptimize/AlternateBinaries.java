/*
 * Has only a private constructor and no members, so code outside the class cannot create one and
 * it adds nothing to EngineBinaries.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's binaries for the alternate rollout state (see EngineBinaries).
 */
final class AlternateBinaries extends EngineBinaries {
    private AlternateBinaries() {
    }
}
