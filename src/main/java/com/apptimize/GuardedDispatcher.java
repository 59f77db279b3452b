package com.apptimize;

import android.app.Activity;

class GuardedDispatcher implements ActivityCallbacks3 {
    private final CacheManager guard;
    private final ActivityCallbacks3 delegate;

    public GuardedDispatcher(CacheManager guard, ActivityCallbacks3 delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onForeground() {
        if (guard == null || !guard.getEnabled()) {
            delegate.onForeground();
            if (guard != null && guard.getEnabled()) {
                ApptimizeStarter.start();
            }
        }
    }

    @Override
    public void onActivityChanged(Activity activity) {
        if (guard == null || !guard.getEnabled()) {
            delegate.onActivityChanged(activity);
            if (guard != null && guard.getEnabled()) {
                ApptimizeStarter.start();
            }
        }
    }
}
