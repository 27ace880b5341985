package com.ralnoro.ds.engine;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class ResponseLimitTest {
	@Test
	public void aResponseOf50000CharactersOrMoreIsNull() throws Exception {
		assertNull(EngineDetector.getResponseWithLimit(new ByteArrayInputStream(new byte[50000])));
	}
}
