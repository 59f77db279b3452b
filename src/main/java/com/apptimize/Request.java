/*
 * Builds events that carry no fields of their own: buildEvent wraps the builder itself in an
 * EmptyJsonTask, and T lets subclasses chain their setters under their own type.
 */
package com.apptimize;

/**
 * Builds an event with no fields of its own.
 */
public abstract class Request<T extends Request<T>> extends RequestBuilder<T, EmptyJsonTask> {
    Request(ClientSettings settings) {
        super(settings);
    }

    @Override
    public EmptyJsonTask buildEvent() {
        return new EmptyJsonTask(this);
    }
}
