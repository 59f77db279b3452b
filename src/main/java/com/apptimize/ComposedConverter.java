/*
 * Chains two converters so that R converts to T through a middle type S. The JSON side comes from
 * the inner converter and the entity side from the outer converter.
 */
package com.apptimize;

public class ComposedConverter<R,S,T> implements Converter<R, T> {
    private Converter<S,T> outerConverter;
    private Converter<R,S> innerConverter;

    private ComposedConverter(Converter<S,T> desired, Converter<R,S> current) {
        this.outerConverter = desired;
        this.innerConverter = current;
    }

    /**
     * Takes the outer (S to T) converter first and the inner (R to S) converter second.
     */
    public static <T, V, U> ComposedConverter<T, V, U> of(Converter<V,U> desired, Converter<T, V> current) {
        return new ComposedConverter<>(desired, current);
    }

    @Override
    public T deserialize(R original) {
        S converted = innerConverter.deserialize(original);
        return outerConverter.deserialize(converted);
    }

    @Override
    public R serialize(T original) {
        // Serializing undoes deserialize, so the order flips: the outer converter runs first and
        // the inner one last.
        S reversed = outerConverter.serialize(original);
        return innerConverter.serialize(reversed);
    }

    @Override
    public Class<R> getJsonType() {
        return innerConverter.getJsonType();
    }

    @Override
    public Class<? extends T> getEntityType() {
        return outerConverter.getEntityType();
    }
}
