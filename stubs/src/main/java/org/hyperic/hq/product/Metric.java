/*
 * Stand-in for the monitoring agent's plug-in API: the metric that the agent asks a measurement
 * plug-in for, with the properties of the resource it belongs to.
 */
package org.hyperic.hq.product;

import java.util.Properties;

public class Metric {
	public static final double AVAIL_UP = 1.0;
	public static final double AVAIL_DOWN = 0.0;

	private final String attributeName;
	private final Properties properties;

	public Metric(String attributeName, Properties properties) {
		this.attributeName = attributeName;
		this.properties = properties;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Properties getProperties() {
		return properties;
	}
}
