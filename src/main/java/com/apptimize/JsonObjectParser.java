/*
 * Parses a string into a JSONObject, passing any JSONException from malformed input to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonObjectParser implements StringParser<JSONObject> {

	@Override
	public JSONObject parse(String source) throws JSONException {
		return new JSONObject(source);
	}

}
