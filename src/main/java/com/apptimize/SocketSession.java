/*
 * Owns at most one socket client at a time and ties its life to the status and transport
 * listeners. connect starts a client on its own daemon thread and gives it this session's
 * callbacks. Messages that reach this session are parsed as JSON and handed to the transport
 * listener, and an ended or closed link closes the session. The client field changes under this
 * object's lock, while the listener calls made on close happen outside it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's side of the dashboard link: it connects when asked, hands the dashboard's messages to the
 * transport listener and sends JSON messages while connected.
 */
class SocketSession {
    private static final String TAG = SocketSession.class.getSimpleName();

    private final String address;
    private final StatusListener statusListener;
    private final TransportListener transportListener;
    private final SettingsProvider settingsProvider;
    private SocketClient client;

    SocketSession(String address, StatusListener statusListener, TransportListener transportListener,
                  SettingsProvider settingsProvider) {
        this.address = address;
        this.statusListener = statusListener;
        this.transportListener = transportListener;
        this.settingsProvider = settingsProvider;
    }

    synchronized void connect() {
        // A second connect while a client exists does nothing, and with no address no connection
        // is ever tried.
        if (client != null || address == null) {
            return;
        }
        client = new SocketClient(address, new SocketCallbacks(this), this::onOpen);
        // The blocking connect and read loop run on their own thread, so connect returns at once;
        // as a daemon, that thread doesn't keep the process alive.
        Thread thread = new Thread(new ConnectTask(client), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void onOpen() {
        if (statusListener != null) {
            // The status listener is optional; the transport listener is called without a null
            // check, so it must be present.
            statusListener.onConnected();
        }
        transportListener.onOpen(this);
    }

    // Drops the connection and makes a new one.
    void reset() {
        // Closing first clears the client; without that, connect would see the old client and
        // return without connecting.
        close();
        connect();
    }

    // The listeners hear of it outside this session's lock, as they take their own.
    void close() {
        SocketClient closing;
        synchronized (this) {
            closing = client;
            // Taking and clearing the client in one locked step means only one caller of close
            // gets it, so the listeners hear one close per client.
            client = null;
        }
        if (closing == null) {
            return;
        }
        closing.close();
        if (statusListener != null) {
            statusListener.onDisconnected();
        }
        transportListener.onClosed();
    }

    synchronized boolean isConnected() {
        // Both checks are needed, since a client may exist while its socket is not open yet or is
        // already gone.
        return client != null && client.isConnected();
    }

    String getEndpoint() {
        return address;
    }

    synchronized void send(JSONObject message) {
        // Messages sent while unconnected are logged and dropped, not queued for later.
        if (client == null || !client.isConnected()) {
            Logger.debug(TAG, "Not connected; dropping " + message);
            return;
        }
        // The JSON goes out as one text frame.
        client.send(message.toString());
    }

    void handleMessage(String text) {
        try {
            // Every message must be a JSON object; anything else is logged as unreadable and
            // dropped.
            transportListener.onMessage(new JSONObject(text), settingsProvider);
        } catch (JSONException e) {
            Logger.warn(TAG, "Unreadable message", e);
        }
    }

    void handleDone() {
        // An ended stream closes the session, which also tells both listeners.
        close();
    }

    static void handleBytes(SocketSession session, byte[] bytes) {
        // Binary frames only have their length logged; the session is left as it is.
        Logger.debug(TAG, "Ignoring " + bytes.length + " bytes from the dashboard");
    }

    static void handleClosed(SocketSession session, String message) {
        Logger.info(TAG, "Link closed: " + message);
        session.close();
    }

    static void handleError(SocketSession session, Exception e) {
        // Errors are only logged; the session stays connected or not as before.
        Logger.warn(TAG, "Link error", e);
    }
}
