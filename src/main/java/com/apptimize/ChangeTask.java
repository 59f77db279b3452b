/*
 * When run, passes the target given at construction to the listener's onUpdate, on whichever
 * thread executes the task.
 */
package com.apptimize;

/**
 * Tells an adapter's listener that the adapter changed.
 */
class ChangeTask extends AbstractTask {
    private final ObjectChangeListener owner;
    private final Object target;
    private final int length;
    private final Listener listener;

    ChangeTask(ObjectChangeListener owner, Object target, int length, Listener listener) {
        this.owner = owner;
        this.target = target;
        this.length = length;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onUpdate(target);
    }
}
