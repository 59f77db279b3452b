/*
 * Pairs each rollout stage with a stored int value and a fraction, which the getters return
 * unchanged. Values run from -1 for UNSET to 4 for ALTERNATE, and only PARTIAL has a non-zero
 * fraction.
 */
package com.apptimize;

/**
 * How far the method-hook rollout reaches this device: each stage with its stored value and the share of
 * devices it takes.
 */
enum RolloutStage {
    UNSET(-1, 0),
    DEFAULT(0, 0),
    EXCLUDED(1, 0),
    PARTIAL(2, 1),
    FULL(3, 0),
    ALTERNATE(4, 0);

    private final int value;
    private final double fraction;

    RolloutStage(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
