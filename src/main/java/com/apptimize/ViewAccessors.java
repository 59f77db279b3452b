/*
 * Builds Accessor objects over a view class from its reflected public methods. forProperty derives
 * getter and setter names from a property name and requires both to exist, while forMethods
 * searches candidate names and tolerates misses. Both hand the pair of methods to one anonymous
 * implementation that invokes them.
 */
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
        // Example: the name "alpha" gives the suffix "Alpha", so getAlpha() and setAlpha(type) are
        // looked up; an empty name throws StringIndexOutOfBoundsException.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method getter;
        Method setter;
        try {
            getter = viewClass.getMethod("get" + suffix);
            // The parameter must be exactly type, since getMethod does no boxing, so float.class
            // and Float.class differ.
            setter = viewClass.getMethod("set" + suffix, type);
        } catch (NoSuchMethodException e) {
            // If either method is missing, this fails when the accessor is built rather than when
            // it is used.
            throw new IllegalArgumentException(e);
        }
        return of(viewClass, getter, setter);
    }

    // The first no-argument method of the names reads the property, and the first that takes the type writes it;
    // where none matches, reading gives null and writing fails.
    static <T, V> Accessor<T, V> forMethods(Class<V> viewClass, Class<T> type, String... names) {
        Method getter = null;
        Method setter = null;
        // Names are tried in the order given; once a role is filled, later matches for it are
        // skipped.
        for (String name : names) {
            for (Method method : viewClass.getMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                // Any no-argument method becomes the getter, whatever it returns; the setter's
                // parameter must equal type exactly, not a subtype.
                if (getter == null && parameters.length == 0) {
                    getter = method;
                } else if (setter == null && parameters.length == 1 && parameters[0] == type) {
                    setter = method;
                }
            }
        }
        return of(viewClass, getter, setter);
    }

    private static <T, V> Accessor<T, V> of(final Class<V> viewClass, final Method getter, final Method setter) {
        return new Accessor<T, V>() {
            @Override
            public Class<V> getViewClass() {
                return viewClass;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T get(V view) {
                if (getter == null) {
                    // A missing getter reads as null rather than throwing.
                    return null;
                }
                try {
                    return (T) getter.invoke(view);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Read failures become unchecked exceptions, while write failures below become
                    // AccessorException.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void set(V view, T value) throws AccessorException {
                if (setter == null) {
                    throw new AccessorException(new NoSuchMethodException(viewClass.getName()));
                }
                try {
                    setter.invoke(view, value);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new AccessorException(e);
                }
            }
        };
    }
}
