/*
 * Accepts a group only when getValues is non-null; a group with an empty list is still accepted.
 */
package com.apptimize;

/**
 * Takes the groups that have a winner: the values every user now gets.
 */
class OverrideFilter extends VisitorFilter {

    @Override
    boolean acceptsGroup(ExperimentGroup group) {
        return group.getValues() != null;
    }
}
