/*
 * Runs the image-load callbacks queued under one generation number.
 */
package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks of one generation of image loads, once.
 */
class CallbackDispatchTask extends AbstractTask {
    private final ImageLoader loader;
    private final int generation;

    CallbackDispatchTask(ImageLoader loader, int generation) {
        this.loader = loader;
        this.generation = generation;
    }

    @Override
    public void run() {
        // The list is removed rather than just read, which is what makes the run happen once. A
        // second run for the same generation finds null and does nothing.
        List<AbstractTask> callbacks = loader.callbacksById.remove(generation);
        if (callbacks != null) {
            for (AbstractTask callback : callbacks) {
                callback.run();
            }
        }
    }
}
