/*
 * A VisitorFilter that accepts a user config or a test record only when each of its audience
 * conditions, evaluated against the held snapshot, yields Boolean.TRUE.
 */
package com.apptimize;

import java.util.List;

/**
 * Takes the nodes whose audience conditions all hold for the user.
 */
class TargetingFilter extends VisitorFilter {
    final ConfigSnapshot snapshot;

    TargetingFilter(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    // True when every condition holds; an unknown result doesn't.
    boolean matches(List<RuleCondition> conditions) {
        for (RuleCondition condition : conditions) {
            // A null result rejects just as FALSE does; an empty list accepts, since the loop
            // never runs.
            if (!Boolean.TRUE.equals(condition.evaluate(snapshot))) {
                return false;
            }
        }
        return true;
    }

    @Override
    boolean acceptsConfig(UserConfig userConfig) {
        return matches(userConfig.getAudiences());
    }

    @Override
    boolean acceptsSubject(TestRecord record) {
        return matches(record.getAudienceConditions());
    }
}
