/*
 * Looks up a String preference with defValue as the default and stores the result in the shared
 * AtomicReference, since run returns nothing.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Retrieves a String value from preferences.
 */
class ReadStringPreferenceTask extends AbstractTask {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;
    final PreferenceStore owner;

    ReadStringPreferenceTask(PreferenceStore store, AtomicReference atomicReference, Context context, String key, String defValue) {
        owner = store;
        value = atomicReference;
        appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run(){
        // The thread policy is relaxed to permit disk writes, which also permits reads, for the
        // lookup and is restored in finally even if the read throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            value.set(owner.getPreferences(appContext).getString(key, defValue));
        }
        finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
