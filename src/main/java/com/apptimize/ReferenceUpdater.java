/*
 * Listens for preference changes and fills a shared reference the first time a string value is
 * stored under any key, then wakes the threads blocked in await. await waits on the reference's
 * monitor until the reference is set, the time runs out or the thread is interrupted.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills in a stored value that wasn't there yet, once another part of the app stores it.
 */
class ReferenceUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final AtomicReference<String> reference;

    ReferenceUpdater(AtomicReference<String> reference) {
        this.reference = reference;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Object value = preferences.getAll().get(key);
        if (value instanceof String) {
            synchronized (reference) {
                // compareAndSet keeps the first value, so later string writes under any key don't
                // replace it.
                reference.compareAndSet(null, (String) value);
                reference.notifyAll();
            }
        }
    }

    // Waits up to the given time for the value to be filled in.
    static void await(AtomicReference<String> reference, long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (reference) {
            // left is recomputed after each wake, so a spurious or unrelated wakeup waits only the
            // remaining time; for example, with 500 ms, a wakeup after 200 ms waits 300 ms more.
            for (long left = millis; reference.get() == null && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    reference.wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, then returns,
                    // possibly with the reference still null.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
