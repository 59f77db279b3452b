/*
 * Reflection helpers for hooks: a method lookup up the superclass chain, an instance check by
 * class name, class keys compared with one stored by an earlier run, and reading int fields of
 * Method objects.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hooks and views.
 */
final class ViewUtils {
    private static final String CLASS_KEY_PREFIX = "apptimize.classKey.";

    private ViewUtils() {
    }

    // A method the class or one of its superclasses declares.
    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // getDeclaredMethod also finds non-public methods; the nearest class in the chain wins,
        // and interfaces are never searched.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Look in the superclass.
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    static boolean isInstanceOf(Object object, String className) {
        // Compares names, so the named class need not be loadable here; interfaces aren't checked.
        for (Class<?> current = object.getClass(); current != null; current = current.getSuperclass()) {
            if (current.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    // A key that changes when the class changes: its name and its declared methods.
    static String classKey(Class<?> type) {
        // For a class named Foo that declares 12 methods this gives "Foo/12".
        return type.getName() + '/' + type.getDeclaredMethods().length;
    }

    // The class key stored by an earlier run, or null.
    static String storedClassKey(SettingsProvider settingsProvider, Class<?> type) {
        // Null when the SDK has no instance or that instance has no context, so callers see the
        // same result as when nothing was stored.
        Context context = Apptimize.instance == null ? null : Apptimize.instance.getContext();
        return context == null ? null
                : PreferenceStore.getInstance().getString(context, CLASS_KEY_PREFIX + type.getName(), null);
    }

    // An int field of a method object, or -1 when it can't be read.
    static int readIndex(Method method, String fieldName) {
        try {
            // The field is looked up on Method itself and made accessible; a missing or unreadable
            // field gives -1.
            Field field = Method.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(method);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return -1;
        }
    }
}
