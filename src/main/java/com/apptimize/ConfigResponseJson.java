/*
 * The constructor puts the experiments array, the session id and the device id under the keys at
 * indexes 0, 2 and 1 of ConfigResponse.strings.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config response as JSON, under the keys its parser reads.
 */
class ConfigResponseJson extends JSONObject {
    ConfigResponseJson(ConfigResponse response) throws JSONException {
        put(ConfigResponse.strings[0], ExperimentInfo.toJsonArray(response.experiments));
        put(ConfigResponse.strings[2], response.sessionId);
        put(ConfigResponse.strings[1], response.deviceId);
    }
}
