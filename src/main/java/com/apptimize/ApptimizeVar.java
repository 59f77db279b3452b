/*
 * A typed handle for one dynamic variable, made only through the static factories. Each factory
 * fixes the type string the SDK reads: "string", "int", "double" or "boolean", with no nested
 * type. The constructor registers every instance with VarRegistry as it is created. Calling a
 * factory twice with the same name therefore registers two separate objects.
 */
package com.apptimize;

/**
 * A dynamic variable the app declares with its default value; the SDK gives the enrolled variant's value.
 */
public final class ApptimizeVar<T> {
    final String name;
    /**
     * The type tag is set by the factory, not by T, so it always agrees with the factory that was
     * called.
     */
    final String type;
    final String nestedType;
    /**
     * The value the variable holds when the user's variant gives none.
     */
    final T defaultValue;

    private ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        // Registration happens inside the constructor, so no instance exists without being
        // registered.
        VarRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, "string", null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, "int", null, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, "double", null, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, "boolean", null, defaultValue);
    }
}
