/*
 * Callbacks for the queue's socket. On open it sends two handshake messages in order, incoming
 * messages go straight to the queue's handleMessage, and on close the queue's uploading flag is
 * cleared.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard queue's side of its socket: the handshake when the link opens, the dashboard's commands to
 * the queue, and the end of uploading when it closes.
 */
class TransportListener {
    final EventQueue outer;

    TransportListener(EventQueue outer) {
        this.outer = outer;
    }

    void onOpen(SocketSession session) {
        try {
            session.send(new SdkInfoJson(this));
            session.send(new EntryJsonObject(this));
        } catch (JSONException e) {
            // A JSON failure in building either message is logged; if the first fails, the second
            // is not sent.
            Logger.error(EventQueue.TAG, "Can't build the handshake", e);
        }
    }

    void onMessage(JSONObject message, SettingsProvider settingsProvider) {
        outer.handleMessage(message, settingsProvider);
    }

    void onClosed() {
        EventQueue.setUploading(outer, false);
    }
}
