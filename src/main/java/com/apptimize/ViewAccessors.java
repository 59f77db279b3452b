package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Accessors that reach a view's property through its public getter and setter.
 */
final class ViewAccessors {
    private ViewAccessors() {
    }

    // The property "name" is read by getName() and written by setName(T).
    static <T, V> Accessor<T, V> forProperty(final Class<V> viewClass, final Class<T> type, String name) {
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        final Method getter;
        final Method setter;
        try {
            getter = viewClass.getMethod("get" + suffix);
            setter = viewClass.getMethod("set" + suffix, type);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        return new Accessor<T, V>() {
            @Override
            public Class<V> getViewClass() {
                return viewClass;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get(V view) {
                try {
                    return (T) getter.invoke(view);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void set(V view, T value) throws AccessorException {
                try {
                    setter.invoke(view, value);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new AccessorException(e);
                }
            }
        };
    }
}
