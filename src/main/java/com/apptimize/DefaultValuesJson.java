/*
 * A JSONObject preloaded by its constructor with four string-table keys mapped to 0, 1, 3 and 5. A
 * JSONException from these puts is logged at info level with a fifth table string and not
 * rethrown, so the object is still created, holding only the keys put before the failure.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class DefaultValuesJson extends JSONObject {
    DefaultValuesJson() {
        try {
            // put replaces an existing key's value, so if two table keys were equal the number put
            // later would remain.
            this.put(STRINGS[4], 0);
            this.put(STRINGS[1], 1);
            this.put(STRINGS[0], 3);
            this.put(STRINGS[2], 5);
        } catch(JSONException exception) {
            Logger.info(LogTag.TAG, STRINGS[3], exception);
        }
    }

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = { "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 44;
                    break;
                case 3:
                    mask = 117;
                    break;
                default:
                    mask = 23;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
