/*
 * Connection listener that stores the HttpURLConnection of a successful request in an
 * AtomicReference shared with its creator, so that code can read the connection once the call is
 * done. Cancel and finish do nothing, and a failure only logs a message under the ResourceLoader
 * tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

class ConnectionCaptureListener implements ConnectionListener<String> {
    final ResourceLoader loader;
    /**
     * Written only in onSuccess, so after a failure or a cancel it keeps whatever value it held
     * before.
     */
    final AtomicReference successHttpUrlConnection;
    private static final String sourceTag;

    ConnectionCaptureListener(final ResourceLoader loader, final AtomicReference successHttpUrlConnection) {
        super();
        this.loader = loader;
        this.successHttpUrlConnection = successHttpUrlConnection;
    }

    @Override
    public void onSuccess(final String value, final HttpURLConnection connection) {
        // Each success overwrites the reference, so after several successes it holds the most
        // recent connection.
        this.successHttpUrlConnection.set(connection);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFailure() {
        Logger.info(ResourceLoader.TAG, sourceTag);
    }

    static {
        sourceTag = decrypt("");
    }

    // Strings are stored masked with a repeating five-character XOR key
    private static String decrypt(String masked) {
        // Each character is XORed with the key chosen by its index modulo 5, so indexes 0 and 5
        // share a key; applying the routine twice returns the input, and interning lets equal
        // results share one instance.
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 123;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }
}
