package com.apptimize;

import org.json.JSONObject;

/**
 * Converter that delegates to another converter and lets the entity
 * write to the resulting JSON object and take data read from it.
 *
 * @param <E> the entity type
 */
@SuppressWarnings("rawtypes")
public class JsonEntityConverter<E extends Element> implements Converter<JSONObject, E> {

    private Converter<JSONObject, E> delegate;

    public static <E extends Element> JsonEntityConverter wrap(Converter<JSONObject, E> delegate) {
        return new JsonEntityConverter<E>(delegate);
    }

    private JsonEntityConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject serialize(E entity) {
        final JSONObject result = delegate.serialize(entity);
        entity.writeTo(result);
        return result;
    }

    @Override
    public E deserialize(JSONObject json) {
        final E result = delegate.deserialize(json);
        result.applyMetadata(MetadataReader.read(json));
        return result;
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getEntityType() {
        return delegate.getEntityType();
    }
}
