/*
 * The || means targeting is never evaluated for a forced record. Both filters must be set before
 * acceptsSubject is called.
 */
package com.apptimize;

/**
 * Takes the records whose restriction conditions hold; a forced record needs none to.
 */
class ConditionFilter extends VisitorFilter {
    RestrictionFilter restrictionFilter;
    TargetingFilter targetingFilter;
    IdFilter idFilter;

    @Override
    boolean acceptsSubject(TestRecord record) {
        return idFilter.isForced(record) || targetingFilter.matches(record.getRestrictionConditions());
    }
}
