/*
 * Identity converter: both the JSON type and the entity type are the same class, and values pass
 * through unchanged in both directions.
 */
package com.apptimize;

public class TypeConverter<T> implements Converter<T, T> {

    private TypeConverter(Class<T> type) {
        this.type = type;
    }

    /**
     * The constructor is private, so instances are obtained only through this factory.
     */
    public static <T> TypeConverter<T> of(Class<T> type) {
        return new TypeConverter<T>(type);
    }

    private Class<T> type;

    public static int branchFlag;

    @Override
    public Class<T> getJsonType() {
        return type;
    }

    @Override
    public Class<T> getEntityType() {
        return type;
    }

    @Override
    public T serialize(T pixelValue) {
        return pixelValue;
    }

    @Override
    public T deserialize(T dpValue) {
        return dpValue;
    }

}
