/*
 * Pins down EngineDetector.getResponseWithLimit: 50000 characters or more give null, and a stream
 * whose available() stays 0 is still read to its end.
 */
package com.ralnoro.ds.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ResponseLimitTest {
	@Test
	public void aResponseOf50000CharactersOrMoreIsNull() throws Exception {
		assertNull(EngineDetector.getResponseWithLimit(new ByteArrayInputStream(new byte[50000])));
	}

	@Test
	public void aResponseWhoseBytesHaveNotArrivedYetIsReadWhole() throws Exception {
		InputStream arriving = new ByteArrayInputStream("<version>6.4</version>".getBytes()) {
			@Override
			public synchronized int available() {
				return 0;
			}
		};
		assertEquals("<version>6.4</version>", EngineDetector.getResponseWithLimit(arriving));
	}
}
