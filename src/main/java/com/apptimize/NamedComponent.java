/*
 * Base activity task whose name is computed once from the instance during construction.
 */
package com.apptimize;

public abstract class NamedComponent implements ActivityTask
{
    String name;

    public NamedComponent() {
        super();
        this.name = NameUtil.nameOf(this);
    }

    public String getName() {
        return this.name;
    }
}
