/*
 * An Android Service whose first bind creates one shared MessengerBroadcaster from the SDK's
 * settings; every bind returns the binder of that hub's Messenger.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the hub of the SDK's cross-process sync; each process's client binds to it.
 */
public class SyncService extends Service {
    static MessageHub hub;

    @Override
    public IBinder onBind(Intent intent) {
        // Locking on the class keeps concurrent binds from creating two hubs.
        synchronized (SyncService.class) {
            if (hub == null) {
                SettingsProvider settings = Apptimize.sdkInfo;
                hub = new MessengerBroadcaster(settings.getStorage(), getApplicationContext(), settings.getContext());
            }
            return hub.getMessenger().getBinder();
        }
    }
}
