package com.apptimize;

/**
 * Hears whether the sync client was given the lock it asked the hub for.
 */
abstract class StartStopListener implements LockListener {
}
