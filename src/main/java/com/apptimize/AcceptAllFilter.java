/*
 * A visitor filter that accepts every user config and every test record, so neither check ever
 * rejects anything.
 */
package com.apptimize;

final class AcceptAllFilter extends VisitorFilter
{
    AcceptAllFilter(final Visitor visitor) {
        super(visitor);
    }

    @Override
    public boolean acceptsConfig(final UserConfig userConfig) {
        return true;
    }

    @Override
    public boolean acceptsSubject(final TestRecord subject) {
        return true;
    }
}
