/*
 * Discovers a decision services engine on the local host and reports it as one server resource,
 * with one service per running engine process. getServerResources reads the port, protocol and
 * timeout type properties into static fields and probes the administration REST root. When the
 * reply mentions "version", it fetches three listings, each with a service ticket from getTicket,
 * and counts their items. It then counts matching processes into NumberOfEngine, which getObjects
 * later reads to build services "Engine 1" to "Engine N". The static fields are shared with
 * EngineControlPlugin, so a control action sees the values from the last discovery.
 */
package com.ralnoro.ds.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class EngineDetector extends ServerDetector
    implements
    AutoServerDetector
{

  /**
   * Groups thousands with commas and drops the fraction, rounding half-even: 1234567.8 formats as
   * "1,234,568" and 0.3 as "0".
   */
  protected DecimalFormat numberFormatter = new DecimalFormat("###,##0");
  /**
   * These lists are overwritten on each discovery with the "items" elements of the three listings.
   * Being static, every instance sees the last result.
   */
  protected static NodeList eventList;
  protected static NodeList variableList;
  protected static NodeList nodeList;
  protected static NodeList flowList;

  /**
   * Set from the first matching process id. NumberOfEngine is set from the number of matches and
   * sizes the service loop in getObjects; it stays 1 until a discovery gets that far.
   */
  static long monitorPid = 0;
  static long NumberOfEngine = 1;
  /**
   * Holds this default until getServerResources runs. Several places compare the port string with
   * "80" to decide whether the port goes into a URL.
   */
  static String port_number = "80";
  /**
   * Appended to protocol and host. getServerResources rewrites it without the port when the port
   * is 80 and with ":port" otherwise.
   */
  public static String monitoringApp = ":80/SASDecisionServicesAdministration/rest/";
  public static String defaultProtocol = "http";
  public static String timeout = "5000";

  /**
   * Reads 80-char chunks until the end of the stream, waiting for data that has not arrived yet.
   * The text is decoded with the platform default charset.
   * Returns null once 50000 or more chars have been read; a chunk can push the count past that, up
   * to 50079. Closing the reader also closes the stream.
   */
  public static String getResponseWithLimit(InputStream input)
      throws Exception
  {

    InputStreamReader isr = new InputStreamReader(input);
    BufferedReader inputReader = new BufferedReader(isr);
    int count = 0;
    String outputString = "";

    int numOfChar = 0;
    while (numOfChar != -1 && count < 50000) {
      char[] chars = new char[80];

      numOfChar = inputReader.read(chars, 0, 80);
      if (numOfChar > 0) {
        count += numOfChar;
        outputString += String.valueOf(chars, 0, numOfChar);
      }
    }

    inputReader.close();
    if (count < 50000)
      return outputString;
    else
      return null;
  }

  public List<ServerResource> getServerResources(ConfigResponse config)
  {

    // getTypeProperty returns the literal placeholder when the property was not filled in. So
    // "%portNumber%" falls back to 80, and "%protocol%" keeps the current protocol.
    port_number = getTypeProperty("PORT_NUMBER");

    if (port_number.equals("%portNumber%"))
      port_number = "80";

    String protocol = getTypeProperty("PROTOCOL");

    if (!protocol.equals("%protocol%"))
      defaultProtocol = protocol;

    timeout = getTypeProperty("TIMEOUT");

    // For example, port 8443 gives ":8443/..." so the port follows the host directly in baseurl +
    // monitoringApp.
    if (port_number.equals("80"))
      monitoringApp = "/SASDecisionServicesAdministration/rest/";
    else
      monitoringApp = ":" + port_number
          + "/SASDecisionServicesAdministration/rest/";

    boolean isServerOn = false;
    String pname = getPlatformName();
    try {
      pname = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
      getLog().info("Hostname: " + pname);
    } catch (Exception e) {
      getLog().error("Unable to get hostname!!");
    }

    String baseurl = defaultProtocol + "://" + pname;

    String outputString = "";
    int flowLength = 0;
    int eventLength = 0;
    int variableLength = 0;
    try {
      String wsURL = baseurl + monitoringApp;
      URL url = new URL(wsURL);
      URLConnection connection = url.openConnection();
      HttpURLConnection httpConn = (HttpURLConnection) connection;
      httpConn.setRequestProperty("Accept", "application/xml");
      httpConn.setRequestMethod("GET");
      httpConn.setDoOutput(false);
      httpConn.setDoInput(true);

      outputString = getResponseWithLimit(httpConn.getInputStream());

      // Any reply within the limit marks the server as up, even one without "version". Such a
      // server is still reported, with all three counts at 0, as long as a process is found below.
      if (outputString != null) {
        isServerOn = true;
      }

      getLog().info(outputString);

      // A null reply (over the limit) throws here and lands in the catch, which reports no server.
      if (outputString.indexOf("version") != -1) {
        isServerOn = true;

        // Get service ticket for accessing authenticated web services
        String sTicket = getTicket(pname, defaultProtocol, port_number,
            "decisionDefinitions/");
        // Each listing gets its own ticket, requested for that listing's exact URL. Without a
        // ticket the request is still sent, with no query string.
        getLog().info("Service Ticket received: " + (sTicket != null));
        wsURL = baseurl + monitoringApp + "decisionDefinitions/";
        if (sTicket == null)
          getLog().error("Can't get Service ticket for " + wsURL);
        else
          wsURL += "?ticket=" + sTicket;

        getLog().info("REST Request: " + baseurl + monitoringApp + "decisionDefinitions/");
        URL url_d = new URL(wsURL);
        URLConnection connection_d = url_d.openConnection();
        HttpURLConnection httpConn_d = (HttpURLConnection) connection_d;
        httpConn_d.setRequestMethod("GET");
        httpConn_d.setRequestProperty("Content-type", "application/xml");
        httpConn_d.setRequestProperty("Accept", "application/xml");
        httpConn_d.setDoOutput(true);
        httpConn_d.setDoInput(true);
        String outputString_d = getResponseWithLimit(
            httpConn_d.getInputStream());

        getLog().info("Events XML: " + outputString_d);

        // parse data
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory
            .newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // With both external-entity features off, entity declarations that point outside the reply
        // are not loaded while parsing.
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // A list over the response limit comes back null and counts as empty.
        Document doc = outputString_d == null ? dBuilder.newDocument()
            : dBuilder.parse(new InputSource(new StringReader(outputString_d)));

        // Counts the element children of the first "items" element.
        eventList = doc.getElementsByTagName("items");
        // Only the first "items" element is read, and only its direct element children count as
        // entries.
        if (eventList.getLength() > 0) {
          Element eElement = (Element) eventList.item(0);
          NodeList list = eElement.getChildNodes();

          if (list != null) {
            eventLength = countElements(list);
          }

        }

        // Get service ticket for accessing authenticated web services
        sTicket = getTicket(pname, defaultProtocol, port_number,
            "variables/");
        getLog().info("Service Ticket received: " + (sTicket != null));
        wsURL = baseurl + monitoringApp + "variables/";
        if (sTicket == null)
          getLog().error("Can't get Service ticket for " + wsURL);
        else
          wsURL += "?ticket=" + sTicket;

        getLog().info("REST Request: " + baseurl + monitoringApp + "variables/");
        url_d = new URL(wsURL);
        connection_d = url_d.openConnection();
        httpConn_d = (HttpURLConnection) connection_d;
        httpConn_d.setRequestMethod("GET");
        httpConn_d.setRequestProperty("Content-type", "application/xml");
        httpConn_d.setRequestProperty("Accept", "application/xml");
        httpConn_d.setDoOutput(true);
        httpConn_d.setDoInput(true);
        outputString_d = getResponseWithLimit(httpConn_d.getInputStream());

        getLog().info("Variables XML: " + outputString_d);

        // parse data
        dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        dBuilder = dbFactory.newDocumentBuilder();

        doc = outputString_d == null ? dBuilder.newDocument()
            : dBuilder.parse(new InputSource(new StringReader(outputString_d)));

        variableList = doc.getElementsByTagName("items");
        if (variableList.getLength() > 0) {
          Element vElement = (Element) variableList.item(0);
          NodeList list = vElement.getChildNodes();

          if (list != null) {

            variableLength = countElements(list);
          }

        }

        // Get service ticket for accessing authenticated web services
        sTicket = getTicket(pname, defaultProtocol, port_number,
            "decisionFlows/");
        getLog().info("Service Ticket received: " + (sTicket != null));
        wsURL = baseurl + monitoringApp + "decisionFlows/";
        if (sTicket == null)
          getLog().error("Can't get Service ticket for " + wsURL);
        else
          wsURL += "?ticket=" + sTicket;

        getLog().info("REST Request: " + baseurl + monitoringApp + "decisionFlows/");
        url_d = new URL(wsURL);
        connection_d = url_d.openConnection();
        httpConn_d = (HttpURLConnection) connection_d;
        httpConn_d.setRequestMethod("GET");
        httpConn_d.setRequestProperty("Content-type", "application/xml");
        httpConn_d.setRequestProperty("Accept", "application/xml");
        httpConn_d.setDoOutput(true);
        httpConn_d.setDoInput(true);

        outputString_d = getResponseWithLimit(httpConn_d.getInputStream());

        getLog().info("Flows XML: " + outputString_d);

        // parse data
        dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        dBuilder = dbFactory.newDocumentBuilder();

        doc = outputString_d == null ? dBuilder.newDocument()
            : dBuilder.parse(new InputSource(new StringReader(outputString_d)));

        flowList = doc.getElementsByTagName("items");

        if (flowList.getLength() > 0) {
          Element fElement = (Element) flowList.item(0);
          NodeList list = fElement.getChildNodes();

          if (list != null) {

            flowLength = countElements(list);
          }

        }

        getLog().info("Decision Services Event size:" + eventLength);
        getLog().info("Decision Services Variable size:"
            + variableLength);
        getLog().info("Decision Services Flow size:" + flowLength);
      } else {
        getLog().error(
            "Unable to discover the decision services engine server!!");
      }
      // The process query tries the service name first, then CATALINA_BASE. This step runs whether
      // or not "version" was found.
      String procQuery = "Pid.Service.ct=SASServer7_";
      long pids[] = getPids(procQuery);
      if (pids == null || pids.length == 0) {

        procQuery = "Env.CATALINA_BASE.ct=SASServer7";
        pids = getPids(procQuery);
      }
      // If neither query matches, reading the length or pids[0] throws. The catch then sets
      // isServerOn false and discovery returns null, so at least one matching process is required.
      NumberOfEngine = pids.length;
      monitorPid = pids[0];

    } catch (Exception e) {
      isServerOn = false;
      e.printStackTrace();
      getLog().error(
          "Unable to discover the decision services engine server!!");
      getLog().error(e.getMessage());
      getLog().error(Arrays.toString(e.getStackTrace()));
    }

    // With no server detected the method returns null rather than an empty list.
    if (isServerOn) {
      List<ServerResource> servers = new ArrayList<ServerResource>();
      ServerResource server = createServerResource(
          getPlatformName() + "/DecisionServicesEngine");
      // An engine count over 1 only changes the name and description; the resource key stays the
      // platform name plus "/DecisionServicesEngine".
      if (NumberOfEngine > 1) {
        server.setName(getPlatformName()
            + " Decision Services Engine Server Cluster -- Experimental");
        server.setDescription("Decision Services Engine Server Cluster for "
            + getPlatformName());
      } else {
        server.setName(getPlatformName()
            + " Decision Services Engine Server -- Experimental");
        server.setDescription("Decision Services Engine Server for "
            + getPlatformName());
      }

      ConfigResponse cprops = new ConfigResponse();
      // The flow, event and variable counts come before the Sigar calls, so a SigarException
      // leaves them set.
      cprops.setValue("ulimit.flows", flowLength);
      cprops.setValue("ulimit.events", eventLength);
      cprops.setValue("ulimit.variables", variableLength);
      try {

        cprops.setValue("ulimit.memorySize", getLimitDisplayValueKB(
            this.getSigar().getResourceLimit().getMemoryCur()));

        cprops.setValue("ulimit.userProcesses", getLimitDisplayValue(
            this.getSigar().getResourceLimit().getProcessesCur()));

        cprops.setValue("ulimit.virtualMemory",
            getLimitDisplayValueKB(this.getSigar().getResourceLimit()
                .getVirtualMemoryCur()));

        cprops.setValue("ulimit.stackSize", getLimitDisplayValueKB(
            this.getSigar().getResourceLimit().getStackCur()));

      } catch (SigarException sigEx) {
        getLog().warn("Unable to retrieve resource limit value", sigEx);
      }

      server.setCustomProperties(cprops);

      server.setProductConfig(new ConfigResponse());

      server.setMeasurementConfig(new ConfigResponse());

      server.setControlConfig(new ConfigResponse());

      servers.add(server);

      return servers;
    } else
      return null;
  }

  protected String getTicket(String pname, String protocol,
      String port_number, String service)
  {

    try {

      Properties prop = new Properties();
      // The properties file is looked up under the directory in the agent.install.home system
      // property. If that property is unset, the path begins with the text "null".
      String agentdir = System.getProperty("agent.install.home");
      String fileName = agentdir + "/conf/sas.properties";
      File pFile = new File(fileName);

      String user = "sasadm@saspw";
      String password = "CHANGE_ME";

      if (pFile.exists()) {
        FileInputStream is = new FileInputStream(fileName);
        prop.load(is);
        is.close();
        // A key missing from the file gives null, and String.valueOf later turns it into the text
        // "null", which is sent as the user or password.
        user = prop.getProperty("sas.meta.user");
        password = prop.getProperty("sas.meta.pwd");
      } else {
        getLog().info(
            "sas.properties does not exist. Please make sure it is in the conf folder");
      }

      /* Get CAS ticket-granting ticket */
      String baseurl = protocol + "://" + pname;
      if (!port_number.equals("80"))
        baseurl += ":" + port_number;

      String authWeb = baseurl + "/SASLogon/v1/tickets/";
      URL authurl = new URL(authWeb);
      URLConnection authconnection = authurl.openConnection();
      HttpURLConnection authhttpConn = (HttpURLConnection) authconnection;

      // Both values are URL-encoded as UTF-8, so characters such as & or = in the password do not
      // split the form fields.
      byte[] authb = ("username="
          + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&password="
          + URLEncoder.encode(String.valueOf(password), "UTF-8"))
              .getBytes("UTF-8");
      authhttpConn.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      authhttpConn.setRequestProperty("Accept", "text/plain");
      authhttpConn.setRequestMethod("POST");

      authhttpConn.setDoOutput(true);
      authhttpConn.setDoInput(true);

      OutputStream authout = authhttpConn.getOutputStream();
      authout.write(authb);
      authout.close();

      // Reading the Location header sends the POST and waits for the reply; the URL of the
      // ticket-granting ticket comes back there.
      String header = authconnection.getHeaderField("Location");

      getLog().info("Header received: " + (header != null));
      // Skipping "tickets" plus one character drops the slash: for .../tickets/TGT-1 the ticket is
      // TGT-1. A missing header throws here and the method returns null.
      int ticketIndex = header.indexOf("tickets");
      String ticket = header.substring(ticketIndex + 8);
      getLog().info("Ticket received");

      if (header == null || ticket == null)
        getLog().error("Can't get CAS ticket for " + baseurl + "/SASLogon/v1/tickets/");

      // The service value is built with the protocol parameter, like the URL later requested
      // with the ticket, and is URL-encoded into the query.
      header += "?" + URLEncoder.encode("service", "UTF-8") + "="
          + URLEncoder
              .encode(protocol + "://" + pname + monitoringApp + service, "UTF-8");
      // The second POST goes to the ticket-granting URL itself with the service query added, and
      // its body is the service ticket.
      authurl = new URL(header);

      authconnection = authurl.openConnection();
      authhttpConn = (HttpURLConnection) authconnection;

      authhttpConn.setRequestProperty("Content-Type", "text/plain");
      authhttpConn.setRequestMethod("POST");

      authhttpConn.setDoOutput(true);
      authhttpConn.setDoInput(true);

      authout = authhttpConn.getOutputStream();
      // Opening and closing the output stream with nothing written sends an empty POST body.
      authout.close();

      // A failure in either request leads to the catch and a null ticket.
      return getResponseWithLimit(authhttpConn.getInputStream());

    } catch (Exception e) {
      getLog().error("get service ticket error: " + e.getLocalizedMessage());

      return null;
    }

  }

  @Override
  protected List<ServiceResource> discoverServices(ConfigResponse config)
      throws PluginException
  {
    // Relies on NumberOfEngine from the server discovery; before any discovery the default of 1
    // yields one service.
    return getObjects(config);

  }

  protected List<ServiceResource> getObjects(ConfigResponse serverConfig)
  {
    List<ServiceResource> services = new ArrayList<ServiceResource>();

    try {

      String serviceType = "SAS Decision Services Engine";
      String serviceName = "";

      // A count of 3 gives services named Engine 1, Engine 2 and Engine 3. Each carries its name
      // as both the EngineName custom property and the service_name product setting.
      for (int i = 0; i < NumberOfEngine; i++) {
        serviceName = "Engine " + (i + 1);

        ConfigResponse cprops = new ConfigResponse();
        cprops.setValue("EngineName", serviceName);
        ServiceResource service = createServiceResource(serviceType);
        service.setServiceName(serviceName);
        service.setCustomProperties(cprops);

        ConfigResponse productConfig = new ConfigResponse();
        productConfig.setValue("service_name", serviceName);

        service.setProductConfig(productConfig);

        service.setMeasurementConfig(new ConfigResponse());

        services.add(service);
      }

    } catch (Exception e) {
      e.printStackTrace();
      getLog().error(
          "Unable to discover the decision services engine server objects!!");
      getLog().error(e.getMessage());
      getLog().error(Arrays.toString(e.getStackTrace()));
      return null;
    }

    getLog().info("Discovered [" + services.size() + "] services: " + services);
    return services;
  }

  /**
   * Counts the element children; whitespace text nodes are not items.
   */
  private static int countElements(NodeList list)
  {
    int count = 0;
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
        count++;
    }
    return count;
  }

  protected String getLimitDisplayValueKB(double limit)
  {

    // -1 means no limit and is checked before the division, so it never shows as a tiny KB value.
    if (limit == -1.0) {

      return "Unlimited";
    }

    // convert to KB
    return getLimitDisplayValue(limit / 1024);
  }

  protected String getLimitDisplayValue(double limit)
  {

    if (limit == -1.0) {

      return "Unlimited";
    }

    return numberFormatter.format(limit);
  }

  protected String getLimitDisplayValue(long limit)
  {

    // The cast lets a long -1 match the -1.0 check, so an unlimited process count reads
    // "Unlimited".
    return getLimitDisplayValue((double) limit);
  }
}
