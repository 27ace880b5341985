/*
 * Finds a Decision Services engine on the local host by reading its REST administration root and,
 * when the reply mentions "version", fetching decision definitions, variables and decision flows
 * with service tickets from getTicket, counting the element children of each reply's first "items"
 * element. Process-table queries then record how many matching processes run and the first pid.
 * The parsed lists, the pid, the engine count, the protocol and the application path are kept in
 * static fields that EventMeasurementPlugin, EngineMeasurementPlugin and getObjects read later, so
 * getServerResources must have run first in the same JVM. It returns one server resource carrying
 * the counts and Sigar resource limits, or null when discovery fails.
 */
package com.ralnoro.ds.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.hq.product.ServiceResource;
import org.hyperic.sigar.SigarException;
import org.hyperic.util.config.ConfigResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EngineDetector extends ServerDetector implements AutoServerDetector {
	// Required for formatting the limit values
	protected DecimalFormat numberFormatter = new DecimalFormat("###,##0");
	/**
	 * Node list of the "items" elements from the last decisionDefinitions reply;
	 * EventMeasurementPlugin reads each element's name attribute from it for availability. It
	 * stays null until a discovery parses that reply.
	 */
	protected static NodeList eventList;
	protected static NodeList variableList;
	protected static NodeList nodeList;
	protected static NodeList flowList;
	/**
	 * First pid matched by the process queries in getServerResources, read by
	 * EngineMeasurementPlugin; 0 until a discovery finds a process.
	 */
	static long monitorPid=0;
	/**
	 * Starts at 1 and is replaced by the number of matching processes; getObjects creates this
	 * many engine services, and any value above 1 names the server a cluster.
	 */
	static long NumberOfEngine =1;	
	static String port_number="80";
	/**
	 * Host-relative path of the administration REST root, rebuilt at each discovery; measurement
	 * plugins append it to the protocol and host name.
	 */
	public static String monitoringApp =":80/SASDecisionServicesAdministration/rest/";
	public static String defaultProtocol ="http";
	public static String timeout ="5000";

	
	/**
	 * Steps run in order inside one try: a version probe, three ticketed REST reads, then process
	 * queries. Any exception along the way discards them all and yields null, even if the probe
	 * already succeeded.
	 */
	@Override
	public List<ServerResource> getServerResources(ConfigResponse config) {
		
		//get protocol and port number first
		port_number = getTypeProperty("PORT_NUMBER");
		// The type property still holding its literal token means it was never set, so the default
		// port 80 is used.
		if (port_number.equals("%portNumber%"))
			port_number="80";
		String protocol = getTypeProperty("PROTOCOL");
		if (!protocol.equals("%protocol%"))
			defaultProtocol = protocol;
		timeout = getTypeProperty("TIMEOUT");
		if (port_number.equals("80"))
			monitoringApp="/SASDecisionServicesAdministration/rest/";
		else
			monitoringApp=":"+port_number+"/SASDecisionServicesAdministration/rest/";
		boolean isServerOn = false;
		// Just use the platform name by default
		String pname = getPlatformName();

		// Prefer the canonical name of the local host
		try {
			// The lower-cased canonical host name replaces the platform name and is used in every
			// URL here and in the ticket service parameter; on failure the platform name is kept.
			pname = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
			getLog().info("Hostname: "+pname);
		} catch (Exception e) {
			getLog().error("Unable to get hostname!!");
		}
		String baseurl = defaultProtocol+"://"+pname;
		
		String responseString = "";
		String outputString = "";
		int flowLength = 0;
		int eventLength = 0;
		int variableLength = 0;	
		

		try {
			//first test version
			String wsURL = baseurl+monitoringApp;
			URL url = new URL(wsURL);
			URLConnection connection = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) connection;
			httpConn.setRequestProperty("Accept", "application/xml");
			httpConn.setRequestMethod("GET");
			httpConn.setDoOutput(false);
			httpConn.setDoInput(true);
			java.io.InputStreamReader isr = new java.io.InputStreamReader(httpConn.getInputStream());
			java.io.BufferedReader input = new java.io.BufferedReader(isr);
			// Any line of reply marks the server on, but the ticketed reads below run only if the
			// joined reply contains "version".
			while ((responseString = input.readLine()) != null) {
				isServerOn =true;
				outputString = outputString + responseString;
			}
			getLog().info(outputString);
			input.close();
			if (outputString.indexOf("version")!=-1) {
				isServerOn =true;
				
				//get service ticket
				
				String sTicket =getTicket(pname, defaultProtocol, port_number, "decisionDefinitions/");
				
				//now request decisionDefinitions with service ticket
				wsURL = baseurl+monitoringApp+"decisionDefinitions/";
				getLog().info("REST Request: "+wsURL);
				// Without a ticket the request is still sent, just with no ticket parameter.
				if (sTicket == null) {
					getLog().error("Can't get Service ticket for "+wsURL);
				} else {
					wsURL = wsURL+"?ticket="+sTicket;
				}
				URL url_d = new URL(wsURL);
				URLConnection connection_d = url_d.openConnection();
				HttpURLConnection httpConn_d = (HttpURLConnection) connection_d;
				httpConn_d.setRequestMethod("GET");
				httpConn_d.setRequestProperty("Content-type", "application/xml");
				httpConn_d.setRequestProperty("Accept", "application/xml");			
				httpConn_d.setDoOutput(true);
				httpConn_d.setDoInput(true);
				java.io.InputStreamReader isr_d = new java.io.InputStreamReader(httpConn_d.getInputStream());
				java.io.BufferedReader input_d = new java.io.BufferedReader(isr_d);
				String outputString_d = "";
				while ((responseString = input_d.readLine()) != null) {
					outputString_d = outputString_d + responseString;
				}
				input_d.close();
				getLog().info("Events XML: "+outputString_d);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// With this feature any reply containing a DOCTYPE makes parse throw, which ends
				// discovery in the catch below.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString_d)));
				//parse the XML response to get node value
				eventList = doc.getElementsByTagName("items");			
				// Only the first "items" element is counted; a reply without one leaves the count
				// at 0.
				if (eventList.getLength()>0) {
					Element eElement = (Element)eventList.item(0);			

					NodeList list = eElement.getChildNodes();
					
					if (list != null) {
						// Counting only element children skips the whitespace text nodes between
						// entries.
						eventLength = countElements(list);
					}
				}
				
				//now request variables with service ticket
				sTicket =getTicket(pname, defaultProtocol, port_number, "variables/");
				// Same ticket, request and parse sequence as for decisionDefinitions, storing into
				// variableList.
				wsURL = baseurl+monitoringApp+"variables/";
				getLog().info("REST Request: "+wsURL);
				if (sTicket == null) {
					getLog().error("Can't get Service ticket for "+wsURL);
				} else {
					wsURL = wsURL+"?ticket="+sTicket;	
				}
				url_d = new URL(wsURL);
				connection_d = url_d.openConnection();
				httpConn_d = (HttpURLConnection) connection_d;
				httpConn_d.setRequestMethod("GET");
				httpConn_d.setRequestProperty("Content-type", "application/xml");
				httpConn_d.setRequestProperty("Accept", "application/xml");			
				httpConn_d.setDoOutput(true);
				httpConn_d.setDoInput(true);
				isr_d = new java.io.InputStreamReader(httpConn_d.getInputStream());
				input_d = new java.io.BufferedReader(isr_d);
				outputString_d = "";
				while ((responseString = input_d.readLine()) != null) {
					outputString_d = outputString_d + responseString;
				}
				input_d.close();
				getLog().info("Variables XML: "+outputString_d);
				//parse the XML response to get node value
				dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(new InputSource(new StringReader(outputString_d)));
				variableList = doc.getElementsByTagName("items");			
				if (variableList.getLength()>0) {
					Element vElement = (Element)variableList.item(0);			

					NodeList list = vElement.getChildNodes();
					
					if (list != null) {
						variableLength = countElements(list);
					}
				}
				
				
				//now request decisionFlows with service ticket
				sTicket =getTicket(pname, defaultProtocol, port_number, "decisionFlows/");
				// Same sequence again for decision flows, storing into flowList.
				wsURL = baseurl+monitoringApp+"decisionFlows/";
				getLog().info("REST Request: "+wsURL);
				if (sTicket == null) {
					getLog().error("Can't get Service ticket for "+wsURL);
				} else {
					wsURL = wsURL+"?ticket="+sTicket;	
				}
				url_d = new URL(wsURL);
				connection_d = url_d.openConnection();
				httpConn_d = (HttpURLConnection) connection_d;
				httpConn_d.setRequestMethod("GET");
				httpConn_d.setRequestProperty("Content-type", "application/xml");
				httpConn_d.setRequestProperty("Accept", "application/xml");			
				httpConn_d.setDoOutput(true);
				httpConn_d.setDoInput(true);
				isr_d = new java.io.InputStreamReader(httpConn_d.getInputStream());
				input_d = new java.io.BufferedReader(isr_d);
				outputString_d = "";
				while ((responseString = input_d.readLine()) != null) {
					outputString_d = outputString_d + responseString;
				}
				input_d.close();
				getLog().info("Flows XML: "+outputString_d);
				//parse the XML response to get node value
				dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				dBuilder = dbFactory.newDocumentBuilder();
				doc = dBuilder.parse(new InputSource(new StringReader(outputString_d)));
				flowList = doc.getElementsByTagName("items");			
				if (flowList.getLength()>0) {
					Element fElement = (Element)flowList.item(0);			

					NodeList list = fElement.getChildNodes();
					
					if (list != null) {
						flowLength = countElements(list);
					}
				}
				getLog().info("Decision Services Event size:"+eventLength);
				getLog().info("Decision Services Variable size:"+variableLength);
				getLog().info("Decision Services Flow size:"+flowLength);
			} else {
				getLog().error("Unable to discover the decision services engine server!!");
			}
	
			
			//now try to get ds engine cluster info
			 String procQuery = "Pid.Service.ct=SASServer7_";
			 // Sigar PTQL query matching processes whose service name contains "SASServer7_".
			 long[] pids = getPids(procQuery);
			 if ((pids == null) || (pids.length ==0)) {
				 //try another app name in case not tc instance
				 procQuery = "Env.CATALINA_BASE.ct=SASServer7";
				 pids = getPids(procQuery);
				 NumberOfEngine=pids.length;
				 monitorPid=pids[0];
			} else {
				NumberOfEngine =pids.length;
				monitorPid=pids[0];
			}
		} catch (Exception e) {
			// Failures anywhere above, including a ticketed read or a process query, turn a
			// successful probe into a null result.
			isServerOn = false;
			e.printStackTrace();
			getLog().error("Unable to discover the decision services engine server!!");
			getLog().error(e.getMessage());
			getLog().error(Arrays.toString(e.getStackTrace()));
		}

		if (isServerOn) {
			// Convert the discovered inventory information into ServerResource objects
			List<ServerResource> servers = new ArrayList<ServerResource>();
			// The resource name is the platform name plus "/DecisionServicesEngine", whether one
			// engine or a cluster was found.
			ServerResource server = createServerResource(getPlatformName()+"/DecisionServicesEngine");
			if (NumberOfEngine>1) {
				server.setName(getPlatformName() +" Decision Services Engine Server Cluster -- Experimental");
				server.setDescription("Decision Services Engine Server Cluster for "+getPlatformName());
			}
			else {
				server.setName(getPlatformName() +" Decision Services Engine Server -- Experimental");
				server.setDescription("Decision Services Engine Server for "+getPlatformName());
			}
			// Add custom properties that go into the auto-discovered server
			ConfigResponse cprops = new ConfigResponse();
			// The counts are set before the Sigar calls, so a SigarException leaves them set.
			cprops.setValue("ulimit.flows", flowLength);
			cprops.setValue("ulimit.events", eventLength);
			cprops.setValue("ulimit.variables", variableLength);
			try {

				// Memory-style limits go through the KB formatter, which divides by 1024 first;
				// the process count is formatted as is.
				cprops.setValue("ulimit.memorySize", this.getLimitDisplayValueKB(getSigar().getResourceLimit().getMemoryCur()));
				cprops.setValue("ulimit.userProcesses", this.getLimitDisplayValue(getSigar().getResourceLimit().getProcessesCur()));
				cprops.setValue("ulimit.virtualMemory", this.getLimitDisplayValueKB(getSigar().getResourceLimit().getVirtualMemoryCur()));
				cprops.setValue("ulimit.stackSize", this.getLimitDisplayValueKB(getSigar().getResourceLimit().getStackCur()));
			} catch (SigarException sigEx) {
				getLog().warn("Unable to retrieve resource limit value", sigEx);
			}
			server.setCustomProperties(cprops);

			// Lastly, configure the new server with it's runtime configuration properties
			server.setProductConfig(new ConfigResponse());
			server.setMeasurementConfig(new ConfigResponse());
			server.setControlConfig(new ConfigResponse());
			servers.add(server);
			return servers;
		}
		else {
			// Null, not an empty list, is returned when no server was found.
			return null;
		}
	}
	
	/**
	 * Gets a CAS service ticket in two POSTs: credentials go to /SASLogon/v1/tickets/, whose
	 * Location header is the ticket-granting URL; that URL is then posted with a service
	 * parameter, and the first reply line is the ticket. It returns null when no Location header
	 * comes back or on any exception.
	 */
	protected String getTicket(String pname, String protocol, String port_number, String service) {
		try {
			Properties prop = new Properties();
			// The credentials file is looked up under the agent install directory given by this
			// system property.
			String agentdir = System.getProperty("agent.install.home");
			String fileName = agentdir+"/conf/sas.properties";
			File pFile = new File(fileName); 
			String user = "sasadm@saspw";
			String password = "<password>";
		
			// Values from sas.properties replace the built-in credentials; a missing key leaves
			// null, which String.valueOf below sends as the text "null".
			if (pFile.exists()) {
				FileInputStream is = new FileInputStream(fileName);
				prop.load(is);
				is.close();
				user=prop.getProperty("sas.meta.user");
				password=prop.getProperty("sas.meta.pwd");			
			} else {
				getLog().info("sas.properties does not exist. Please make sure it is in the conf folder");
			}
			String baseurl = protocol+"://"+pname;
			// Port 80 is omitted here too, matching how monitoringApp is built.
			if (!(port_number.equals("80"))) {
				baseurl=baseurl+":"+port_number;
			}
		    String authWeb = baseurl+"/SASLogon/v1/tickets/";
			String authBody = "username="+URLEncoder.encode(String.valueOf(user), "UTF-8")
				+"&password="+URLEncoder.encode(String.valueOf(password), "UTF-8");
			URL authurl = new URL(authWeb);
			URLConnection authconnection = authurl.openConnection();
			HttpURLConnection authhttpConn = (HttpURLConnection) authconnection;
			byte[] authb = authBody.getBytes("UTF-8");
			authhttpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			authhttpConn.setRequestProperty("Accept", "text/plain");
			authhttpConn.setRequestMethod("POST");
			authhttpConn.setDoOutput(true);
			authhttpConn.setDoInput(true);
			OutputStream authout = authhttpConn.getOutputStream();
			authout.write(authb);							
			authout.close();
			
			// authconnection is the same object as authhttpConn, so reading a header completes the
			// credentials POST and returns its response headers.
			String header =authconnection.getHeaderField("Location");
			if (header == null) {
				getLog().error("Can't get CAS ticket for "+baseurl+"/SASLogon/v1/tickets/");
				return null;
			}
			//request the service ticket with the ticket-granting ticket
			header = header+"?"+URLEncoder.encode("service", "UTF-8")+"="
				       +URLEncoder.encode(protocol+"://"+pname+monitoringApp+service, "UTF-8");
			// The service parameter must match the URL later requested with the ticket. It is
			// therefore built from the same protocol, host, application path and resource.
			authurl = new URL(header);
			authconnection = authurl.openConnection();
			authhttpConn = (HttpURLConnection) authconnection;
			authhttpConn.setRequestProperty("Content-Type", "text/plain");
			authhttpConn.setRequestMethod("POST");
			authhttpConn.setDoOutput(true);
			authhttpConn.setDoInput(true);
			// Opening and closing the output stream sends the POST with an empty body.
			authout = authhttpConn.getOutputStream();
			authout.close();
			java.io.InputStreamReader authinput = new java.io.InputStreamReader(authhttpConn.getInputStream());
			java.io.BufferedReader authinput_d = new java.io.BufferedReader(authinput);
			String responseString = "";
			String sTicket="";
			// Only the first reply line is used; an empty reply yields an empty ticket, not null.
			if ((responseString = authinput_d.readLine()) != null) {
				sTicket=sTicket+responseString;
			}
			return sTicket;
		} catch (Exception e) {
			getLog().error("get service ticket error: "+e.getLocalizedMessage());
			return null;
		}
	}

	
	/**
	 * Services come only from the engine count saved by the last getServerResources; the config
	 * argument is passed along but not read.
	 */
	@Override
	protected List<ServiceResource> discoverServices(ConfigResponse config) throws PluginException {
		return getObjects(config);
	}

	// Discover the DecisionServices Objects
	protected List<ServiceResource> getObjects(ConfigResponse serverConfig) {
		List<ServiceResource> services = new ArrayList<ServiceResource>();
	
		try {						
			//first get engine cluster information
			String serviceType ="SAS Decision Services Engine";
			String serviceName = "";
			// One service per counted engine, named by position: a count of 3 gives "Engine 1",
			// "Engine 2", "Engine 3". The names are not tied to particular pids.
			for (int i=0;i<NumberOfEngine;i++) {
				serviceName="Engine "+(i+1);
				ConfigResponse cprops = new ConfigResponse();
				cprops.setValue("EngineName", serviceName);
				ServiceResource service = createServiceResource(serviceType);
				service.setServiceName(serviceName);
				service.setCustomProperties(cprops);
				
				ConfigResponse productConfig = new ConfigResponse();
				// The service name is stored under "service_name", the key the measurement plugins
				// read from metric properties.
				productConfig.setValue("service_name", serviceName);
				service.setProductConfig(productConfig);
				service.setMeasurementConfig(new ConfigResponse());
				services.add(service);
			}
				
	
		} catch (Exception e) {
			e.printStackTrace();
			getLog().error("Unable to discover the decision services engine server objects!!");
			getLog().error(e.getMessage());
			getLog().error(Arrays.toString(e.getStackTrace()));
			// On failure null is returned instead of the services built so far.
			return null;
		}

		getLog().info("Discovered [" + services.size() + "] services: " + services);
		return services;
	}
		
	/**
	 * Only element children are items; indentation gives text nodes too.
	 */
	private static int countElements(NodeList list) {
		int count = 0;
		// For "<items>\n <item/>\n <item/>\n</items>" the list has five children: three whitespace
		// text nodes and two elements, giving 2.
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
				count++;
		}
		return count;
	}

	protected String getLimitDisplayValueKB(double limit) {
		// -1 is checked before dividing, since -1/1024 would no longer match the sentinel; 8388608
		// becomes 8192 and is shown as "8,192".
		if (limit == -1) {
			return "Unlimited";
		} else {
			return getLimitDisplayValue(limit / 1024);
		}
	}

	protected String getLimitDisplayValue(double limit) {
		if (limit == -1) {
			return "Unlimited";
		} else {
			// numberFormatter shows no decimals, so 1.999 is shown as "2" and 1234567 as
			// "1,234,567".
			return numberFormatter.format(limit);
		}
	}
	
	/**
	 * Widening keeps -1 as -1.0, so long limits reach the same "Unlimited" check.
	 */
	protected String getLimitDisplayValue(long limit) {
		return getLimitDisplayValue((double) limit);
	}
}
