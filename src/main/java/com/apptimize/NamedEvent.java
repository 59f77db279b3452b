/*
 * Builds the session-starting event from a named request builder and writes the builder's name
 * under the "name" key in writeFields. The nested Factory fixes the builder's self type so that
 * chained setters return a Factory, and createNamedFactory starts one with the NAMED client
 * settings.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event that starts a session: its id.
 */
class NamedEvent extends BaseEvent {
    private final String name;

    NamedEvent(NamedRequestBuilder<?> builder) {
        super(builder);
        // The name is read once here, so later changes to the builder don't reach this event.
        name = builder.getName();
    }

    static NamedRequestBuilder<?> createNamedFactory() {
        return new Factory(ClientSettings.NAMED);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("name", name);
    }

    static final class Factory extends NamedRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            return this;
        }
    }
}
