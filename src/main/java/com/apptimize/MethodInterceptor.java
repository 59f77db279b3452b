/*
 * intercept receives the method, its receiver and the original result, and returns the value to
 * use instead.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Stands in for a hooked method's result.
 */
interface MethodInterceptor {
    Object intercept(Method method, Object target, Object result);
}
