/*
 * Event built from a ListRequestBuilder, copying its limit, its id set and its timing records.
 * createListFactory supplies that builder with ClientSettings.LIST. writeFields puts the three
 * values under "limit", "ids" and "items".
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The variants a user is enrolled in, or took part in, with their timing.
 */
class ListEvent extends BaseEvent {
    private final int limit;
    private final Set<Long> ids;
    private final List<TimingRecord> items;

    ListEvent(ListRequestBuilder<?> builder) {
        super(builder);
        limit = builder.getLimit();
        ids = builder.getIds();
        items = builder.getItems();
    }

    static ListRequestBuilder<?> createListFactory() {
        return new Factory(ClientSettings.LIST);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("limit", limit);
        // A null id set is written as an empty array, so the "ids" key is always present.
        writer.put("ids", ids == null ? new JSONArray() : new JSONArray(ids));
        // timingJson is inherited from BaseEvent and turns the timing records into JSON.
        writer.put("items", timingJson(items));
    }

    static final class Factory extends ListRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            return this;
        }
    }
}
