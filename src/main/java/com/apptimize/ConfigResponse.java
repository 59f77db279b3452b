/*
 * Builds a read-only record of an experiment list plus session and device identifiers from a JSON
 * object, and turns it back into JSON through ConfigResponseJson. The static block unmasks the key
 * strings once at class load, and fromJson then uses them to read one array and two strings before
 * calling the private constructor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of experiments together with a session id and a device id, read from JSON.
 */
public class ConfigResponse {
    public final List<ExperimentInfo> experiments;
    public final String sessionId;
    public final String deviceId;

    static final String[] strings;

    static {
        // Each entry is masked by XOR with a repeating five-value key.
        String[] encoded = {"", "", ""};
        int[] key = {118, 17, 46, 28, 125};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // k % 5 cycles through the key; for example, character 7 uses key[2], which is 46.
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            // Interning lets equal results share one String instance.
            strings[n] = new String(chars).intern();
        }
    }

    private ConfigResponse(List<ExperimentInfo> experiments, String sessionId, String deviceId) {
        // This is a view and not a copy, so later changes to the caller's list still show through
        // it.
        this.experiments = Collections.unmodifiableList(experiments);
        this.sessionId = sessionId;
        this.deviceId = deviceId;
    }

    public static ConfigResponse fromJson(JSONObject obj) throws JSONException {
        // If a key is missing or holds the wrong type, getJSONArray or getString throws
        // JSONException.
        return new ConfigResponse(ExperimentInfo.fromJsonArray(obj.getJSONArray(strings[0])), obj.getString(strings[2]), obj.getString(strings[1]));
    }

    public org.json.JSONObject toJson() throws JSONException {
        return new ConfigResponseJson(this);
    }
}
