/*
 * Stand-in for the monitoring agent's plug-in API: the base of a server detector.
 */
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;
import org.hyperic.util.config.ConfigResponse;

public abstract class ServerDetector extends GenericPlugin {

	/** The ids of the processes that the Sigar process query matches. */
	protected long[] getPids(String query) throws SigarException {
		return ProcessFinder.find(getSigar(), query);
	}

	protected ServerResource createServerResource(String installPath) {
		return new ServerResource(installPath);
	}

	protected ServiceResource createServiceResource(String type) {
		return new ServiceResource(type);
	}

	protected abstract List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException;
}
