/*
 * Reads a boolean preference from the store's preferences for the given context and publishes it,
 * boxed, through the shared AtomicReference, since run cannot return a value.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPreferenceTask extends AbstractTask {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;
    final PreferenceStore owner;

    ReadBooleanPreferenceTask(PreferenceStore store, AtomicReference atomicReference, Context context, String key, boolean defValue) {
        owner = store;
        value = atomicReference;
        appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run(){
        // Disk reads are allowed on this thread only for the lookup; the finally block restores
        // the previous policy even if getBoolean throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            value.set(owner.getPreferences(appContext).getBoolean(key,defValue));
        }
        finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
