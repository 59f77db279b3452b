/*
 * Declares the one call through which something registers a ForegroundListener for the app's
 * foreground and background changes.
 */
package com.apptimize;

/**
 * Something that lifecycle listeners are added to.
 */
interface Registrar {
    void addListener(ForegroundListener listener);
}
