/*
 * Adds nothing to Request except fixing the self type; subclasses pass their client settings up.
 */
package com.apptimize;

/**
 * Builds an event with no fields of its own.
 */
public abstract class OptionalRequest<T extends OptionalRequest<T>> extends Request<T> {
    OptionalRequest(ClientSettings settings) {
        super(settings);
    }
}
