/*
 * Chains the handlers one after another. Each handler gets a notifier for index + 1 as its
 * continuation, so the next handler runs only when the current one runs that continuation.
 */
package com.apptimize;

/**
 * Tells each result handler in turn that a payload was added; each hands on to the next when it is done,
 * and the last to the completion task.
 */
class AddedNotifier extends AbstractTask {
    private final SnapshotList<ResultHandler> handlers;
    private final AbstractTask onCompletion;
    private final Payload payload;
    private final int index;

    AddedNotifier(SnapshotList<ResultHandler> handlers, AbstractTask onCompletion, Payload payload) {
        this(handlers, onCompletion, payload, 0);
    }

    private AddedNotifier(SnapshotList<ResultHandler> handlers, AbstractTask onCompletion, Payload payload, int index) {
        this.handlers = handlers;
        this.onCompletion = onCompletion;
        this.payload = payload;
        this.index = index;
    }

    @Override
    public void run() {
        // With two handlers, index 0 calls handler 0. Its continuation at index 1 calls handler 1,
        // and that continuation at index 2 is past the end, so it runs onCompletion. With no
        // handlers, onCompletion runs at once.
        if (index < handlers.size()) {
            handlers.get(index).onAdded(payload, new AddedNotifier(handlers, onCompletion, payload, index + 1));
        } else if (onCompletion != null) {
            onCompletion.run();
        }
    }
}
