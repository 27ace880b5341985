package com.ralnoro.ds.engine;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;

/**
 * Process metrics use EngineDetector.monitorPid, the first matching process. They describe only
 * that process and depend on discovery having run in this JVM.
 */
public class EngineMeasurementPlugin extends SigarMeasurementPlugin {
	
	/**
	 * Collect metric values for the monitored engine process.
	 * <p>
	 * MetricValue.NONE is returned when a metric is unknown or
	 * could not be collected.
	 */
	public MetricValue getValue(Metric m) throws PluginException, MetricUnreachableException,MetricNotFoundException {
		getLog().debug("Calculating metric value for [" + m.getAttributeName() + "] with template [" + m + "]");
		MetricValue result = MetricValue.NONE;
		try {								
                     // Availability is reported up without checking the process.
                     if ("Availability".equals(m.getAttributeName())) {
				// Short-circuit for availability.
                    	 result = new MetricValue(Metric.AVAIL_UP);
				
				return result;
			}
			else if ("cpuPercent".equals(m.getAttributeName())) {
				return new MetricValue(getSigar().getProcCpu(EngineDetector.monitorPid).getPercent());
			}		
			else if ("virtualMemorySize".equals(m.getAttributeName())) {
				return new MetricValue(getSigar().getProcMem(EngineDetector.monitorPid).getSize());
			}		
			else if ("residentMemorySize".equals(m.getAttributeName())) {
				return new MetricValue(getSigar().getProcMem(EngineDetector.monitorPid).getResident());
			}		
			else {
				getLog().debug("Unknown metric [" + m.getAttributeName() + "]");
				result = MetricValue.NONE;
			}
		} catch (Exception sigEx) {
			// Something went wrong, set the result to NONE, but log it.
			getLog().warn("Unable to collect metric [" + m.getAttributeName() + "] : " + sigEx);
			getLog().debug(sigEx);
			result = MetricValue.NONE;
		}
		return result;
	}
}
