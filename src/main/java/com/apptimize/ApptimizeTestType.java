/*
 * Names the kinds of test a record can belong to. getTypeName and ParseName map each constant to
 * and from its lower-case name.
 */
package com.apptimize;

/**
 * The kind of test a record belongs to, named in config JSON by its lower-case constant name.
 */
enum ApptimizeTestType {
    CODE_BLOCK,
    VISUAL,
    DYNAMIC_VARIABLES,
    FEATURE_FLAG;

    /**
     * The match is exact and case-sensitive, so "feature_flag" gives FEATURE_FLAG, while
     * "FEATURE_FLAG", an unknown name or null gives null.
     */
    static ApptimizeTestType ParseName(String name) {
        for (ApptimizeTestType type : values()) {
            if (type.getTypeName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    String getTypeName() {
        // Locale.ROOT keeps the lower-casing the same on every device locale, so the names match
        // the config JSON everywhere.
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
