/*
 * Carries the dashboard link over a plain TCP socket with simple framing, reading on the caller's
 * thread and writing through a single-thread executor, so write tasks run one at a time in the
 * order send queued them. connect comes first: it opens the socket within a ten-second timeout,
 * publishes it under socketLock, runs onOpen, then loops reading frames and routing them to the
 * listener until the stream ends. close and isConnected take the same lock, so they see the socket
 * that connect published.
 */
package com.apptimize;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The dashboard socket: a TCP connection carrying frames of one type byte (1 text, 2 bytes), a four-byte
 * length and the payload. It reads frames until the connection ends and writes them on a thread of its own.
 */
class SocketClient {
    static final String TAG = SocketClient.class.getSimpleName();
    static final byte TEXT = 1;
    static final byte BYTES = 2;
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    final Object socketLock = new Object();
    final SocketListener listener;
    private final Runnable onOpen;
    Socket socket;
    private final String host;
    private final int port;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    // The address is host:port; onOpen runs once the connection stands.
    SocketClient(String address, SocketListener listener, Runnable onOpen) {
        // The last colon splits host from port, so a host that contains colons keeps them; an
        // address with no colon makes substring throw, and a non-numeric port makes parseInt throw
        // NumberFormatException.
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
        this.listener = listener;
        this.onOpen = onOpen;
    }

    // Connects and reads frames until the connection ends.
    void connect() throws IOException {
        Socket connected = new Socket();
        // Blocks for up to ten seconds; a failure throws IOException out of connect before the
        // socket is stored or onOpen runs.
        connected.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        synchronized (socketLock) {
            // Stored under the lock so that close and isConnected on other threads see it.
            socket = connected;
        }
        // onOpen runs on this reading thread, before the first frame is read.
        onOpen.run();
        ExactReadInputStream in = new ExactReadInputStream(connected.getInputStream());
        try {
            while (true) {
                // Each frame is one type byte, a length read as an int, then exactly that many
                // payload bytes.
                byte type = in.readByte();
                byte[] payload = in.readFully(in.readInt());
                if (type == TEXT) {
                    listener.onMessage(new String(payload, StandardCharsets.UTF_8));
                } else {
                    listener.onBytes(payload);
                }
            }
        } catch (EOFException end) {
            // Only the end of the stream counts as a normal end; any other IOException leaves
            // connect without onDone being called.
            listener.onDone();
        }
    }

    void send(String text) {
        send(TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    void send(byte type, byte[] payload) {
        // Five header bytes plus the payload; ByteBuffer writes the length big-endian, so the text
        // hi goes out as 1, 0, 0, 0, 2 followed by its two bytes.
        ByteBuffer frame = ByteBuffer.allocate(5 + payload.length);
        frame.put(type).putInt(payload.length).put(payload);
        // The frame is built on the calling thread and only handed to the writer, so send returns
        // without waiting for the network.
        writer.execute(new FrameWriteTask(this, frame.array()));
    }

    void close() {
        synchronized (socketLock) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // A failing close is only logged; the field is still cleared below.
                    Logger.debug(TAG, "Closing: " + e);
                }
                // Clearing the field makes isConnected false and makes a repeated close do
                // nothing.
                socket = null;
            }
        }
    }

    boolean isConnected() {
        synchronized (socketLock) {
            // All three tests are needed, because a socket that has connected keeps reporting
            // isConnected true even after it is closed.
            return socket != null && socket.isConnected() && !socket.isClosed();
        }
    }
}
