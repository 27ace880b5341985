/*
 * Checks two callers of the engine: a data cache sync sent through EngineConnector, whose
 * lib.table names the StandInEngine records, and URLModifier's rewriting of port and path.
 */
package com.ralnoro.ds.engine;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class CallerTest {

	@Test
	public void synchronizesTheDataCaches() throws Exception {
		EngineFixture.discover();
		SyncDataCache sync = new SyncDataCache();
		for (String table : new String[] { "CUSTOMERS", "ORDERS" }) {
			DataCacheCmd command = new DataCacheCmd();
			command.setLibName("CRM");
			command.setTableName(table);
			sync.getCommands().add(command);
		}
		// The engine listens on port 80 of the address that this canonical host name resolves to,
		// so the URL is built from the same name.
		String host = InetAddress.getLocalHost().getCanonicalHostName();
		new EngineConnector("http://" + host + ":80/RTDM/Event", "80").getObject().synchronizeDataCache(sync);
		List<String> received = EngineFixture.engine.dataCacheCommands;
		// Earlier tests in this JVM may have synced other tables, so only the last two recorded
		// entries are compared.
		assertEquals(Arrays.asList("CRM.CUSTOMERS", "CRM.ORDERS"), received.subList(received.size() - 2, received.size()));
	}

	@Test
	public void replacesThePortAndThePath() throws Exception {
		Properties props = new Properties();
		props.setProperty("pickup", "delivery");
		props.setProperty("/foo.jsp", "/bar.jsp");
		URLModifier modifier = new URLModifier("http://myhost.example/pickup/foo.jsp");
		modifier.setPort("8000");
		modifier.setPathReplaceables(props);
		assertEquals("http://myhost.example:8000/delivery/bar.jsp", modifier.getModifiedUrl());
	}

	@Test
	public void aBlankOrUnparseablePortLeavesThePort() throws Exception {
		URLModifier modifier = new URLModifier("http://myhost.example:7001/pickup/foo.jsp");
		modifier.setPort(" ");
		assertEquals("http://myhost.example:7001/pickup/foo.jsp", modifier.getModifiedUrl());
		// A port that doesn't parse as a number, 80a, keeps the existing 7001 just as a blank one
		// does.
		modifier.setPort("80a");
		assertEquals("http://myhost.example:7001/pickup/foo.jsp", modifier.getModifiedUrl());
	}
}
