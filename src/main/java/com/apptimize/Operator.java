/*
 * Lists the targeting rule operators and maps a config name to one by exact, case-sensitive match
 * on the constant's name.
 */
package com.apptimize;

/**
 * The operators of a targeting rule, named in config JSON by their constant names.
 */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    MATCHES_ANY_MAP,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_NULL,
    IS_NOT_NULL,
    ATTRIBUTE_MISSING,
    ATTRIBUTE_PRESENT,
    ATTRIBUTE_DEFINED,
    ATTRIBUTE_UNDEFINED,
    VALUE_IS_OPERATOR,
    VALUE_IS_NOT_OPERATOR,
    INVALID;

    static Operator fromString(String name) {
        for (Operator operator : values()) {
            // INVALID is skipped, so the name "INVALID" also gives the fallback; a null or unknown
            // name returns INVALID instead of throwing.
            if (operator != INVALID && operator.name().equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }
}
