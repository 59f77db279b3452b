/*
 * Engine contract: install with an analytics flag, hook a method, and report availability.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * A hook engine: installed once, then asked to hook methods.
 */
interface MethodHook {
    boolean install(boolean analyticsMode);

    void hook(Method method, int argumentCount, boolean onMainThread);

    boolean isAvailable();
}
