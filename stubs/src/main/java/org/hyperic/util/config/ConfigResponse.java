/*
 * Stand-in for the monitoring agent's plug-in API: a resource's named configuration values.
 */
package org.hyperic.util.config;

import java.util.Map;
import java.util.TreeMap;

public class ConfigResponse {
	private final Map<String, String> values = new TreeMap<String, String>();

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public void setValue(String key, int value) {
		setValue(key, String.valueOf(value));
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public String toString() {
		return values.toString();
	}
}
