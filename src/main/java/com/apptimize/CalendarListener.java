/*
 * Every invocation sets both HookRegistry flags to true, whatever the method, target, arguments or
 * result, so repeated calls change nothing further.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the hooked calendar call; hearing it shows that hooks reach framework methods.
 */
class CalendarListener extends MethodListener {

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        HookRegistry.calendarHooked = true;
        HookRegistry.calendarReady = true;
    }
}
