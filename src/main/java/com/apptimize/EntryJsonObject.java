/*
 * JSON object that starts with a single entry: the SDK key of the transport's outer object, stored
 * under a field name decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EntryJsonObject extends JSONObject {

    final TransportListener transport;
    private static final String jsonKey;

    static {
        jsonKey = decode("");
    }

    // Strings are stored XOR-scrambled with a rolling five-value key.
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 2 uses 93
        // and index 7 uses 93 again; the result is interned.
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Declares JSONException because org.json put throws it for an invalid name or value.
     */
    EntryJsonObject(TransportListener listener) throws JSONException {
        transport = listener;
        put(jsonKey, transport.outer.sdkKey);
    }
}
