// Stand-in for Capacitor's Android bridge (not served by any reachable registry): the base of a
// plugin, given its Context by the host, with the events it pushes to the web layer's listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
	private final Map<String, List<Consumer<JSObject>>> listeners = new ConcurrentHashMap<>();
	private Context context;

	/** What the bridge does before load: hands the plugin the app's Context. */
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void load() {
	}

	protected void handleOnDestroy() {
	}

	/** What a web-layer addListener call does. */
	public void addListener(String eventName, Consumer<JSObject> listener) {
		listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	protected void notifyListeners(String eventName, JSObject data) {
		for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, List.of())) {
			listener.accept(data);
		}
	}
}
