/*
 * Wraps a nullable flag: null means the choice is not forced, while a non-null flag forces it, and
 * isEnabled is false for both null and false.
 */
package com.apptimize;

/**
 * The app's say over the method-hook rollout: whether it forces the choice, and whether hooks are on.
 */
final class RolloutConfig {
    private final Boolean flag;

    // A flag of null leaves the choice to the rollout.
    RolloutConfig(Boolean flag) {
        this.flag = flag;
    }

    boolean isForced() {
        return flag != null;
    }

    boolean isEnabled() {
        return Boolean.TRUE.equals(flag);
    }
}
