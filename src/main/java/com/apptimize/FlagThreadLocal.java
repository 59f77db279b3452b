/*
 * Per-thread Boolean flag that starts out false on each thread until that thread sets it.
 */
package com.apptimize;

class FlagThreadLocal extends ThreadLocal<Boolean> {
    final SettingsProvider tracker;

    FlagThreadLocal(SettingsProvider tracker) {
        this.tracker = tracker;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
