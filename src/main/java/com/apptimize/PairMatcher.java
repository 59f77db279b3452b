/*
 * Matches a node when it accepts the left visitor or the right one; the right visitor is skipped
 * once the left one accepts.
 */
package com.apptimize;

public class PairMatcher extends NodeMatcher
{

    protected Visitor left;
    protected Visitor right;

    public PairMatcher(final Visitor left, final Visitor right) {
        super();
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean matches(final VisitableNode visitableNode) {
        return visitableNode.accept(this.left) || visitableNode.accept(this.right);
    }
}
