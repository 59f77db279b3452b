/*
 * An interface of two boolean queries about developer mode; implementers decide how each is
 * answered.
 */
package com.apptimize;

/**
 * Tells whether the device may be in developer mode.
 */
interface DeveloperModeSource {
    boolean isDeveloperModeEnabled();

    boolean mightBeDeveloperMode();
}
