/*
 * Sets both calendar flags on HookRegistry for every call it hears, whatever the method, target,
 * arguments or result.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears the hooked calendar call before Nougat; hearing it shows that hooks reach framework methods.
 */
class LegacyCalendarListener extends MethodListener {

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        HookRegistry.calendarHooked = true;
        HookRegistry.calendarReady = true;
    }
}
