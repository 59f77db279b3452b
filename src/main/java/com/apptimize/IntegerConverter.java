/*
 * Maps JSON numbers to Integer entities: serialize returns the Integer as it is, and deserialize
 * narrows any Number with intValue, so 3.9 becomes 3.
 */
package com.apptimize;

public class IntegerConverter
implements Converter<Number, Integer> {
    @Override
    public Number serialize(Integer n) {
        return n;
    }

    @Override
    public Integer deserialize(Number n) {
        return n.intValue();
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getEntityType() {
        return Integer.class;
    }
}
