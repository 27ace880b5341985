/*
 * Supplies monitoring values for event services that EngineDetector has found, choosing the path
 * in getValue by the metric's attribute name. Availability is answered from the event node list
 * EngineDetector already holds, with no network call. eventHitCount posts a SOAP statistics
 * request for the last minute to the platform's monitoring endpoint and reads the matching event's
 * count from the reply. Both paths match a service by putting "Event " in front of an element's
 * name attribute, and every exception is caught and reported as MetricValue.NONE.
 */
package com.ralnoro.ds.engine;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.SigarMeasurementPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EventMeasurementPlugin extends SigarMeasurementPlugin {
	/**
	 * Returns AVAIL_UP or AVAIL_DOWN for Availability, a hit count for eventHitCount, and
	 * MetricValue.NONE for any other attribute name or when a step throws, since the early returns
	 * sit inside the same try.
	 */
	public MetricValue getValue(Metric metric) throws PluginException, MetricUnreachableException,
MetricNotFoundException {
		getLog().debug("Calculating metric value for [" + metric.getAttributeName() + "] with template [" + metric + "]");
		MetricValue result = MetricValue.NONE;

		try {
			if ("Availability".equals(metric.getAttributeName())) {
				// The fallback "service_name" can never equal a string that begins with "Event ",
				// so a metric without this property always reports AVAIL_DOWN.
				String serviceName = metric.getProperties().getProperty("service_name", "service_name");
				// Scans the node list shared through EngineDetector; an element with name="Orders"
				// yields "Event Orders", so a service_name of "Event Orders" reports AVAIL_UP.
				for (int i = 0; i < EngineDetector.eventList.getLength(); i++) {
					Node node = EngineDetector.eventList.item(i);
					Element eElement = (Element) node;

					String name = "Event " + eElement.getAttribute("name");
					if (serviceName.equals(name)) {
						result = new MetricValue(Metric.AVAIL_UP);
						return result;
					}
				}
				// Reached only when no element in the list matched the service name.
				result = new MetricValue(Metric.AVAIL_DOWN);
				return result;
			}

			// calculations for metric "eventHitCount"
			if ("eventHitCount".equals(metric.getAttributeName())) {
				// Z writes the local zone offset, such as +0100, so the server gets local times
				// with an explicit offset.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Calendar cal = Calendar.getInstance();
				// The window ends now and starts 60 seconds earlier, so each poll asks for about
				// the last minute of statistics.
				Date beforeDate = cal.getTime();
				//going backward 1 min
				cal.add(Calendar.SECOND, -60);
				Date sinceDate = cal.getTime();
				
				String beforeDateString = dateFormat.format(beforeDate);
				String sinceDateString = dateFormat.format(sinceDate);
				
				String pname = getPlatformName();
				// The host is this platform's own name, with the protocol and path taken from
				// EngineDetector's shared fields.
				String baseurl = EngineDetector.defaultProtocol + "://" + pname;
				String outputString = "";
				String wsURL = baseurl + EngineDetector.monitoringApp;
				URL url = new URL(wsURL);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) connection;
				String xmlInput = "  <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:dcsv=\"http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1\">\n"
						+ "   <soapenv:Header/>\n" + "   <soapenv:Body>\n"
						+ "      <dcsv:GetSystemStatisticsBetween>\n"
						+ "           <dcsv:SinceDate>" + sinceDateString + "</dcsv:SinceDate>"
						+ "           <dcsv:BeforeDate>" + beforeDateString + "</dcsv:BeforeDate>"
						+ "      </dcsv:GetSystemStatisticsBetween>\n" + "   </soapenv:Body>\n"
						+ "  </soapenv:Envelope>";

				byte[] requestBytes = xmlInput.getBytes();
				
				
				String SOAPAction = "http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1/wsdl/MonitorSoap/GetSystemStatisticsBetween";
				// Set the appropriate HTTP parameters.
				httpConn.setRequestProperty("Content-Length", "450");
				httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				httpConn.setRequestProperty("SOAPAction", SOAPAction);
				httpConn.setRequestMethod("POST");
				// doOutput must be true before getOutputStream is called, or the connection
				// refuses to give a request body stream.
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				OutputStream out = httpConn.getOutputStream();
				
				//Write the content of the request to the outputstream of the HTTP Connection.
				out.write(requestBytes);
				out.close();

				// Asking for the input stream completes the exchange; an HTTP status of 400 or
				// above makes it throw, which ends in the catch as NONE.
				outputString = EngineDetector.getResponseWithLimit(httpConn.getInputStream());
				// document builder stuff to parse the XML
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// the response is plain SOAP, so DTDs and external entities are rejected
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString)));
				
				// set the value of the metric here
				NodeList eventList = doc.getElementsByTagName("ns2:EventCount");
				
				String serviceName = metric.getProperties().getProperty("service_name", "service_name");
				
				// Because the factory is not namespace aware, the tag lookup matched the literal
				// name ns2:EventCount, so a reply with another prefix finds nothing and reports 0.
				for (int i = 0; i < eventList.getLength(); i++) {
					Node node = eventList.item(i);
					Element eElement = (Element) node;
					// If several elements match, each overwrites result, so the last one's count
					// wins.
					if(serviceName.equals("Event " + eElement.getAttribute("name")))
					{
						String eventCount = eElement.getAttribute("count");
						// A missing or non-integer count throws NumberFormatException, and the
						// whole metric becomes NONE.
						result = new MetricValue(Integer.parseInt(eventCount));
					}
				}
				
				// With no matching element, result is still NONE, and it becomes 0.0 so an event
				// without hits in the window reports zero rather than no data.
				if(result == null || result == MetricValue.NONE){
					result = new MetricValue(0.0);
				}
			} else {
				// Any attribute other than Availability and eventHitCount is not collected.
				getLog().debug("Unknown metric [" + metric.getAttributeName() + "]");
				result = MetricValue.NONE;
			}
		} catch (Exception e) {
			// Network, XML and number errors all end here; the warning carries only the exception
			// text, and the stack trace goes to debug.
			getLog().warn("Unable to collect metric [" + metric.getAttributeName() + "] : " + e);
			getLog().debug(e);
			result = MetricValue.NONE;
		}
		return result;
	}

}
