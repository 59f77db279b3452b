/*
 * A request task built from ClientSettings.EMPTY_JSON whose JSON result handler ignores the
 * response.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyJsonTask extends BaseEvent
{
	public static Request<?> createRequest() { return new DefaultRequestBuilder(ClientSettings.EMPTY_JSON); }

	protected EmptyJsonTask(Request<?> request) { super(request); }

	@Override
	protected void handleJson(JSONObject result) {
	}
}
