/*
 * Names the three ways the dispatcher can run the work it is handed.
 */
package com.apptimize;

/**
 * How the dispatcher runs what it is handed: on the calling thread as owner, or on the main thread.
 */
enum Mode {
    PRIMARY,
    SECONDARY,
    MAIN_THREAD
}
