package com.apptimize;

/**
 * Hears the dashboard link start and stop.
 */
abstract class StartStopListener implements LifecycleListener2 {
}
