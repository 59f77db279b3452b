package com.apptimize;

public class TypeConverter<T> implements Converter<T, T> {

    private TypeConverter(Class<T> type) {
        this.type = type;
    }

    public static <T> TypeConverter<T> of(Class<T> type) {
        return new TypeConverter<T>(type);
    }

    private Class<T> type;

    public static int branchFlag;

    @Override
    public Class<T> getInputType() {
        return type;
    }

    @Override
    public Class<T> getOutputType() {
        return type;
    }

    @Override
    public T toDp(T pixelValue) {
        return pixelValue;
    }

    @Override
    public T toPixels(T dpValue) {
        return dpValue;
    }

}
