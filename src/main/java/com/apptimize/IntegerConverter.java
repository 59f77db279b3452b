package com.apptimize;

public class IntegerConverter
implements Converter<Number, Integer> {
    @Override
    public Number convertFrom(Integer n) {
        return n;
    }

    @Override
    public Integer convertTo(Number n) {
        return n.intValue();
    }

    @Override
    public Class<Number> getInputType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getOutputType() {
        return Integer.class;
    }
}
