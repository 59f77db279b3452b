/*
 * Wraps the app's reset request as a task whose run posts a ReinitializeTask, carrying this
 * request, to the event dispatcher instead of resetting in place.
 */
package com.apptimize;

/**
 * The app's request to reset the SDK, and to set it up again when asked.
 */
final class ReinitializeRequest extends AbstractTask {
    final boolean setupAgain;

    ReinitializeRequest(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }

    @Override
    public void run() {
        EventDispatcher.post(new ReinitializeTask(this));
    }
}
