// Stand-in for Capacitor's Android bridge (not served by any reachable registry): a JSON array
// handed between the plugin and the web layer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
	public JSArray() {
	}

	public JSArray(String json) throws JSONException {
		super(json);
	}
}
