/*
 * Callback for a request outcome: receives parsed JSON data, a failure or a success.
 */
package com.apptimize;

import org.json.JSONObject;

public interface ResponseListener {

    public void onData(final JSONObject json);

    public void onFailure();

    public void onSuccess();
}
