/*
 * Captures one hooked call's method, target, result and arguments so the call can be run later as
 * a Callable. call passes them to HookRegistry.dispatchHook in the order target, method, result,
 * arguments, and returns what that call gives back.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One call of a hooked method, handed to the registry's listeners and interceptor.
 */
class HookInvocation implements Callable<Object> {
    private final Method method;
    private final Object target;
    private final Object result;
    private final Object[] arguments;

    HookInvocation(Method method, Object target, Object result, Object[] arguments) {
        this.method = method;
        this.target = target;
        this.result = result;
        this.arguments = arguments;
    }

    @Override
    public Object call() {
        return HookRegistry.dispatchHook(target, method, result, arguments);
    }
}
