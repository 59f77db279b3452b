/*
 * Resolves a Selector for a method described by name, return type, owner and an optional tag. It
 * memoizes each one in a static BoundedCache keyed by MethodKey, so equal descriptions get the
 * same Selector while it stays cached.
 */
package com.apptimize;

public class MethodCache {
    /**
     * Shared by all callers in the process and built with a capacity of 10000.
     */
    private final static BoundedCache<MethodKey, Selector> cache = new BoundedCache<MethodKey, Selector>(10000);
    public static Selector resolve(String name, Class<?> returnType, Class<?> owner){
        // The null tag forms a key of its own, so untagged lookups never share entries with tagged
        // ones.
        return resolve(name, returnType, owner, null);
    }

    public static Selector resolve(String name, Class<?> returnType, Class<?> owner, Integer tag){
        // Name and return type must be non-null before any lookup; owner and tag are not checked.
        if (name == null) throw new IllegalStateException(strings[0]);
        if (returnType == null) throw new IllegalStateException(strings[1]);

        MethodKey key = new MethodKey(name, returnType, owner, tag);
        Selector selector = cache.get(key);
        // On a miss, a MethodImplementation is built, wrapped in a Selector and stored, so the
        // next call with an equal key skips construction.
        if (selector == null) {
            MethodImplementation implementation = new MethodImplementation(name, returnType, owner, tag);
            selector = new Selector(implementation);
            cache.put(key, selector);
        }
        return selector;
    }

    // Encoded string constants, decoded once when the class is loaded.
    private static final String[] strings;

    static {
        // Fills two slots. The default branch, reached first with step -1, stores slot 0. Case 0
        // then stores slot 1 and publishes the array to strings. Characters are XORed with five
        // keys chosen by position modulo 5.
        String[] decoded = new String[2];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 110;
                                break;
                            case 1:
                                key = 82;
                                break;
                            case 2:
                                key = 74;
                                break;
                            case 3:
                                key = 110;
                                break;
                            default:
                                key = 38;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // With a non-empty buffer, one character is transformed per pass before
                        // the completion check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String result = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = result;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = result;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
