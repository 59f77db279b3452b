/*
 * Forwards a core-thread timeout setting to a given ThreadPoolExecutor through one static helper.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

final class ExecutorCompat {

    private ExecutorCompat() {
    }

    static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean allow) {
        executor.allowCoreThreadTimeOut(allow);
    }
}
