/*
 * Signals unreadable results as a checked exception carrying only a message.
 */
package com.apptimize;

/**
 * Results from the dashboard that the SDK can't read.
 */
class ResultParseException extends Exception {
    ResultParseException(String message) {
        super(message);
    }
}
