/*
 * One-method callback that receives a new state as a plain Object.
 */
package com.apptimize;

/**
 * Told of a screen's new state: an adapter's item, or the changes the screen took.
 */
interface Listener {
    void onUpdate(Object state);
}
