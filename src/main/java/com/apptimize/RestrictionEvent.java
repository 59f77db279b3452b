/*
 * Wraps a restriction text whose toString returns it unchanged, so the event prints as that text.
 */
package com.apptimize;

/**
 * Why method hooks are off on this device, as reported.
 */
class RestrictionEvent {
    private final String restriction;

    RestrictionEvent(String restriction) {
        this.restriction = restriction;
    }

    @Override
    public String toString() {
        return restriction;
    }
}
