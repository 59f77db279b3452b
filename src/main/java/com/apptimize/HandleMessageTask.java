/*
 * Routes a queued Message by its what code to the HostRegistrar's owner for processing, delivery,
 * reset, listener start or stop, or disabling the SDK, with unknown codes sent to
 * HostRegistrar.handleUnknown.
 */
package com.apptimize;

import android.os.Message;

/**
 * Processes a single message from the queue.
 */
class HandleMessageTask extends AbstractTask {
    final HostRegistrar parent;
    final Message msg;

    HandleMessageTask(HostRegistrar registrar, Message message) {
        parent = registrar;
        msg = message;
    }

    @Override
    public void run() {
        final boolean test = SettingsSnapshot.fallThrough;
        switch (msg.what) {
            case 1:
                MessageHost.processMessage(parent.owner, msg);
                if (!test) break;
            case 2:
                parent.owner.deliver(msg);
                if (!test) break;
            // Cases appear in the order 1, 2, 4, 3, 5, so when fallThrough is true code 4 runs on
            // into the listener case.
            case 4:
                parent.owner.reset();
                if (!test) break;
            case 3:
                // A null listener ends the switch here whatever fallThrough is; otherwise a
                // nonzero arg1 calls onStart and an arg1 of zero calls onStop.
                if (parent.owner.listener == null) break;
                if (msg.arg1 != 0) {
                    parent.owner.listener.onStart();
                    if (!test) break;
                }
                parent.owner.listener.onStop();
                if (!test) break;
            case 5:
                parent.owner.disabled = true;
                Apptimize.disable();
                if (!test) break;
            default:
                HostRegistrar.handleUnknown(parent, msg);
        }
    }
}
