/*
 * Stand-in for the monitoring agent's plug-in API: a detector that finds its servers by itself.
 */
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.util.config.ConfigResponse;

public interface AutoServerDetector {
	List<ServerResource> getServerResources(ConfigResponse config) throws PluginException;
}
