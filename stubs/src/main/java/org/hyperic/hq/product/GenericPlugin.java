/*
 * Stand-in for the monitoring agent's plug-in API: what every plug-in type shares. Type properties
 * come from the plug-in's descriptor, etc/hq-plugin.xml, on the classpath.
 */
package org.hyperic.hq.product;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.Sigar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenericPlugin {
	private Sigar sigar;

	/** The plug-in's descriptor, or null when the classpath holds none. */
	public static Document getDescriptor() throws Exception {
		InputStream in = GenericPlugin.class.getClassLoader().getResourceAsStream("etc/hq-plugin.xml");
		if (in == null) {
			return null;
		}
		try (in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	public String getTypeProperty(String name) {
		try {
			Document descriptor = getDescriptor();
			NodeList properties = descriptor == null ? null : descriptor.getElementsByTagName("property");
			for (int i = 0; properties != null && i < properties.getLength(); i++) {
				Element property = (Element) properties.item(i);
				if (name.equals(property.getAttribute("name"))) {
					return property.getAttribute("value");
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable plug-in descriptor", e);
		}
	}

	/** The agent's platform: this machine's canonical host name. */
	public String getPlatformName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
	}

	public Log getLog() {
		return LogFactory.getLog(getClass());
	}

	public Sigar getSigar() {
		if (sigar == null) {
			sigar = new Sigar();
		}
		return sigar;
	}
}
