package com.apptimize;

class StateFlags {

    final boolean kindMatches;
    final boolean typeMatches;
    final boolean modeMatches;

    public StateFlags(Kind kind, ValueType valueType, Mode mode) {

        kindMatches = kind == Kind.ON;
        typeMatches = valueType == ValueType.ON;
        modeMatches = mode == Mode.ON;
    }

    public static StateFlags createDefault() {
        return new StateFlags(Kind.OFF, ValueType.OFF, Mode.OFF);
    }
}
