/*
 * Applies an offline flag taken from its SetOfflineTask: it logs the change, pushes it to the
 * network layer or keeps it as pending when there is no network object, and disables or re-enables
 * the instance's change notifier queue to match. The call guard can log and skip the whole
 * operation.
 */
package com.apptimize;

class SetOfflineModeTask extends AbstractTask {
    private static final String[] logMessages;

    static {
        // Decodes the obfuscated log messages.
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 121;
                        break;
                    default:
                        key = 3;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        logMessages = decoded;
    }

    final SetOfflineTask owner;

    SetOfflineModeTask(SetOfflineTask task) {
        this.owner = task;
    }

    @Override
    public void run() {
        final boolean test = Apptimize.fallThrough;
        // A true result from the call guard's log ends the task before anything is changed.
        if (Apptimize.callGuard != null && Apptimize.callGuard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessages[2])) {
            return;
        }
        // Normally one message is logged, index 1 for offline and index 0 for online; with
        // fallThrough set, going offline logs both.
        if (this.owner.offline) {
            Logger.info(Apptimize.logTag, logMessages[1]);
            if (test) {
                Logger.info(Apptimize.logTag, logMessages[0]);
            }
        } else {
            Logger.info(Apptimize.logTag, logMessages[0]);
        }
        // When Apptimize.network is null the flag is kept in pendingOffline instead; fallThrough
        // also records it there when a network exists.
        if (Apptimize.network != null) {
            Apptimize.network.setOfflineMode(this.owner.offline);
            if (test) {
                Apptimize.pendingOffline = this.owner.offline;
            }
        } else {
            Apptimize.pendingOffline = this.owner.offline;
        }
        // setDisabled receives the offline flag, so going offline disables the queue and going
        // online enables it; this is skipped when there is no instance or no queue.
        if (Apptimize.instance != null) {
            EventQueue queue = Apptimize.instance.getChangeNotifier();
            if (queue != null) {
                queue.setDisabled(this.owner.offline);
            }
        }
    }
}
