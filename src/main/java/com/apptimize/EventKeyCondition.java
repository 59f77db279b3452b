/*
 * A condition tied to one key: resolve fetches that key's value from the snapshot's properties
 * through RuleCondition.lookupValue, matches is true when the properties contain the key,
 * writeJson stores the key under a table entry, and logMismatch logs the key at info level. Every
 * text piece comes from a three-entry table. The static initializer fills that table once when the
 * class loads, so it is ready before any of these methods can run.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class EventKeyCondition extends MatchCondition {
    private String key;
    /**
     * Slot 0 is the JSON key, and slots 2 and 1 go before and after the key in the mismatch log
     * line.
     */
    private static final String[] STRINGS;

    public EventKeyCondition(String string) {
        this.key = string;
    }

    @Override
    public Object resolve(ConfigSnapshot snapshot) {
        return RuleCondition.lookupValue(this.key, snapshot.getProperties());
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        json.put(STRINGS[0], this.key);
    }

    @Override
    public boolean matches(ConfigSnapshot snapshot) {
        return snapshot.getProperties().contains(this.key);
    }

    @Override
    public void logMismatch() {
        Logger.info(RuleCondition.TAG, STRINGS[2] + this.key + STRINGS[1]);
    }

    // Decodes the string table.
    static {
        // Fills the table one string at a time, and step picks what happens once a string is done:
        // -1 stores slot 0 and moves to slot 1, 0 stores slot 1 and moves to slot 2, and 1 stores
        // slot 2 and leaves the loop.
        String[] decoded = new String[3];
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
            // Alternates a one-character XOR pass with a check of pos against the length, so each
            // character is changed exactly once, whichever way ready started.
            while (true) {
                if (!ready) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key repeats every five characters, so position 7 uses 7 % 5 = 2,
                        // which gives 56.
                        switch (pos % 5) {
                            case 0:
                                key = 68;
                                break;
                            case 1:
                                key = 14;
                                break;
                            case 2:
                                key = 56;
                                break;
                            case 3:
                                key = 105;
                                break;
                            default:
                                key = 64;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // limit is above zero whenever this pass runs, so the pass always stops
                        // after one character.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = true;
                    continue;
                }
                if (limit <= pos) {
                    // Interning makes the table share the canonical instance of each string.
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
