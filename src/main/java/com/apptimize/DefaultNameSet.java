/*
 * A HashSet of strings that starts with two names from its string table, added in the constructor;
 * the static block fills the table before any instance can be built.
 */
package com.apptimize;

import java.util.HashSet;

final class DefaultNameSet extends HashSet<String> {
    DefaultNameSet() {
        // The set is not made read-only, so callers can add or remove names after construction;
        // equal table entries would leave a single element.
        this.add(STRINGS[1]);
        this.add(STRINGS[0]);
    }

    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 81;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 108;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }
}
