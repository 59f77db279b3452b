/*
 * Callers implement one per request; T is the type of the value onSuccess receives with its
 * connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Hears how a request ended: its value, a cancel (offline), or a failure; then that it finished.
 */
interface ConnectionListener<T> {
    void onSuccess(T value, HttpURLConnection connection);

    void onCancel();

    void onFinish();

    void onFailure();
}
