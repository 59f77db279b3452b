/*
 * Keeps the JSON object it was built from and returns that same object from toJson; accept passes
 * the element to the visitor's visitItemElement.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A variant part the SDK keeps as it came, without acting on it.
 */
class ItemElement extends Variant {
    private final JSONObject json;

    ItemElement(JSONObject json) {
        this.json = json;
    }

    @Override
    JSONObject toJson() {
        return json;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visitItemElement(this);
    }
}
