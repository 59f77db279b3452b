/*
 * Holds one process-wide static int, which starts at zero.
 */
package com.apptimize;

final class FlowGuard {
    static int level;

    private FlowGuard() {
    }
}
