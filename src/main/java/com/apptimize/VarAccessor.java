/*
 * Each method returns one field of the variable as stored, except getFullName, which derives a
 * combined name from three of them.
 */
package com.apptimize;

/**
 * Static accessors for the fields of an ApptimizeVar.
 */
public class VarAccessor {

    public static <T> T getDefaultValue(final ApptimizeVar<T> apptimizeVar) {
        return apptimizeVar.defaultValue;
    }

    public static String getName(final ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.name;
    }

    public static String getType(final ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.type;
    }

    public static String getNestedType(final ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.nestedType;
    }


    public static String getFullName(final ApptimizeVar<?> apptimizeVar) {
        // The parts are passed in the order type, nested type, name; how they are joined is up to
        // Constants.fullName.
        return Constants.fullName(apptimizeVar.type, apptimizeVar.nestedType, apptimizeVar.name);
    }
}
