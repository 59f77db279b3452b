/*
 * Holds one process-wide static boolean, which starts out false.
 */
package com.apptimize;

final class FlagHolder {
    static boolean toggle;

    private FlagHolder() {
    }
}
