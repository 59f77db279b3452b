/*
 * Holds empty or pass-through methods for the hook registry to hook; the private constructor keeps
 * the class from being created.
 */
package com.apptimize;

/**
 * Methods the hook registry hooks to check that the hook engine works.
 */
final class ProbeTarget {
    private ProbeTarget() {
    }

    // A call with many arguments, so that the engine must handle all of them.
    static void probe(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h, Object i,
                      Object j) {
    }

    /**
     * Returns its argument unchanged through the private echo, so one call passes through two
     * methods.
     */
    static String invokeEcho(String value) {
        return echo(value);
    }

    private static String echo(String value) {
        return value;
    }
}
