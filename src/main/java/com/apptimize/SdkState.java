/*
 * Reports readiness only by whether the Apptimize instance field is set.
 */
package com.apptimize;

/**
 * Whether the SDK is set up and running, as the dashboard handshake tells.
 */
final class SdkState {
    private SdkState() {
    }

    static boolean isReady() {
        return Apptimize.instance != null;
    }
}
