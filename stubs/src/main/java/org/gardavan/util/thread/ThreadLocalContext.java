/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.util.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of the current thread.
 */
public abstract class ThreadLocalContext {
	protected static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	public static void setProperty(String name, Object value) {
		properties.get().put(name, value);
	}

	public static void removeProperty(String name) {
		properties.get().remove(name);
	}
}
