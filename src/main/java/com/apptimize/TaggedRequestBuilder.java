package com.apptimize;

/**
 * The TaggedRequestBuilder is an abstract builder for events that have a tag.
 *
 * The type parameter of this class refers to the concrete type being built.
 */
public abstract class TaggedRequestBuilder<T extends TaggedRequestBuilder<T>> extends RequestBuilder<T, TaggedEvent> {
    private String tag;

    /**
     * Creates a concrete builder for events that have a tag.
     * @param settings the settings to use for creating this request
     */
    public TaggedRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withTag(String tag) {
        this.tag = tag;
        return self();
    }

    String getTag() {
        return tag;
    }

    @Override
    public TaggedEvent buildEvent() {
        return new TaggedEvent(this);
    }
}
