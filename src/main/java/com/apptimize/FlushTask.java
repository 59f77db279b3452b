/*
 * A task that flushes the tracer's writer while holding the writer's lock. It clears
 * flushScheduled before flushing, so a later write can schedule another flush. An IOException is
 * logged, not thrown.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Writes the tracer's buffered lines to its file.
 */
final class FlushTask extends AbstractTask {
    private final Tracer tracer;

    FlushTask(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        synchronized (tracer.writer) {
            tracer.flushScheduled = false;
            try {
                tracer.writer.flush();
            } catch (IOException e) {
                Logger.warn(Tracer.tag, "Can't write the trace", e);
            }
        }
    }
}
