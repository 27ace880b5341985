/*
 * Each test calls discover(), which fills DATA and starts the StandInEngine the first time only
 * but repeats discovery on every call, so a change a test makes to DATA shows in its next call.
 * services holds the result of the last call and is null when no server was found. metric() and
 * assertFallbacks() then ask a measurement plug-in for one attribute of a named service.
 */
package com.ralnoro.ds.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.hyperic.util.config.ConfigResponse;

import stubs.StandInEngine;

/**
 * The stand-in engine, started once in the test JVM with the tests' data, and discovery as the
 * agent runs it before its control actions and metrics.
 */
public class EngineFixture {
	/**
	 * The engine keeps this very object, not a copy, and reads it on every request.
	 */
	public static final Properties DATA = new Properties();
	public static StandInEngine engine;
	public static List<ServiceResource> services;

	/**
	 * Synchronized so that parallel test classes can't both try to bind the engine's port 80.
	 */
	public static synchronized List<ServerResource> discover() throws Exception {
		if (engine == null) {
			DATA.setProperty("version", "6.4");
			DATA.setProperty("user", "tester");
			DATA.setProperty("password", "secret");
			DATA.setProperty("setting.sasds.engine.execution.mode", "REALTIME");
			DATA.setProperty("setting.sasds.engine.log.level", "INFO");
			DATA.setProperty("events", "Checkout,Refund");
			DATA.setProperty("events.Checkout.count", "42");
			DATA.setProperty("flows", "Scoring,Pricing,Routing");
			DATA.setProperty("flows.Scoring.responseTime", "12.5");
			DATA.setProperty("variables", "Score,Region,Age,Income");
			DATA.setProperty("variables.Score.count", "19");
			File conf = new File("target/agent/conf");
			conf.mkdirs();
			// The login file under target/agent/conf matches DATA's user and password, and
			// agent.install.home points at target/agent so that discovery can find it.
			try (Writer out = new FileWriter(new File(conf, "sas.properties"))) {
				out.write("sas.meta.user=tester\nsas.meta.pwd=secret\n");
			}
			System.setProperty("agent.install.home", conf.getParentFile().getAbsolutePath());
			engine = StandInEngine.start(DATA);
		}
		EngineDetector detector = new EngineDetector();
		List<ServerResource> servers = detector.getServerResources(new ConfigResponse());
		services = servers == null ? null : detector.discoverServices(new ConfigResponse());
		return servers;
	}

	public static MetricValue metric(SigarMeasurementPlugin plugin, String attribute, String serviceName) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("service_name", serviceName);
		return plugin.getValue(new Metric(attribute, properties));
	}

	/** A name that was not discovered is down, one the statistics don't list counts 0.0, an unknown attribute is NONE. */
	public static void assertFallbacks(SigarMeasurementPlugin plugin, String attribute, String unlisted) throws Exception {
		// The prefix is the text up to and including the first space, so Event Refund gives Event,
		// and Event Unknown names a service that was never discovered.
		String prefix = unlisted.substring(0, unlisted.indexOf(' ') + 1);
		assertEquals(Metric.AVAIL_UP, metric(plugin, "Availability", unlisted).getValue(), 0);
		assertEquals(Metric.AVAIL_DOWN, metric(plugin, "Availability", prefix + "Unknown").getValue(), 0);
		assertEquals(0.0, metric(plugin, attribute, unlisted).getValue(), 0);
		assertSame(MetricValue.NONE, metric(plugin, "hitRatio", unlisted));
	}
}
