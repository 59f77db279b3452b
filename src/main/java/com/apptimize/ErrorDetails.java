/*
 * Builds a one-entry map describing an exception, keeping the context and exception alongside it.
 */
package com.apptimize;

import java.util.HashMap;

@SuppressWarnings("serial")
class ErrorDetails extends HashMap<String, Object> {

    final AppContext appContext;
    final Exception exception;
    private static final String errorKey;

    static {
        errorKey = decode("");
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
            i++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0: return 25;
            case 1: return 48;
            case 2: return 62;
            case 3: return 54;
            default: return 95;
        }
    }

    /**
     * The map holds a single key, errorKey, whose value is the exception described by ObjectUtil
     * and converted by StreamUtil.
     */
    ErrorDetails(AppContext raContext, Exception ex) {
        appContext = raContext;
        exception = ex;
        put(errorKey, StreamUtil.convert(ObjectUtil.describe(exception)));
    }
}
