package com.apptimize;

class FlagThreadLocal extends ThreadLocal<Boolean> {
    final Tracker tracker;

    FlagThreadLocal(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
