/*
 * Declaration order fixes each phase's ordinal.
 */
package com.apptimize;

/**
 * The phase the app's activities were last heard in.
 */
enum ActivityPhase {
    NONE,
    FOREGROUND,
    RETURNED_FROM_BACKGROUND,
    BACKGROUND
}
