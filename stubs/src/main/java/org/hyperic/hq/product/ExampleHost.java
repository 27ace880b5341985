/*
 * Stand-in for the monitoring agent: a short example host that does the agent's part and no more.
 * It reads the plug-in's descriptor from the classpath, creates the classes that it names, runs
 * discovery and then one command:
 *   discover | control ACTION | metric TYPE ATTRIBUTE [SERVICE_NAME]
 */
package org.hyperic.hq.product;

import java.util.List;
import java.util.Properties;

import org.hyperic.util.config.ConfigResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleHost {

	public static void main(String[] args) throws Exception {
		Document descriptor = GenericPlugin.getDescriptor();
		Element server = (Element) descriptor.getElementsByTagName("server").item(0);
		ServerDetector detector = (ServerDetector) create(server, "autoinventory");
		List<ServerResource> servers = ((AutoServerDetector) detector).getServerResources(new ConfigResponse());
		List<ServiceResource> services = servers == null ? null : detector.discoverServices(new ConfigResponse());

		if (args[0].equals("discover")) {
			if (servers == null) {
				System.out.println("No server discovered");
				return;
			}
			for (ServerResource found : servers) {
				System.out.println("Server: " + found.getName());
				System.out.println("  install path: " + found.getInstallPath());
				System.out.println("  description: " + found.getDescription());
				System.out.println("  custom properties: " + found.getCustomProperties());
			}
			for (ServiceResource service : services) {
				System.out.println("Service: " + service.getServiceName() + " (" + service.getType() + ")");
				System.out.println("  custom properties: " + service.getCustomProperties());
				System.out.println("  product config: " + service.getProductConfig());
			}
		} else if (args[0].equals("control")) {
			ScriptControlPlugin control = (ScriptControlPlugin) create(server, "control");
			control.doAction(args[1], new String[0]);
			System.out.println("Result: " + control.getResult());
			System.out.println("Message: " + control.getMessage());
		} else if (args[0].equals("metric")) {
			SigarMeasurementPlugin measurement = (SigarMeasurementPlugin) create(type(descriptor, args[1]), "measurement");
			Properties properties = new Properties();
			if (args.length > 3) {
				properties.setProperty("service_name", args[3]);
			}
			MetricValue value = measurement.getValue(new Metric(args[2], properties));
			System.out.println(args[2] + ": " + (value == MetricValue.NONE ? "NONE" : String.valueOf(value.getValue())));
		}
	}

	/** The server or service type of that name in the descriptor. */
	private static Element type(Document descriptor, String name) {
		for (String tag : new String[] { "server", "service" }) {
			NodeList types = descriptor.getElementsByTagName(tag);
			for (int i = 0; i < types.getLength(); i++) {
				if (name.equals(((Element) types.item(i)).getAttribute("name"))) {
					return (Element) types.item(i);
				}
			}
		}
		throw new IllegalArgumentException("No type " + name + " in the descriptor");
	}

	/** Creates the plug-in class of that kind that the type names in its own plugin element. */
	static Object create(Element type, String kind) throws Exception {
		for (int i = 0; i < type.getChildNodes().getLength(); i++) {
			if (type.getChildNodes().item(i) instanceof Element) {
				Element plugin = (Element) type.getChildNodes().item(i);
				if (plugin.getTagName().equals("plugin") && plugin.getAttribute("type").equals(kind)) {
					return Class.forName(plugin.getAttribute("class")).getDeclaredConstructor().newInstance();
				}
			}
		}
		throw new IllegalArgumentException("No " + kind + " plugin for " + type.getAttribute("name"));
	}
}
