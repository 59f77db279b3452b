/*
 * Supplies a fixed-size thread pool with an unbounded queue, and lets idle core threads time out
 * on newer platform levels.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ThreadPoolFactory extends SignatureSource<ThreadPoolExecutor> {

    @Override
    public ThreadPoolExecutor compute() {
        final int threads = Runtime.getRuntime().availableProcessors();

        // Core and maximum sizes are equal, so the unbounded queue holds extra work and the pool
        // never grows; for example, 4 processors give 5 threads.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threads + 1, threads + 1, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        if (Build.VERSION.SDK_INT > 8) {
            ExecutorCompat.allowCoreThreadTimeOut(executor, true);
        }

        return executor;
    }
}
