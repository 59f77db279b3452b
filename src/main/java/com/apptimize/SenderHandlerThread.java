/*
 * Runs the event sender's looper on a thread of its own.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The event sender's own thread, which hands its looper to the sender.
 */
class SenderHandlerThread extends HandlerThread {
    private final EventSender sender;

    SenderHandlerThread(EventSender sender) {
        // The tag becomes the thread's name, which is what thread dumps show.
        super(EventTracker.TAG);
        this.sender = sender;
    }

    // A flush is released once the thread runs.
    @Override
    protected void onLooperPrepared() {
        // Android calls this on the new thread once its looper is set up and before the loop
        // begins, so the release never happens before the looper exists.
        sender.releaseFlush();
    }
}
