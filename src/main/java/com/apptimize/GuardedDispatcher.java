/*
 * Wraps an activity listener so that its callbacks are forwarded only while the CacheManager guard
 * is null or reports disabled.
 */
package com.apptimize;

import android.app.Activity;

class GuardedDispatcher implements ActivityChangeListener {
    private final CacheManager guard;
    private final ActivityChangeListener delegate;

    public GuardedDispatcher(CacheManager guard, ActivityChangeListener delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onForeground() {
        // While the guard is enabled, the event is dropped. ApptimizeStarter.start runs only if
        // the guard turned enabled during the delegate's handling.
        if (guard == null || !guard.getEnabled()) {
            delegate.onForeground();
            if (guard != null && guard.getEnabled()) {
                ApptimizeStarter.start();
            }
        }
    }

    @Override
    public void onActivityChanged(Activity activity) {
        // Activity changes follow the same guard rule as onForeground.
        if (guard == null || !guard.getEnabled()) {
            delegate.onActivityChanged(activity);
            if (guard != null && guard.getEnabled()) {
                ApptimizeStarter.start();
            }
        }
    }
}
