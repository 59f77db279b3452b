/*
 * Wraps one task with a Handler on the main looper; both methods first remove any pending post of
 * it, so at most one run is ever waiting.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread; a new request replaces the one still waiting.
 */
class DelayedTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AbstractTask task;

    DelayedTask(AbstractTask task) {
        this.task = task;
    }

    void runNow() {
        // Without this removal, a delayed post still waiting would fire again after the immediate
        // run.
        handler.removeCallbacks(task);
        handler.post(task);
    }

    void runDelayed(long delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }
}
