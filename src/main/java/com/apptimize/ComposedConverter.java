package com.apptimize;

public class ComposedConverter<R,S,T> implements Converter<R, T> {
    private Converter<S,T> outerConverter;
    private Converter<R,S> innerConverter;

    private ComposedConverter(Converter<S,T> desired, Converter<R,S> current) {
        this.outerConverter = desired;
        this.innerConverter = current;
    }

    public static <T, V, U> ComposedConverter<T, V, U> of(Converter<V,U> desired, Converter<T, V> current) {
        return new ComposedConverter<>(desired, current);
    }

    @Override
    public T convert(R original) {
        S converted = innerConverter.convert(original);
        T converted2 = outerConverter.convert(converted);
        return converted2;
    }

    @Override
    public R reverse(T original) {
        S reversed = outerConverter.reverse(original);
        R reversed2 = innerConverter.reverse(reversed);
        return reversed2;
    }

    @Override
    public Class<R> getInputClass() {
        return innerConverter.getInputClass();
    }

    @Override
    public Class<? extends T> getOutputClass() {
        return outerConverter.getOutputClass();
    }
}
