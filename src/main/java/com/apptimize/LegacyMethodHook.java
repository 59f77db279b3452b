/*
 * Hook engine that does nothing: install and isAvailable both always return false, and hook
 * returns without acting, whatever the method or thread flag.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Stand-in for the hook engine of Android releases before Lollipop: that native engine can't be had here,
 * so it says it is unavailable and hooks nothing.
 */
class LegacyMethodHook implements MethodHook {

    LegacyMethodHook(Class<?> hookClass, SettingsProvider settingsProvider) {
    }

    @Override
    public boolean install(boolean analyticsMode) {
        return false;
    }

    @Override
    public void hook(Method method, int argumentCount, boolean onMainThread) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
