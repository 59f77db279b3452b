/*
 * JSON object that copies one VersionRecord into three entries, keyed by names from its table, as
 * soon as it is built. The sdk part is nested as its own JSON object, while the token and the name
 * are stored as plain values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EntryJson extends JSONObject {
    final VersionRecord versionRecord;

    EntryJson(VersionRecord entry) throws JSONException {
        // Reads the shared static counter as a flag; when it is nonzero, the FlagHolder toggle is
        // inverted after the fields are stored.
        int flag = VersionRecord.counter;
        versionRecord = entry;
        // The nested sdk object is produced by its own toJson, and any JSONException from that
        // call or from put propagates out of the constructor.
        put(strings[2], versionRecord.sdk.toJson());
        put(strings[0], versionRecord.token);
        put(strings[1], versionRecord.name);
        if (flag != 0) {
            FlagHolder.toggle = !FlagHolder.toggle;
        }
    }

    /**
     * Key table, built the same way as in the other classes: each character is XORed with one of
     * five keys chosen by its index modulo 5, then the result is interned.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", ""};
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            int j = data.length;
            for (int k = 0; j > k; k++) {
                char c = data[k];
                switch (k % 5) {
                    case 0:
                        c ^= 66;
                        break;
                    case 1:
                        c ^= 90;
                        break;
                    case 2:
                        c ^= 98;
                        break;
                    case 3:
                        c ^= 53;
                        break;
                    default:
                        c ^= 29;
                        break;
                }
                data[k] = c;
            }
            s[n] = new String(data).intern();
        }
        strings = s;
    }
}
