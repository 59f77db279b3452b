/*
 * A node of the config tree that takes a visitor; the getters default to empty lists, so a node
 * overrides only the children, audiences, variables or sessions it actually has.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A node of the experiment config tree; a node has only the parts that apply to it.
 */
interface VisitableNode {
    boolean accept(Visitor visitor);

    default List<VisitableNode> getChildren() {
        return Collections.emptyList();
    }

    default List<RuleCondition> getAudiences() {
        return Collections.emptyList();
    }

    default List<RuleCondition> getVariables() {
        return Collections.emptyList();
    }

    default List<VisitableNode> getSessions() {
        return Collections.emptyList();
    }
}
