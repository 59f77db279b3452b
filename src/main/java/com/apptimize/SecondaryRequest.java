/*
 * Passes the client settings to the base request; subclasses give their own type as T, the
 * self-typed form the request base takes.
 */
package com.apptimize;

/**
 * Builds an event with no fields of its own.
 */
public abstract class SecondaryRequest<T extends SecondaryRequest<T>> extends Request<T> {
    SecondaryRequest(ClientSettings settings) {
        super(settings);
    }
}
