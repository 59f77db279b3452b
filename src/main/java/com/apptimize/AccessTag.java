package com.apptimize;

/**
 * Marks a constructor's call from its own owner class; always passed as null.
 */
final class AccessTag {
    private AccessTag() {
    }
}
