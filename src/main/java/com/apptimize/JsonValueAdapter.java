package com.apptimize;

import org.json.JSONObject;

public class JsonValueAdapter implements Converter<Object, NullValue>
{
    @Override
    public Object toJson(final NullValue o) {
        return JSONObject.NULL;
    }

    @Override
    public NullValue fromJson(final Object o) {
        return new NullValue();
    }

    @Override
    public Class<Object> jsonType() {
        return Object.class;
    }

    @Override
    public Class<NullValue> valueType() {
        return NullValue.class;
    }
}
