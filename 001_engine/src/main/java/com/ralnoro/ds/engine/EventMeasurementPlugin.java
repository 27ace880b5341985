/*
 * Computes two metrics for event services. Availability checks whether the metric's service name
 * matches "Event " plus the name attribute of any element in EngineDetector.eventList.
 * eventHitCount posts a SOAP statistics request covering the last 60 seconds to the protocol and
 * path EngineDetector last stored, then takes the count attribute of the matching event entry.
 * Both depend on static state from a prior discovery in the same JVM; until then eventList is
 * null, the lookup throws, and the catch returns NONE, which is also the result for unknown
 * metrics and any failure.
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
	 * Collect metric values for the discovered events.
	 * <p>
	 * MetricValue.NONE is returned when a metric is unknown or
	 * could not be collected.
	 */
	public MetricValue getValue(Metric m) throws PluginException, MetricUnreachableException,MetricNotFoundException {
		getLog().debug("Calculating metric value for [" + m.getAttributeName() + "] with template [" + m + "]");
		MetricValue result = MetricValue.NONE;
		try {
                    if ("Availability".equals(m.getAttributeName())) {
				// Available if the event is among the discovered ones.
			    NodeList nodeList = EngineDetector.eventList;
			    // A metric without a service_name property falls back to the literal text
			    // "service_name".
			    String serviceName = m.getProperties().getProperty("service_name", "service_name");
			    // The list holds the "items" elements saved at discovery, and each one's own name
			    // attribute is compared.
			    for (int i=0;i<nodeList.getLength();i++) {
				Node node = nodeList.item(i);
				Element eElement = (Element)node;
				String name = "Event "+eElement.getAttribute("name");
				if (serviceName.equals(name)) {
				    result = new MetricValue(Metric.AVAIL_UP);
				    return result;
				}
			    }
			    // No match means the event is no longer among the discovered ones, so it is
			    // reported down.
			    result = new MetricValue(Metric.AVAIL_DOWN);
			    
			    return result;
			}
			else if ("eventHitCount".equals(m.getAttributeName())) {
				String responseString = "";
				String outputString = "";
				
				// Timestamps carry milliseconds and a numeric zone offset such as +0000.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    				Calendar cal = Calendar.getInstance();
				Date beforeDate = cal.getTime();
    				// The window runs from 60 seconds before now (SinceDate) to now (BeforeDate).
    				cal.add(Calendar.SECOND, -60);
				Date sinceDate = cal.getTime();
				String beforeDateString = dateFormat.format(beforeDate);
				String sinceDateString = dateFormat.format(sinceDate);
				String pname = getPlatformName();
				String baseurl = EngineDetector.defaultProtocol+"://"+pname;
				// The host here is the platform name, not the canonical host name used during
				// discovery; the port comes only from the stored path.
				String wsURL = baseurl+EngineDetector.monitoringApp;
				//SOAP request for the statistics of the last minute
				String xmlInput ="  <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:dcsv=\"http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1\">\n"+
					"   <soapenv:Header/>\n"+
					"   <soapenv:Body>\n"+
						"      <dcsv:GetSystemStatisticsBetween>\n"+
						"           <dcsv:SinceDate>" +
						sinceDateString +
						"</dcsv:SinceDate>"+
						"           <dcsv:BeforeDate>"+
							beforeDateString +
						"</dcsv:BeforeDate>"+
						"      </dcsv:GetSystemStatisticsBetween>\n"+
						"   </soapenv:Body>\n"+
						"  </soapenv:Envelope>";

				URL url = new URL(wsURL);
				URLConnection connection = url.openConnection();
				HttpURLConnection httpConn = (HttpURLConnection) connection;
				byte[] b = xmlInput.getBytes();
				String SOAPAction = "http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1/wsdl/MonitorSoap/GetSystemStatisticsBetween";
				httpConn.setRequestProperty("Content-Length", "450");
				httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				httpConn.setRequestProperty("SOAPAction", SOAPAction);
				httpConn.setRequestMethod("POST");
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				OutputStream out = httpConn.getOutputStream();
				//Write the content of the request to the outputstream of the HTTP Connection.
				out.write(b);
				out.close();
				//Ready with sending the request.
	
				java.io.InputStreamReader isr = new java.io.InputStreamReader(httpConn.getInputStream());
				java.io.BufferedReader input = new java.io.BufferedReader(isr);
				while ((responseString = input.readLine()) != null) {
					outputString = outputString + responseString;
				}
				input.close();
				
				//parse the XML response to get node value
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString)));

				// getElementsByTagName matches the qualified name as text, so the reply must use
				// the ns2 prefix for these elements.
				NodeList eventList = doc.getElementsByTagName("ns2:EventCount");
				String serviceName = m.getProperties().getProperty("service_name", "service_name");
				for (int i=0;i<eventList.getLength();i++) {
					Node node = eventList.item(i);
					Element eElement = (Element)node;
					// If several elements match, the last one wins. If none match, the result
					// is 0.0.
					if (serviceName.equals("Event "+eElement.getAttribute("name"))) {
						String eventCount = eElement.getAttribute("count");
						// A count attribute that is not an integer makes parseInt throw, and the
						// catch turns the result into NONE.
						result = new MetricValue(Integer.parseInt(eventCount));
					}
				}
				if (result == null || result == MetricValue.NONE) {
					result = new MetricValue(0.0);
				}
			}		
			else {
				getLog().debug("Unknown metric [" + m.getAttributeName() + "]");
				result = MetricValue.NONE;
			}
		} catch (Exception e) {
			// Something went wrong, set the result to NONE, but log it.
			getLog().warn("Unable to collect metric [" + m.getAttributeName() + "] : " + e);
			getLog().debug(e);
			// Parse failures, connection errors and missing discovery state all end here as NONE.
			result = MetricValue.NONE;
		}
		return result;
	}
}
