/*
 * Receives what the socket client reads (text frames, byte frames and the end of the stream), plus
 * a close with its code and message, and errors.
 */
package com.apptimize;

/**
 * Hears what comes over the dashboard socket: messages, bytes, its end, its close and its errors.
 */
interface SocketListener {
    void onDone();

    void onMessage(String text);

    void onBytes(byte[] bytes);

    void onClosed(int code, String message);

    void onError(Exception e);
}
