/*
 * An abstract name predicate with one factory, all(), whose anonymous subclass accepts every name.
 */
package com.apptimize;

/**
 * Picks which of the user's attributes the dashboard hears about.
 */
abstract class ExperimentFilter {

    abstract boolean accepts(String name);

    static ExperimentFilter all() {
        return new ExperimentFilter() {
            @Override
            boolean accepts(String name) {
                return true;
            }
        };
    }
}
