/*
 * Relays the result of a config fetch to a ResourceLoader by calling the matching loader method
 * for each outcome; a response goes to the static configFetched along with the stored urlsHash.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class ConfigFetchCallback implements ResponseCallback<JSONObject> {

    final ResourceLoader outer;
    /**
     * Shared with whoever created this callback; it is set to true on response, success and
     * cancel, and is never touched on error.
     */
    final AtomicBoolean success;
    final String urlsHash;

    ConfigFetchCallback(ResourceLoader apiHost, AtomicBoolean success, String urlsHash) {
        this.outer = apiHost;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection connection) {
        this.success.set(true);
        ResourceLoader.configFetched(this.outer, response, connection, this.urlsHash);
    }

    @Override
    public void onError() {
        this.outer.onFetchError();
    }

    @Override
    public void onSuccess() {
        this.success.set(true);
        this.outer.onFetchSucceeded();
    }

    @Override
    public void onCancel() {
        this.success.set(true);
        this.outer.onFetchCancelled();
    }
}
