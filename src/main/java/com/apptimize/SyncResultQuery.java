/*
 * A Callable that returns ConfigManager's description of the thread named after EventDispatcher's
 * simple class name.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Reads the state and stack of the SDK's dispatcher thread.
 */
final class SyncResultQuery implements Callable<ResultPair> {

    SyncResultQuery(ConfigSyncThread thread) {
    }

    @Override
    public ResultPair call() {
        return ConfigManager.describeThread(EventDispatcher.class.getSimpleName());
    }
}
