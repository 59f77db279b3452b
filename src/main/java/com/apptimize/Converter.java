package com.apptimize;

/**
 * A two-way map between the JSON side S and the view side T of a value. The converters name the two directions in
 * several ways; each implements one pair and the others lead to it.
 */
public interface Converter<S, T> {
    default T deserialize(S value) {
        return toPixels(value);
    }

    default S serialize(T value) {
        return toDp(value);
    }

    default T toPixels(S value) {
        return convertTo(value);
    }

    default S toDp(T value) {
        return convertFrom(value);
    }

    default T convertTo(S value) {
        return convert(value);
    }

    default S convertFrom(T value) {
        return reverse(value);
    }

    default T convert(S value) {
        return fromJson(value);
    }

    default S reverse(T value) {
        return toJson(value);
    }

    default T fromJson(S value) {
        return deserialize(value);
    }

    default S toJson(T value) {
        return serialize(value);
    }

    default Class<S> getSourceType() {
        return getJsonType();
    }

    // Takes a JSON-side value for its effect on the converter.
    default void accept(S value) {
        deserialize(value);
    }

    default Class<S> getInputType() {
        return getInputClass();
    }

    default Class<S> getInputClass() {
        return getJsonType();
    }

    default Class<S> getJsonType() {
        return jsonType();
    }

    default Class<S> jsonType() {
        return getInputType();
    }

    default Class<? extends T> getOutputType() {
        return getOutputClass();
    }

    default Class<? extends T> getOutputClass() {
        return getEntityType();
    }

    default Class<? extends T> getEntityType() {
        return valueType();
    }

    default Class<? extends T> valueType() {
        return getOutputType();
    }
}
