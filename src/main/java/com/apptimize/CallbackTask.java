/*
 * Calls onComplete on each callback of the owner's owner, in list order. A callback that throws
 * stops the ones after it.
 */
package com.apptimize;

/**
 * Tells each callback registered with the core that the experiments were processed.
 */
class CallbackTask extends AbstractTask {
    private final RegisterCallbackTask owner;

    CallbackTask(RegisterCallbackTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        for (Callback callback : owner.owner.callbacks) {
            callback.onComplete();
        }
    }
}
