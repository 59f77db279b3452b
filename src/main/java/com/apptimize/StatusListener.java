/*
 * Gets told when the dashboard link comes up and when it goes down.
 */
package com.apptimize;

/**
 * Hears the dashboard link connect and disconnect.
 */
interface StatusListener {
    void onConnected();

    void onDisconnected();
}
