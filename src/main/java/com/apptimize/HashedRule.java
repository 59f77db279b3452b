/*
 * A rule with no settings of its own, so it always writes an empty JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * A bucket input that is the user's hashed key.
 */
class HashedRule extends Rule {

    @Override
    JSONObject toJson() {
        return new JSONObject();
    }
}
