// Stand-in for Capacitor's Android bridge (not served by any reachable registry): a JSON object
// whose put and getString throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
	public JSObject() {
	}

	public JSObject(String json) throws JSONException {
		super(json);
	}

	/** The value under {@code key} as a string, or null when there is none. */
	@Override
	public String getString(String key) {
		return has(key) ? optString(key) : null;
	}

	@Override
	public JSObject put(String key, boolean value) {
		return put(key, (Object) value);
	}

	@Override
	public JSObject put(String key, int value) {
		return put(key, (Object) value);
	}

	@Override
	public JSObject put(String key, Object value) {
		try {
			super.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}
}
