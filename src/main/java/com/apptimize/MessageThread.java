/*
 * Lazy per-process singleton HandlerThread. obtain creates and starts it under the class lock on
 * the first call, so concurrent callers share one started thread.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The thread on which a process's sync messages are handled, hub and client alike: one a process, started once.
 */
final class MessageThread extends HandlerThread {
    private static MessageThread instance;

    private MessageThread() {
        super(MessageThread.class.getSimpleName());
    }

    static synchronized MessageThread obtain() {
        if (instance == null) {
            instance = new MessageThread();
            instance.start();
        }
        return instance;
    }
}
