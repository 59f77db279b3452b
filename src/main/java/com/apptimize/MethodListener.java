/*
 * Subclasses implement onInvoke; the two static fields are shared by every listener and start at
 * false and 0.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears each call of a hooked method, after it ran.
 */
abstract class MethodListener {
    static boolean altFlow;
    static int altFlowLevel;

    abstract void onInvoke(Method method, Object target, Object[] arguments, Object result);
}
