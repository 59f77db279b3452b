/*
 * A Handler on the given looper that wraps each message in a HandleEventMessageTask and runs it
 * through TaskExecutor under this class's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The hub's incoming messages, each handled on the hub's thread; a failing one doesn't stop the thread.
 */
class EventRegistrar extends Handler {
    private static final String TAG = EventRegistrar.class.getSimpleName();

    final MessengerBroadcaster owner;

    EventRegistrar(MessengerBroadcaster owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskExecutor.run(TAG, new HandleEventMessageTask(this, msg));
    }

    static void handleUnknown(EventRegistrar registrar, Message msg) {
        // Only logs the message's what code; nothing else is done with the message.
        Logger.warn(TAG, "Unknown message " + msg.what);
    }
}
