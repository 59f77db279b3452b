/*
 * When the hooked probe method is called, sets the registry's calendarPending flag, ignoring the
 * method, target, arguments and result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the hooked probe call; hearing it shows that listeners are reached.
 */
class ProbeListener extends MethodListener {

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        HookRegistry.calendarPending = true;
    }
}
