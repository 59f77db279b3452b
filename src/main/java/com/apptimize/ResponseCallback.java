/*
 * Receives how a fetch ended: onResponse with the parsed result and its connection followed by
 * onSuccess, or onError, or onCancel when offline.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Hears how a config fetch ended: the response, an error, a cancel (offline); then that it succeeded.
 */
interface ResponseCallback<T> {
    void onResponse(T response, HttpURLConnection connection);

    void onError();

    void onSuccess();

    void onCancel();
}
