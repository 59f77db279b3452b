/*
 * Stand-in for the dashboard's end of the preview link, which can't be had here: a loopback socket server that
 * takes one connection, reads the link's frames (a type byte, 1 for text, a four-byte length and the payload),
 * keeps the text messages it receives and can send a text message back. The tests start it on a free port.
 */
package com.apptimize.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StubDashboard {
    private static final byte TEXT = 1;

    private final ServerSocket server;
    private final List<String> received = new ArrayList<String>();
    private volatile Socket socket;

    public StubDashboard() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reader = new Thread(this::serve, "StubDashboard");
        reader.setDaemon(true);
        reader.start();
    }

    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    public void send(String message) throws IOException {
        byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        synchronized (this) {
            out.writeByte(TEXT);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }

    public void stop() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    private void serve() {
        try {
            socket = server.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte type = in.readByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (type == TEXT) {
                    synchronized (this) {
                        received.add(new String(payload, StandardCharsets.UTF_8));
                    }
                }
            }
        } catch (IOException closed) {
            // The link or the stub ended.
        }
    }
}
