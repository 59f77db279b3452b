/*
 * A Handler bound to the given looper. Each message it receives is wrapped in a HandleMessageTask
 * and run through TaskExecutor under the host's tag. handleUnknown logs a warning that includes
 * the message's what code.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A client's incoming messages from the hub, each handled on the process's message thread; a failing one doesn't
 * stop the thread.
 */
class HostRegistrar extends Handler {
    final MessageHost owner;

    HostRegistrar(MessageHost owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        TaskExecutor.run(MessageHost.TAG, new HandleMessageTask(this, msg));
    }

    static void handleUnknown(HostRegistrar registrar, Message msg) {
        Logger.warn(MessageHost.TAG, "Unknown message " + msg.what);
    }
}
