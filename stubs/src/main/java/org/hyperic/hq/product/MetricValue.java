/*
 * Stand-in for the monitoring agent's plug-in API: a collected value. NONE means no value.
 */
package org.hyperic.hq.product;

public class MetricValue {
	public static final MetricValue NONE = new MetricValue(Double.NaN);

	private final double value;

	public MetricValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
