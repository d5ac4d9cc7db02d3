// Stand-in for Capacitor's Android bridge (not served by any reachable registry): one call from
// the web layer, built from its JSON options, answered once by resolve or reject, possibly from
// another thread.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
	private final JSObject data;
	private final CountDownLatch answered = new CountDownLatch(1);
	private volatile JSObject result;
	private volatile String rejectMessage;

	public PluginCall(JSObject data) {
		this.data = data;
	}

	public String getString(String name) {
		return getString(name, null);
	}

	public String getString(String name, String defaultValue) {
		Object value = data.opt(name);
		return value instanceof String ? (String) value : defaultValue;
	}

	public JSArray getArray(String name) {
		Object value = data.opt(name);
		if (!(value instanceof JSONArray)) return null;
		try {
			return new JSArray(value.toString());
		} catch (JSONException e) {
			return null;
		}
	}

	public void resolve(JSObject data) {
		result = data;
		answered.countDown();
	}

	public void reject(String message) {
		rejectMessage = message;
		answered.countDown();
	}

	/** Waits for the answer: the resolved data, or null when the call was rejected. */
	public JSObject await(long timeoutMs) throws InterruptedException, TimeoutException {
		if (!answered.await(timeoutMs, TimeUnit.MILLISECONDS)) {
			throw new TimeoutException("no answer within " + timeoutMs + " ms");
		}
		return result;
	}

	public String getRejectMessage() {
		return rejectMessage;
	}
}
