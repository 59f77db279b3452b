/*
 * Runs a wrapped runnable under this task's monitor, with a trace entry added while a Tracer is
 * active.
 */
package com.apptimize;

class SynchronizedRunTask extends AbstractTask {

    final WrappedRunTask owner;
    SynchronizedRunTask(WrappedRunTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // The lock is this task instance, so only runs of the same task object are serialized.
        synchronized (this) {
            Thread thread = owner.outer.runningThread;
            // Records the current thread as the running thread for the duration of the call.
            owner.outer.runningThread = Thread.currentThread();
            try {
                if (Tracer.current != null) {
                    Tracer.current.traceValue(owner.runnable);
                }
                owner.runnable.run();
            } finally {
                if (Tracer.current != null) {
                    Tracer.current.popTrace();
                }
                // Restores the saved thread even when the runnable throws, so if an outer run
                // recorded thread A, A is recorded again after this nested run ends.
                owner.outer.runningThread = thread;
            }
        }
    }
}
