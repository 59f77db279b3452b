/*
 * Two int arrays indexed by enum ordinal and filled once in the static block: the slot at a
 * constant's ordinal holds that constant's case number.
 */
package com.apptimize;

/**
 * The case numbers the activity tracker's switches give each phase and state.
 */
final class EnumOrdinalMaps {
    /**
     * Sized from values(), so every constant has a slot; a constant the static block leaves out
     * reads 0.
     */
    static final int[] activityPhaseOrdinals = new int[ActivityPhase.values().length];
    static final int[] foregroundStateOrdinals = new int[ForegroundState.values().length];

    static {
        activityPhaseOrdinals[ActivityPhase.RETURNED_FROM_BACKGROUND.ordinal()] = 1;
        activityPhaseOrdinals[ActivityPhase.BACKGROUND.ordinal()] = 2;
        // For example, ActivityPhase.FOREGROUND's slot holds 3, while ForegroundState.FOREGROUND's
        // slot in the other array holds 1.
        activityPhaseOrdinals[ActivityPhase.FOREGROUND.ordinal()] = 3;
        foregroundStateOrdinals[ForegroundState.FOREGROUND.ordinal()] = 1;
        foregroundStateOrdinals[ForegroundState.BACKGROUNDING.ordinal()] = 2;
        foregroundStateOrdinals[ForegroundState.BACKGROUND.ordinal()] = 3;
        foregroundStateOrdinals[ForegroundState.INITIAL.ordinal()] = 4;
    }

    private EnumOrdinalMaps() {
    }
}
