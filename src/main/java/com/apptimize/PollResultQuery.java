/*
 * A Callable that returns ConfigManager's description of the thread behind the main looper, looked
 * up by that thread's name.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Reads the main thread's state and stack.
 */
final class PollResultQuery implements Callable<ResultPair> {

    PollResultQuery(ConfigSyncThread thread) {
    }

    @Override
    public ResultPair call() {
        return ConfigManager.describeThread(Looper.getMainLooper().getThread().getName());
    }
}
