/*
 * Holds the server URL as one immutable value.
 */
package com.apptimize;

/**
 * The settings the SDK reads from the app's properties for its server link.
 */
final class SdkSettings {
    final String serverUrl;

    SdkSettings(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
