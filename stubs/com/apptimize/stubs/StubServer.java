/*
 * Stand-in for the SDK's server, which can't be had here: a small HTTP server on loopback that answers every
 * request with the config JSON it was given (and a Date header), or at a path it was given a file for with that
 * file's bytes, and keeps every request body it receives so
 * that a caller can read the uploads back. The example and the tests start it on a free port.
 */
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StubServer {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<String>();
    private final List<String> paths = new ArrayList<String>();
    private volatile String config = "{}";
    private volatile int status = 200;
    private final java.util.Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfig(String json) {
        config = json;
    }

    // The bytes a GET of this path answers with, as an image host would.
    public void setFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    // The status every later answer has, as a failing server would.
    public void setStatus(int code) {
        status = code;
    }

    public synchronized List<String> bodies() {
        return new ArrayList<String>(bodies);
    }

    public synchronized List<String> paths() {
        return new ArrayList<String>(paths);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        synchronized (this) {
            paths.add(exchange.getRequestURI().toString());
            if (!body.isEmpty()) {
                bodies.add(body);
            }
        }
        byte[] file = files.get(exchange.getRequestURI().getPath());
        byte[] answer = file != null ? file : config.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
