/*
 * Adapts SocketListener events to a SocketSession by forwarding each callback to the matching
 * session handler.
 */
package com.apptimize;

class SocketCallbacks implements SocketListener {
    final SocketSession socketSession;

    SocketCallbacks(SocketSession session) {
        socketSession = session;
    }

    @Override
    public void onDone() {
        socketSession.handleDone();
    }

    @Override
    public void onMessage(String text) {
        socketSession.handleMessage(text);
    }

    @Override
    public void onBytes(byte[] bytes) {
        SocketSession.handleBytes(socketSession, bytes);
    }

    @Override
    public void onClosed(int code, String message) {
        // The close code is dropped; only the message reaches the session.
        SocketSession.handleClosed(socketSession, message);
    }

    @Override
    public void onError(Exception e) {
        SocketSession.handleError(socketSession, e);
        // The session handles the error first and is closed afterwards, so handleError runs while
        // the session is still open.
        socketSession.close();
    }
}
