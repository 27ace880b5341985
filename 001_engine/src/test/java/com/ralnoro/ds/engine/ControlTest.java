/*
 * Runs each control action the way the agent does, on a fresh EngineControlPlugin after discovery,
 * and checks the result code (0 on success, -1 on failure), the message and what the StandInEngine
 * recorded.
 */
package com.ralnoro.ds.engine;

import static com.ralnoro.ds.engine.EngineFixture.DATA;
import static com.ralnoro.ds.engine.EngineFixture.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlTest {
	/**
	 * The key as DATA holds it; the engine serves settings without the setting. prefix, which is
	 * why the failure message names the key without it.
	 */
	private static final String MODE = "setting.sasds.engine.execution.mode";

	private EngineControlPlugin control(String action) throws Exception {
		EngineFixture.discover();
		EngineControlPlugin control = new EngineControlPlugin();
		control.doAction(action, new String[0]);
		return control;
	}

	@Test
	public void syncReachesTheEngine() throws Exception {
		EngineFixture.discover();
		// Read first because earlier tests in this JVM may already have synced the same engine.
		int before = engine.syncs;
		EngineControlPlugin control = control("sync");
		assertEquals(0, control.getResult());
		assertEquals("Performed sync action successfully. The repository has been synced with engine.", control.getMessage());
		assertEquals(before + 1, engine.syncs);
	}

	@Test
	public void checksTheExecutionMode() throws Exception {
		EngineControlPlugin control = control("check server execution mode");
		assertEquals(0, control.getResult());
		assertTrue(control.getMessage(), control.getMessage().endsWith("The current server execution mode is REALTIME."));
	}

	@Test
	public void anEngineWithoutAnExecutionModeFails() throws Exception {
		// Without this key the engine serves no execution mode setting; the finally block restores
		// it for the tests that run later.
		DATA.remove(MODE);
		try {
			EngineControlPlugin control = control("check server execution mode");
			assertEquals(-1, control.getResult());
			assertEquals("Unable to perform check server execution mode action. Key sasds.engine.execution.mode setting is not found.",
					control.getMessage());
		} finally {
			DATA.setProperty(MODE, "REALTIME");
		}
	}

	@Test
	public void turnsTheUserLogOnAndOff() throws Exception {
		assertEquals(0, control("turn user log on").getResult());
		assertTrue(engine.userLogOn);
		// Mixed case here and lower case above must both be accepted.
		EngineControlPlugin control = control("Turn User Log Off");
		assertEquals(0, control.getResult());
		assertEquals("Performed turn user log off action successfully. The user log is now off.", control.getMessage());
		assertFalse(engine.userLogOn);
	}

	@Test
	public void anActionThatIsNotOfferedFails() throws Exception {
		assertEquals(-1, control("restart").getResult());
	}
}
