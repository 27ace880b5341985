/*
 * Asks the event and flow measurement plug-ins for values that the engine's statistics hold, 42
 * hits for Checkout and 12.5 for Scoring, and checks the fallbacks for listed names that have no
 * statistic.
 */
package com.ralnoro.ds.engine;

import static com.ralnoro.ds.engine.EngineFixture.assertFallbacks;
import static com.ralnoro.ds.engine.EngineFixture.metric;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class EventAndFlowTest {
	/**
	 * Runs before each test because the plug-ins read what discovery found.
	 */
	@Before
	public void discover() throws Exception {
		EngineFixture.discover();
	}

	@Test
	public void countsTheHitsOfAnEvent() throws Exception {
		assertEquals(42.0, metric(new EventMeasurementPlugin(), "eventHitCount", "Event Checkout").getValue(), 0);
	}

	@Test
	public void readsTheResponseTimeOfAFlow() throws Exception {
		assertEquals(12.5, metric(new FlowMeasurementPlugin(), "averageResponseTime", "Flow Scoring").getValue(), 0);
	}

	@Test
	public void eventsAndFlowsFallBack() throws Exception {
		assertFallbacks(new EventMeasurementPlugin(), "eventHitCount", "Event Refund");
		assertFallbacks(new FlowMeasurementPlugin(), "averageResponseTime", "Flow Pricing");
	}
}
