/*
 * Pairs a key with a Variable; toJson writes the key under KEY and the variable's own JSON under
 * VARIABLE, and accept dispatches to the visitor's visitEntryElement.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant's value for one variable or code-block test, under the variable's full name.
 */
class EntryElement extends Variant {
    final String key;
    final Variable variable;

    EntryElement(String key, Variable variable) {
        this.key = key;
        this.variable = variable;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(KEY, key).put(VARIABLE, variable.toJson());
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visitEntryElement(this);
    }
}
