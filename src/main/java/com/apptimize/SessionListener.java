/*
 * Passes a session reload on to the event queue as a request to send the attribute keys.
 */
package com.apptimize;

/**
 * Sends the dashboard the user's attribute names again once the session reloads.
 */
class SessionListener {
    private final EventQueue queue;

    SessionListener(EventQueue queue) {
        this.queue = queue;
    }

    void onReload() {
        queue.sendKeys();
    }
}
