/*
 * Checks the process metrics of the engine server and its Engine 1 service, taken from this JVM's
 * own process, and the node hit counts read from the engine's variable statistics.
 */
package com.ralnoro.ds.engine;

import static com.ralnoro.ds.engine.EngineFixture.assertFallbacks;
import static com.ralnoro.ds.engine.EngineFixture.metric;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.hyperic.hq.product.Metric;
import org.junit.Before;
import org.junit.Test;

public class MetricsTest {
	@Before
	public void discover() throws Exception {
		EngineFixture.discover();
	}

	@Test
	public void measuresTheEngineServerProcess() throws Exception {
		MeasurementPlugin plugin = new MeasurementPlugin();
		assertEquals(Metric.AVAIL_UP, metric(plugin, "Availability", "").getValue(), 0);
		// Only the sign is checked, since the CPU and memory use of the running JVM change from
		// run to run.
		assertTrue(metric(plugin, "cpuPercent", "").getValue() >= 0);
		assertTrue(metric(plugin, "virtualMemorySize", "").getValue() > 0);
		assertTrue(metric(plugin, "residentMemorySize", "").getValue() > 0);
	}

	@Test
	public void measuresTheEngineServiceProcess() throws Exception {
		assertTrue(metric(new EngineMeasurementPlugin(), "residentMemorySize", "Engine 1").getValue() > 0);
	}

	@Test
	public void countsTheHitsOfANode() throws Exception {
		assertEquals(19.0, metric(new VariableMeasurementPlugin(), "nodeHitCount", "Node Score").getValue(), 0);
	}

	@Test
	public void nodesFallBack() throws Exception {
		// Region is listed among the variables but has no count in DATA, so it should read 0.0.
		assertFallbacks(new VariableMeasurementPlugin(), "nodeHitCount", "Node Region");
	}
}
