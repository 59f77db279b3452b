/*
 * An interceptor that returns the hooked call's result unchanged, ignoring the method and the
 * target.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Lets a hooked call's own result through; registered to check that interception works.
 */
class HookInterceptor implements MethodInterceptor {

    @Override
    public Object intercept(Method method, Object target, Object result) {
        return result;
    }
}
