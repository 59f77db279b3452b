/*
 * Registers a HookInterceptor for two no-argument methods: one on Throwable, whose name comes from
 * HookRegistry.getLabel(), and one on Thread, whose name is held in the table. The two lookups are
 * independent. If a method is missing, a warning is logged and the other registration still runs.
 */
package com.apptimize;

public class LogTag {

    static final String TAG = LogTag.class.getSimpleName();

    public static void verifyReflection() {

        try {
            // getDeclaredMethod finds a method of any access, but only one declared on Throwable
            // itself, not an inherited one.
            HookRegistry.registerInterceptor(
                    Throwable.class.getDeclaredMethod(HookRegistry.getLabel()), new HookInterceptor());
        } catch (final NoSuchMethodException e) {
            Logger.warn(TAG, strings[1]);
        }

        try {
            // getMethod finds only public methods, including inherited ones.
            HookRegistry.registerInterceptor(Thread.class.getMethod(strings[0]), new HookInterceptor());
        } catch (final NoSuchMethodException e) {
            Logger.warn(TAG, strings[2]);
        }
    }

    /**
     * Warning and name table, built by XORing each character with one of five keys chosen by its
     * index modulo 5.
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
                        c ^= 22;
                        break;
                    case 1:
                        c ^= 107;
                        break;
                    case 2:
                        c ^= 96;
                        break;
                    case 3:
                        c ^= 5;
                        break;
                    default:
                        c ^= 64;
                        break;
                }
                data[k] = c;
            }
            s[n] = new String(data).intern();
        }
        strings = s;
    }
}
