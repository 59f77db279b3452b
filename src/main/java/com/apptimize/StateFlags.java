/*
 * Holds three booleans, each true only when its constructor argument is Kind.ON; createDefault
 * gives all false.
 */
package com.apptimize;

class StateFlags {
    static boolean toggle;

    final boolean kindMatches;
    final boolean typeMatches;
    final boolean modeMatches;

    public StateFlags(Kind kind, Kind valueType, Kind mode) {

        kindMatches = kind == Kind.ON;
        typeMatches = valueType == Kind.ON;
        modeMatches = mode == Kind.ON;
    }

    public static StateFlags createDefault() {
        return new StateFlags(Kind.OFF, Kind.OFF, Kind.OFF);
    }
}
