/*
 * Builds an event that carries a name, an attribute source and a map of attributes read from a
 * settings builder, and writes them into a JSON object. writeFields calls writeExtras first, so
 * the name and source key are put before the attribute map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributedEvent extends BaseEvent {
    private final String eventName;
    private final AttributeType source;
    private final Map<String, Object> attributes;

    public static SettingsRequestBuilder<?> createAttributedFactory() {
        return new AttributedEventFactory(ClientSettings.ATTRIBUTED);
    }

    protected AttributedEvent(final SettingsRequestBuilder<?> builder) {
        super(builder);

        eventName = SettingsRequestBuilder.nameOf(builder);
        source = SettingsRequestBuilder.policyOf(builder);
        // The builder's params are copied into a new HashMap and then wrapped as unmodifiable, so
        // later changes to the builder's map do not reach this event and no caller can change it.
        attributes = Collections.unmodifiableMap(new HashMap<String, Object>(SettingsRequestBuilder.paramsOf(builder)));
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writeExtras(writer);
        writer.put("", new JSONObject(attributes));
    }

    @Override
    protected void writeExtras(JSONObject writer) throws JSONException {
        writer.put("", eventName);
        // The source is written as its key, not as the enum-like object itself.
        writer.put("", source.getKey());
    }
}
