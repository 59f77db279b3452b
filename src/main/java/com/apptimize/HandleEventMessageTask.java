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
        final boolean test = SettingsSnapshot.fallThrough;
        switch (msg.what) {
            case 1:
                parent.owner.receive(msg);
                if (!test) break;
            case 2:
                parent.owner.flush(msg);
                if (!test) break;

            case 3:
                parent.owner.send(msg);
                if (!test) break;

            case 4:
                parent.owner.store(msg);
                if (!test) break;

            case 5:
                parent.owner.discard(msg);
                if (!test) break;

            case 6:
                parent.owner.stop();
                if (!test) break;
            default:
                EventRegistrar.handleUnknown(parent, msg);
        }
    }
}
