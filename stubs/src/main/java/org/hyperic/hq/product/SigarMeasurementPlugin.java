/*
 * Stand-in for the monitoring agent's plug-in API: a measurement plug-in.
 */
package org.hyperic.hq.product;

public abstract class SigarMeasurementPlugin extends GenericPlugin {
	public abstract MetricValue getValue(Metric metric)
			throws PluginException, MetricUnreachableException, MetricNotFoundException;
}
