/*
 * Routes a Message by its what code to one handler on the EventRegistrar's owner: codes 1 to 5
 * pass the message on, 6 signals a stop, and anything else goes to EventRegistrar.handleUnknown.
 */
package com.apptimize;

import android.os.Message;

/**
 * Runs an action for the current message.
 */
class HandleEventMessageTask extends AbstractTask {
    final EventRegistrar parent;
    final Message msg;

    HandleEventMessageTask(EventRegistrar registrar, Message message) {
        this.parent = registrar;
        this.msg = message;
    }

    @Override
    public void run() {
        // With fallThrough false each case runs only its own handler; with it true, execution
        // continues through every later case down to handleUnknown.
        final boolean test = SettingsSnapshot.fallThrough;
        switch (msg.what) {
            case 1:
                parent.owner.onSumCheck(msg);
                if (!test) break;
            case 2:
                parent.owner.onMetricUpdate(msg);
                if (!test) break;

            case 3:
                parent.owner.handleLockRequest(msg);
                if (!test) break;

            case 4:
                parent.owner.onRegister(msg);
                if (!test) break;

            case 5:
                parent.owner.handleLockRelease(msg);
                if (!test) break;

            case 6:
                parent.owner.notifyStopped();
                if (!test) break;
            default:
                EventRegistrar.handleUnknown(parent, msg);
        }
    }
}
