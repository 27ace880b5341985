/*
 * Stand-in for the monitoring agent's plug-in API.
 */
package org.hyperic.hq.product;

public class MetricNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
}
