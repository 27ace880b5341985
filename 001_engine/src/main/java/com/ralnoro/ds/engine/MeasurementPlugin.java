/*
 * Reports process-level metrics for the engine through getValue. Availability is always up
 * whenever the method runs, and CPU percentage plus virtual and resident memory are read through
 * Sigar for the process id in EngineDetector.monitorPid.
 */
package com.ralnoro.ds.engine;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.hyperic.sigar.SigarException;

public class MeasurementPlugin extends SigarMeasurementPlugin {
	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.MeasurementPlugin#getValue(org.hyperic.hq.product.Metric)
	 */
	public MetricValue getValue(Metric m) throws PluginException
			, MetricUnreachableException, MetricNotFoundException {
		getLog().debug("Calculating metric value for ["+m.getAttributeName()+"] with template [" + m+"]");
		
		MetricValue result = MetricValue.NONE;
		
		try {
			if ("Availability".equals(m.getAttributeName())) {
				result = new MetricValue(Metric.AVAIL_UP);
				return result;
			} else if ("cpuPercent".equals(m.getAttributeName())) {
				// monitorPid is static state shared with EngineDetector, so whatever pid it holds
				// at poll time is the one measured.
				return new MetricValue(getSigar().getProcCpu(EngineDetector.monitorPid).getPercent());
			} else if ("virtualMemorySize".equals(m.getAttributeName())) {
				return new MetricValue(getSigar().getProcMem(EngineDetector.monitorPid).getSize());
			} else if ("residentMemorySize".equals(m.getAttributeName())) {
				return new MetricValue(getSigar().getProcMem(EngineDetector.monitorPid).getResident());
			}else {
				getLog().debug("Unknown metric ["+m.getAttributeName()+"]");
				result = MetricValue.NONE;
				return result;
			}
		}
		catch (SigarException sigEx) {
			// Only SigarException is caught here, and other runtime exceptions propagate to the
			// caller.
			getLog().warn("Unable to collect metric ["+m.getAttributeName()+"] : " + sigEx);
			getLog().debug(sigEx);
			result = MetricValue.NONE;
			return result;
		}
		
	}
}
