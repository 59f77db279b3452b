/*
 * Converts between pixels and density-independent units using one display density factor, taken
 * either from the plain density or from the scaled (font) density of a Resources object.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements Converter<Number, Number> {

    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    public static DensityConverter forDensity(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        return new DensityConverter(density);
    }

    public static DensityConverter forScaledDensity(Resources resources) {
        float density = resources.getDisplayMetrics().scaledDensity;
        return new DensityConverter(density);
    }

    @Override
    public Class<Number> getJsonType() {
        return Number.class;
    }

    @Override
    public Class<Number> getEntityType() {
        return Number.class;
    }

    @Override
    public Number serialize(Number pixelValue) {
        // Converts pixels to units, rounding half up for positive values. At density 2.0, 101 px
        // gives 101 / 2 + 0.5 = 51.0, so 51. Any fractional part of the input is dropped first by
        // intValue.
        return (int)(pixelValue.intValue() / density + 0.5f);
    }

    @Override
    public Number deserialize(Number dpValue) {
        // Converts units to pixels. At density 1.5, 33 units gives 49.5 + 0.5 = 50.0, so 50. The
        // cast truncates toward zero, so negative results round differently.
        return (int)(dpValue.intValue() * density + 0.5f);
    }

}
