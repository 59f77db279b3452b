/*
 * Event built from an ItemsRequestBuilder; it keeps that builder's entries and writes them out as
 * one JSON array. createItemsFactory supplies the builder, set up with ClientSettings.ITEMS.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued events sent on as one event.
 */
class ItemsEvent extends BaseEvent {
    private final List<QueuedEvent> entries;

    ItemsEvent(ItemsRequestBuilder<?> builder) {
        super(builder);
        entries = builder.getEntries();
    }

    static ItemsRequestBuilder<?> createItemsFactory() {
        return new Factory(ClientSettings.ITEMS);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        JSONArray array = new JSONArray();
        // Entries keep their list order and each adds its own toJson object, so three queued
        // events give "entries": [e1, e2, e3].
        for (QueuedEvent entry : entries) {
            array.put(entry.toJson());
        }
        writer.put("entries", array);
    }

    /**
     * Concrete builder type; self returns this so chained calls keep the Factory type.
     */
    static final class Factory extends ItemsRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            return this;
        }
    }
}
