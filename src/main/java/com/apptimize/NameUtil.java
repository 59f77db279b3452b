/*
 * Gives a component's trace name from its runtime class, so a subclass reports its own name; a
 * null component throws NullPointerException.
 */
package com.apptimize;

final class NameUtil {
    private NameUtil() {
    }

    // A component's name for traces: its class's simple name.
    static String nameOf(Object component) {
        return component.getClass().getSimpleName();
    }
}
