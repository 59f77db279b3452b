/*
 * Requires every code-block test to have a baseline; each variant is a further public method on
 * the implementing class.
 */
package com.apptimize;

/**
 * A code-block test: the app writes the baseline and one public no-argument method per variant, and the SDK
 * runs the one the user is enrolled in.
 */
public interface ApptimizeTest {
    void baseline();
}
