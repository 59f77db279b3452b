package com.apptimize;

/**
 * The NamedRequestBuilder is an abstract builder for events that have a name.
 *
 * The type parameter of this class refers to the concrete type being built.
 */
public abstract class NamedRequestBuilder<T extends NamedRequestBuilder<T>> extends RequestBuilder<T, NamedEvent> {
    private String name;
    /**
     * Creates a concrete builder for events that have a name.
     * @param settings the settings to use for creating this request
     */
    public NamedRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withName(String name) {
        this.name = name;
        return self();
    }

    String getName() {
        return name;
    }

    @Override
    public NamedEvent buildEvent() {
        return new NamedEvent(this);
    }
}
