/*
 * Stand-in for the decision services engine server, a whole server program that can't be had
 * here. It answers the plug-in's HTTP calls on this machine's host name, port 80, from the data
 * of a properties file (stubs/engine.properties is a sample) and the requests it gets. Each response,
 * headers and body, goes out in one write; the lists come indented.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class StandInEngine {
	private static final String ADMIN = "/SASDecisionServicesAdministration/rest/";
	private static final String TICKETS = "/SASLogon/v1/tickets/";
	private static final String SETTINGS = "/SASWIPClientAccess/rest/applications/Decision%20Services%20Engine%20Server%206.4";

	private final Properties data;
	private final ServerSocket server;
	private final Set<String> grantingTickets = new HashSet<String>();
	private final Map<String, String> serviceTickets = new HashMap<String, String>();
	private int tickets;
	/** What the engine was told over the HTTP invoker. */
	public volatile int syncs;
	public volatile boolean userLogOn;
	public final List<String> dataCacheCommands = Collections.synchronizedList(new ArrayList<String>());

	public StandInEngine(Properties data) throws IOException {
		this.data = data;
		InetAddress host = InetAddress.getByName(InetAddress.getLocalHost().getCanonicalHostName());
		server = new ServerSocket(80, 50, host);
	}

	public static void main(String[] args) throws Exception {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			data.load(in);
		}
		StandInEngine engine = new StandInEngine(data);
		System.out.println("Stand-in engine listening on " + engine.server.getLocalSocketAddress());
		engine.serve();
	}

	/** Serves in the background, for a caller's test. */
	public static StandInEngine start(Properties data) throws IOException {
		StandInEngine engine = new StandInEngine(data);
		Thread thread = new Thread(engine::serve, "stand-in engine");
		thread.setDaemon(true);
		thread.start();
		return engine;
	}

	public void serve() {
		while (true) {
			try (Socket socket = server.accept()) {
				handle(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handle(Socket socket) throws Exception {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		// Only Content-Length is honoured, so a chunked request body reads as empty here, whereas
		// an HTTP/1.1 server must accept chunked bodies.
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String method = request[0];
		String path = request[1];
		String query = "";
		if (path.contains("?")) {
			query = path.substring(path.indexOf('?') + 1);
			path = path.substring(0, path.indexOf('?'));
		}
		System.out.println("Stand-in engine: " + method + " " + path);
		String self = "http://" + headers.get("host");
		Map<String, String> form = parse(query);
		String[] names = path.startsWith(ADMIN) ? list(path.substring(ADMIN.length())) : null;
		if (method.equals("POST")) {
			form.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}

		if (method.equals("GET") && path.equals(ADMIN)) {
			reply(socket, "200 OK", "", "<administration><version>" + data.getProperty("version") + "</version></administration>");
		} else if (method.equals("POST") && path.equals(ADMIN)
				&& headers.getOrDefault("soapaction", "").endsWith("GetSystemStatisticsBetween")) {
			reply(socket, "200 OK", "", statistics());
		} else if (method.equals("POST") && path.equals(TICKETS)) {
			if (data.getProperty("user").equals(form.get("username")) && data.getProperty("password").equals(form.get("password"))) {
				// Ticket ids here are a plain counter, TGT-1, ST-2 and so on; a CAS server's
				// ticket ids carry a random part.
				String ticket = "TGT-" + (++tickets);
				grantingTickets.add(ticket);
				reply(socket, "201 Created", "Location: " + self + TICKETS + ticket + "\r\n", "");
			} else {
				reply(socket, "401 Unauthorized", "", "");
			}
		} else if (method.equals("POST") && path.startsWith(TICKETS) && grantingTickets.contains(path.substring(TICKETS.length()))
				&& form.containsKey("service")) {
			String ticket = "ST-" + (++tickets);
			serviceTickets.put(ticket, form.get("service"));
			reply(socket, "200 OK", "", ticket);
		} else if (method.equals("GET") && names != null) {
			String resource = path.substring(ADMIN.length(), path.length() - 1);
			if ((self + path).equals(serviceTickets.remove(form.get("ticket")))) {
				reply(socket, "200 OK", "", "<" + resource + ">\n  <items>" + items(names) + "\n  </items>\n</" + resource + ">");
			} else {
				reply(socket, "401 Unauthorized", "", "");
			}
		} else if (method.equals("GET") && path.equals(SETTINGS)) {
			reply(socket, "200 OK", "", "<application>" + settings() + "</application>");
		} else if (method.equals("POST") && path.equals("/RTDM/Manager")) {
			RemoteInvocation invocation = (RemoteInvocation) new ObjectInputStream(new ByteArrayInputStream(body)).readObject();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(result)) {
				out.writeObject(invoke(invocation.getMethodName(), invocation.getArguments()));
			}
			reply(socket, "200 OK", "Content-Type: application/x-java-serialized-object\r\n", result.toByteArray());
		} else {
			reply(socket, "404 Not Found", "", "");
		}
	}

	/** Carries out one EngineAdmin call. */
	private RemoteInvocationResult invoke(String name, Object[] args) throws Exception {
		System.out.println("Stand-in engine: EngineAdmin." + name);
		if (name.equals("synchronizeCache")) {
			syncs++;
		} else if (name.equals("setUserLogOn")) {
			userLogOn = (Boolean) args[0];
			System.out.println("Stand-in engine: user log " + (userLogOn ? "on" : "off"));
		} else if (name.equals("synchronizeDataCache")) {
			for (Object command : (List<?>) args[0].getClass().getMethod("getCommands").invoke(args[0])) {
				String table = command.getClass().getMethod("getLibName").invoke(command) + "."
						+ command.getClass().getMethod("getTableName").invoke(command);
				dataCacheCommands.add(table);
				System.out.println("Stand-in engine: data cache " + table + " synchronized");
			}
		} else {
			return new RemoteInvocationResult(new NoSuchMethodException(name));
		}
		return new RemoteInvocationResult(null);
	}

	/** The names in the data's list for a resource of the administration API, or null. */
	private String[] list(String resource) {
		String key = resource.equals("decisionDefinitions/") ? "events"
				: resource.equals("variables/") ? "variables" : resource.equals("decisionFlows/") ? "flows" : null;
		return key == null ? null : names(key);
	}

	private String[] names(String list) {
		String names = data.getProperty(list, "");
		return names.isEmpty() ? new String[0] : names.split(",");
	}

	private static String items(String[] names) {
		StringBuilder xml = new StringBuilder();
		for (String name : names) {
			xml.append("\n    <items name=\"").append(name).append("\"/>");
		}
		return xml.toString();
	}

	private String statistics() {
		StringBuilder xml = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns2:GetSystemStatisticsBetweenResponse xmlns:ns2=\"urn:stand-in-engine\">");
		statistic(xml, "events", "EventCount", ".count", "count");
		statistic(xml, "flows", "AverageFlowResponseTime", ".responseTime", "responseTimeInMilliseconds");
		statistic(xml, "variables", "NodeCount", ".count", "count");
		return xml.append("</ns2:GetSystemStatisticsBetweenResponse></soapenv:Body></soapenv:Envelope>").toString();
	}

	/** One element for each name of the list whose statistic the data holds. */
	private void statistic(StringBuilder xml, String list, String element, String suffix, String attribute) {
		for (String name : names(list)) {
			String value = data.getProperty(list + "." + name + suffix);
			if (value != null) {
				xml.append("<ns2:" + element + " name=\"" + name + "\" " + attribute + "=\"" + value + "\"/>");
			}
		}
	}

	/** Each data entry "setting.KEY=VALUE" is one of the application's settings. */
	private String settings() {
		StringBuilder xml = new StringBuilder();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("setting.")) {
				xml.append("<setting><key>" + key.substring(8) + "</key><value>" + data.getProperty(key) + "</value></setting>");
			}
		}
		return xml.toString();
	}

	private static Map<String, String> parse(String form) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : form.split("&")) {
			if (field.contains("=")) {
				fields.put(URLDecoder.decode(field.substring(0, field.indexOf('=')), "UTF-8"),
						URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static void reply(Socket socket, String status, String headers, String body) throws IOException {
		reply(socket, status, headers + "Content-Type: application/xml\r\n", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Headers and body in one write. */
	private static void reply(Socket socket, String status, String headers, byte[] body) throws IOException {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		response.write(body);
		socket.getOutputStream().write(response.toByteArray());
		socket.getOutputStream().flush();
	}
}
