/*
 * Prepares nothing: prepare only logs, through the settings provider's context, that there is no
 * native hook engine to prepare.
 */
package com.apptimize;

/**
 * Stand-in for the native hook engine's loader setup: there is no engine to load here, so nothing is prepared.
 */
final class NativeLibraryHelper {
    private NativeLibraryHelper() {
    }

    static void prepare(SettingsProvider settingsProvider) {
        settingsProvider.getContext().logMessage("No native hook engine to prepare");
    }
}
