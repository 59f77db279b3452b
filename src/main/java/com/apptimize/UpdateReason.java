package com.apptimize;

/**
 * Why the SDK's options change.
 */
enum UpdateReason {
    APP_REQUEST,
    RESET
}
