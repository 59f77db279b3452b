/*
 * Opens the socket client's connection and turns each failure into a listener callback, so callers
 * learn the outcome through the listener rather than from an exception. Each specific network
 * failure becomes onClosed with code 0 and its own message, and any other exception goes to
 * onError.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectTask extends AbstractTask {

    final SocketClient client;
    ConnectTask(SocketClient socketClient) {
        client = socketClient;
    }

    @Override
    public void run() {
        // The outer catch only sees runtime exceptions raised inside the handlers below, such as
        // from the listener callbacks, because the inner catch of Exception already covers connect
        // itself.
        try {
            try {
                client.connect();
            } catch (ConnectException e) {
                // ConnectException is a subclass of SocketException, so it must be caught before
                // it to get its own message.
                client.listener.onClosed(0, errorMessages[5]);
            } catch (SocketException e) {
                Logger.warn(SocketClient.TAG, errorMessages[8], e);
                client.listener.onClosed(0, errorMessages[2]);
            } catch (EOFException e) {
                Logger.info(SocketClient.TAG, errorMessages[3]);
                client.listener.onClosed(0, errorMessages[1]);
            } catch (SSLException e) {
                Logger.warn(SocketClient.TAG, errorMessages[7], e);
                client.listener.onClosed(0, errorMessages[0]);
            } catch (Exception e) {
                Logger.warn(SocketClient.TAG, errorMessages[4], e);
                client.listener.onError(e);
            }
        } catch (RuntimeException e) {
            Logger.error(SocketClient.TAG, errorMessages[6], e);
        }
    }

    /**
     * Nine messages, filled once by the static block below and chosen by fixed index in run.
     */
    static private final String[] errorMessages;

    static {
        errorMessages = new String[9];
        errorMessages[0] = decode("");
        errorMessages[1] = decode("");
        errorMessages[2] = decode("");
        errorMessages[3] = decode("");
        errorMessages[4] = decode("");
        errorMessages[5] = decode("");
        errorMessages[6] = decode("");
        errorMessages[7] = decode("");
        errorMessages[8] = decode("");
    }

    // Strings are stored XOR-scrambled with a rolling five-value key.
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 0 uses 50
        // and index 6 uses 47; an empty input gives an empty string.
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
}
