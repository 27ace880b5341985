/*
 * Stand-in for the monitoring agent's plug-in API: a service that discovery found.
 */
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

public class ServiceResource {
	private final String type;
	private String serviceName;
	private ConfigResponse customProperties;
	private ConfigResponse productConfig;
	private ConfigResponse measurementConfig;

	public ServiceResource(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public ConfigResponse getCustomProperties() {
		return customProperties;
	}

	public void setCustomProperties(ConfigResponse customProperties) {
		this.customProperties = customProperties;
	}

	public ConfigResponse getProductConfig() {
		return productConfig;
	}

	public void setProductConfig(ConfigResponse productConfig) {
		this.productConfig = productConfig;
	}

	/**
	 * This stub has no getter for the measurement config; the agent's own class has one.
	 */
	public void setMeasurementConfig(ConfigResponse measurementConfig) {
		this.measurementConfig = measurementConfig;
	}
}
