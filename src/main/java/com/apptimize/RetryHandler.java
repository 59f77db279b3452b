/*
 * Posts the given step to the main thread's looper after a delay; every call schedules it once
 * more, so two calls run it twice.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a failed step again after a delay, on the main thread.
 */
class RetryHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;

    RetryHandler(Runnable step) {
        this.step = step;
    }

    void retryAfter(long delayMillis) {
        handler.postDelayed(step, delayMillis);
    }
}
