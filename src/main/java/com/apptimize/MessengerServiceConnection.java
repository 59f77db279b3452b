/*
 * Forwards service binding events to the MessageHost it was built with. The host's messenger field
 * is set before onServiceBound runs, so the host can already use it there.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * ServiceConnection to the background service.
 * Wraps the bound service's binder in a Messenger.
 */
class MessengerServiceConnection implements ServiceConnection {
    final MessageHost owner;

    MessengerServiceConnection(MessageHost owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        owner.messenger = new Messenger(iBinder);
        owner.onServiceBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // TAG here is this class's own prefix string, put before the component name;
        // MessageHost.TAG is the log tag.
        Logger.info(MessageHost.TAG, TAG + componentName);
        owner.onServiceLost();
    }

    private final static String TAG;

    // The string is stored XOR-encoded and decoded once.
    static {
        char[] chars = "".toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            // The mask cycles through five values by character position modulo 5, so positions 0
            // and 5 share a mask.
            switch (pos % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 82;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        TAG = new String(chars).intern();
    }
}
