/*
 * An event that adds one field, a tag taken from its builder, to what BaseEvent writes;
 * writeFields emits JSON null when the tag is absent. createTaggedFactory gives a builder set up
 * with ClientSettings.TAGGED.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event that ends a session: the id of the one before.
 */
class TaggedEvent extends BaseEvent {
    private final String tag;

    TaggedEvent(TaggedRequestBuilder<?> builder) {
        super(builder);
        tag = builder.getTag();
    }

    static TaggedRequestBuilder<?> createTaggedFactory() {
        return new Factory(ClientSettings.TAGGED);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("tag", tag == null ? JSONObject.NULL : tag);
    }

    static final class Factory extends TaggedRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            return this;
        }
    }
}
