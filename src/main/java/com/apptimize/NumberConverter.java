/*
 * Converts between a JSON number in some unit and the view's Integer. The constructor builds one
 * composed converter from an IntegerConverter and the given unit converter, and every method
 * delegates to it, so the JSON and entity types also come from that composition.
 */
package com.apptimize;

/**
 * A JSON number in its unit to the view's integer and back.
 */
class NumberConverter implements Converter<Number, Integer> {
    private final Converter<Number, Integer> converter;

    NumberConverter(Converter<Number, Number> unit) {
        this.converter = ComposedConverter.of(new IntegerConverter(), unit);
    }

    @Override
    public Integer deserialize(Number value) {
        return converter.deserialize(value);
    }

    @Override
    public Number serialize(Integer value) {
        return converter.serialize(value);
    }

    @Override
    public Class<Number> getJsonType() {
        return converter.getJsonType();
    }

    @Override
    public Class<? extends Integer> getEntityType() {
        return converter.getEntityType();
    }
}
