/*
 * The body of the dispatcher's own thread. It records that thread's id and sets running before
 * releasing the latch, so a starter waiting on the latch sees both set; then it runs the
 * dispatcher's loop on this thread.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

/**
 * The body of the dispatcher's thread: it says which thread it is, lets the starter go on, and loops.
 */
final class ThreadStarter implements Runnable {
    private final EventDispatcher dispatcher;
    private final CountDownLatch started;

    ThreadStarter(EventDispatcher dispatcher, CountDownLatch started) {
        this.dispatcher = dispatcher;
        this.started = started;
    }

    @Override
    public void run() {
        dispatcher.lastId = Thread.currentThread().getId();
        dispatcher.running = true;
        started.countDown();
        dispatcher.loop();
    }
}
