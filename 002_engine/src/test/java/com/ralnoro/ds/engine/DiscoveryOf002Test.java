/*
 * Reruns every DiscoveryTest case on 002's classes and adds one: 2000 extra variable names push
 * the variables response past the size limit, yet discovery must still give the server with its
 * event count.
 */
package com.ralnoro.ds.engine;

import static com.ralnoro.ds.engine.EngineFixture.DATA;
import static com.ralnoro.ds.engine.EngineFixture.discover;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 001's DiscoveryTest, run here against 002's own classes. */
public class DiscoveryOf002Test extends DiscoveryTest {
	@Test
	public void aListOverTheResponseLimitStillGivesTheServer() throws Exception {
		discover();
		String variables = DATA.getProperty("variables");
		StringBuilder names = new StringBuilder(variables);
		for (int i = 0; i < 2000; i++) {
			names.append(",Variable").append(i);
		}
		DATA.setProperty("variables", names.toString());
		try {
			assertEquals("2", discover().get(0).getCustomProperties().getValue("ulimit.events"));
		} finally {
			DATA.setProperty("variables", variables);
		}
	}
}
