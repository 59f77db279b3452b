/*
 * A variant that holds one visual change; it writes the change's JSON under CHANGE and sends
 * visitors to visitNodeElement, returning their boolean answer.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant's visual change.
 */
class NodeElement extends Variant {
    final ExperimentInfo info;

    NodeElement(ExperimentInfo info) {
        this.info = info;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(CHANGE, info.toJson());
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visitNodeElement(this);
    }
}
