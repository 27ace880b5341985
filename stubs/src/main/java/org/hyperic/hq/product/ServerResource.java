/*
 * Stand-in for the monitoring agent's plug-in API: a server that discovery found.
 */
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

public class ServerResource {
	private final String installPath;
	private String name;
	private String description;
	private ConfigResponse customProperties;
	private ConfigResponse productConfig;
	private ConfigResponse measurementConfig;
	private ConfigResponse controlConfig;

	public ServerResource(String installPath) {
		this.installPath = installPath;
	}

	public String getInstallPath() {
		return installPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ConfigResponse getCustomProperties() {
		return customProperties;
	}

	public void setCustomProperties(ConfigResponse customProperties) {
		this.customProperties = customProperties;
	}

	/**
	 * This stub keeps the product, measurement and control configs with no getters; the agent's
	 * own class can read them back.
	 */
	public void setProductConfig(ConfigResponse productConfig) {
		this.productConfig = productConfig;
	}

	public void setMeasurementConfig(ConfigResponse measurementConfig) {
		this.measurementConfig = measurementConfig;
	}

	public void setControlConfig(ConfigResponse controlConfig) {
		this.controlConfig = controlConfig;
	}
}
