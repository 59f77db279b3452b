/*
 * Signals an unusable bucket rule as a checked exception carrying only a message.
 */
package com.apptimize;

/**
 * A bucket rule of a kind the SDK can't use.
 */
class RuleException extends Exception {
    RuleException(String message) {
        super(message);
    }
}
