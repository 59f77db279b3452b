/*
 * Four constants, declared in the order INITIAL, FOREGROUND, BACKGROUNDING, BACKGROUND, which
 * fixes their ordinals.
 */
package com.apptimize;

/**
 * Whether the app is in front, on its way to the background, or there.
 */
enum ForegroundState {
    INITIAL,
    FOREGROUND,
    BACKGROUNDING,
    BACKGROUND
}
