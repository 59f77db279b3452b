/*
 * A JSON object whose seven entries are all written by its constructor: six fixed integers under
 * table keys, and a readiness flag that is 1 when SdkState.isReady returns true at construction
 * and 0 otherwise. The key strings come from a seven-slot table that the static initializer fills
 * when the class loads, so they exist before any instance is built. The TransportListener is kept
 * in a field for code that holds the object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SdkInfoJson extends JSONObject {
    final TransportListener transportListener;
    /**
     * Slots 0 to 6 are the JSON keys that the constructor writes.
     */
    private static final String[] STRINGS;

    SdkInfoJson(TransportListener transportListener) throws JSONException {
        this.transportListener = transportListener;
        // The order of the puts does not matter for lookup, and if two slots held the same key,
        // only the later value would remain.
        this.put(STRINGS[5], 4);
        // Readiness is sampled once, so a later change in SdkState leaves this entry as it was
        // written.
        this.put(STRINGS[2], SdkState.isReady() ? 1 : 0);
        this.put(STRINGS[6], 2);
        this.put(STRINGS[0], 1);
        this.put(STRINGS[3], 1);
        this.put(STRINGS[4], 2);
        this.put(STRINGS[1], 1);
    }

    // Decodes the string table.
    static {
        // Fills seven slots in order 0 to 6: step moves from -1 to 5, each value tells which slot
        // is stored and where to go next, and step 5 ends the loop.
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            boolean ready;
            if (length == 1) {
                ready = false;
            } else {
                ready = true;
            }
            // Each pass XORs one character, then pos is checked against the length, and the string
            // is interned and stored once pos reaches the length.
            while (true) {
                if (!ready) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The five keys repeat, so position 12 uses 12 % 5 = 2 and key 3.
                        switch (pos % 5) {
                            case 0:
                                key = 119;
                                break;
                            case 1:
                                key = 37;
                                break;
                            case 2:
                                key = 3;
                                break;
                            case 3:
                                key = 31;
                                break;
                            default:
                                key = 117;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = true;
                    continue;
                }
                // Reached only after every character has had its single XOR.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        STRINGS = decoded;
    }
}
