/*
 * Records Number as the JSON type and keeps the unit converter that a number property's values
 * pass through; getUnit returns that converter.
 */
package com.apptimize;

/**
 * A number property whose JSON value is in a unit (pixels, dp, sp) that the unit converter maps to the view's pixels.
 */
class NumberJsonType extends JsonType<Number> {
    private final Converter<Number, Number> unit;

    NumberJsonType(Converter<Number, Number> unit) {
        super(Number.class);
        this.unit = unit;
    }

    Converter<Number, Number> getUnit() {
        return unit;
    }
}
