/*
 * Carries the underlying failure as its cause when a property write fails.
 */
package com.apptimize;

/**
 * A view property that could not be written.
 */
class AccessorException extends Exception {
    AccessorException(Throwable cause) {
        super(cause);
    }
}
