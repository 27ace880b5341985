/*
 * Checks what discovery reports from the StandInEngine's data: the server's name and custom
 * properties, one service per engine process, and no server when the login is refused. Tests that
 * change DATA put the value back in finally, since every later discover() in the JVM reads the
 * same properties.
 */
package com.ralnoro.ds.engine;

import static com.ralnoro.ds.engine.EngineFixture.DATA;
import static com.ralnoro.ds.engine.EngineFixture.discover;
import static com.ralnoro.ds.engine.EngineFixture.metric;
import static com.ralnoro.ds.engine.EngineFixture.services;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;
import org.junit.Test;

public class DiscoveryTest {
	private final String platform = new EngineDetector().getPlatformName();

	@Test
	public void discoversTheEngineServerWithItsCounts() throws Exception {
		List<ServerResource> servers = discover();
		assertEquals(1, servers.size());
		assertEquals(platform + " Decision Services Engine Server -- Experimental", servers.get(0).getName());
		ConfigResponse properties = servers.get(0).getCustomProperties();
		// DATA lists 2 events, 3 flows and 4 variables, so these count names, not hits.
		assertEquals("2", properties.getValue("ulimit.events"));
		assertEquals("3", properties.getValue("ulimit.flows"));
		assertEquals("4", properties.getValue("ulimit.variables"));
		for (String limit : new String[] { "memorySize", "userProcesses", "virtualMemory", "stackSize" }) {
			assertNotNull(limit, properties.getValue("ulimit." + limit));
		}
		// Discovery is expected to pick this test JVM as the engine's process.
		assertEquals(ProcessHandle.current().pid(), EngineDetector.monitorPid);
	}

	@Test
	public void discoversOneServicePerEngine() throws Exception {
		discover();
		assertEquals(1, services.size());
		assertEquals("Engine 1", services.get(0).getServiceName());
		assertEquals("Engine 1", services.get(0).getProductConfig().getValue("service_name"));
	}

	@Test
	public void namesOutsideAsciiAreDiscovered() throws Exception {
		// A name with a non-ASCII letter must survive the round trip: it is still the third event
		// and its service reports as up.
		DATA.setProperty("events", "Checkout,Refund,Prüfung");
		try {
			assertEquals("3", discover().get(0).getCustomProperties().getValue("ulimit.events"));
			assertEquals(Metric.AVAIL_UP, metric(new EventMeasurementPlugin(), "Availability", "Event Prüfung").getValue(), 0);
		} finally {
			DATA.setProperty("events", "Checkout,Refund");
		}
	}

	@Test
	public void refusedCredentialsGiveNoServer() throws Exception {
		// The login file still holds the old password, so the engine refuses the ticket request
		// with 401 and discovery gives null rather than an empty list.
		DATA.setProperty("password", "changed");
		try {
			assertNull(discover());
		} finally {
			DATA.setProperty("password", "secret");
		}
	}

	@Test
	public void twoEngineProcessesGiveAClusterOfTwoServices() throws Exception {
		// The child inherits CATALINA_BASE, so it is a second engine process.
		Process second = new ProcessBuilder("sleep", "60").start();
		try {
			List<ServerResource> servers = discover();
			// Two matching processes turn the server name into a cluster and number the services
			// in order.
			assertEquals(platform + " Decision Services Engine Server Cluster -- Experimental", servers.get(0).getName());
			assertEquals(2, services.size());
			assertEquals("Engine 2", services.get(1).getServiceName());
		} finally {
			// Waiting for the child to end keeps it out of the next test's discovery.
			second.destroy();
			second.waitFor();
		}
	}
}
