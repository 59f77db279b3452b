/*
 * Converter between NullValue and JSONObject.NULL; deserialize ignores its input and returns a
 * fresh NullValue whatever JSON value it gets.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonValueAdapter implements Converter<Object, NullValue>
{
    @Override
    public Object serialize(final NullValue o) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue deserialize(final Object o) {
        return new NullValue();
    }

    @Override
    public Class<Object> getJsonType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> getEntityType() {
        return NullValue.class;
    }
}
