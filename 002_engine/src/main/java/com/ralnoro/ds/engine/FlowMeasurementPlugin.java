/*
 * Supplies monitoring values for flow services that EngineDetector has found, choosing the path in
 * getValue by the metric's attribute name. Availability checks the flow node list EngineDetector
 * already holds, with no network call. averageResponseTime posts a SOAP statistics request
 * covering the last 60 seconds to the platform's monitoring endpoint and reads the matching flow's
 * response time in milliseconds. Services are matched by putting "Flow " in front of an element's
 * name attribute, and any exception turns into MetricValue.NONE.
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

public class FlowMeasurementPlugin extends SigarMeasurementPlugin {
	/**
	 * Returns AVAIL_UP or AVAIL_DOWN for Availability, a response time for averageResponseTime,
	 * and MetricValue.NONE for any other attribute name or for any step that throws inside the
	 * try.
	 */
	public MetricValue getValue(Metric metric) throws PluginException, MetricUnreachableException,
MetricNotFoundException {
		getLog().debug("Calculating metric value for [" + metric.getAttributeName() + "] with template [" + metric + "]");
		MetricValue result = MetricValue.NONE;

		try {
			if ("Availability".equals(metric.getAttributeName())) {
				// The default "service_name" never equals a string starting with "Flow ", so a
				// metric missing this property is always reported down.
				String serviceName = metric.getProperties().getProperty("service_name", "service_name");
				// An element named "Checkout" gives "Flow Checkout", which must equal service_name
				// exactly, case included, for AVAIL_UP.
				for (int i = 0; i < EngineDetector.flowList.getLength(); i++) {
					Node node = EngineDetector.flowList.item(i);
					Element eElement = (Element) node;
					
					String name = "Flow " + eElement.getAttribute("name");
					if (serviceName.equals(name)) {
						result = new MetricValue(Metric.AVAIL_UP);
						return result;
					}

				}
				// Only reached after every flow element failed to match.
				result = new MetricValue(Metric.AVAIL_DOWN);
				return result;
			}
			
			// calculations for metric "averageResponseTime"
			if ("averageResponseTime".equals(metric.getAttributeName())) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				Calendar cal = Calendar.getInstance();
				// The request window runs from 60 seconds ago up to now, both formatted with a
				// zone offset.
				Date beforeDate = cal.getTime();
				//going backward 1 min
				cal.add(Calendar.SECOND, -60);
				Date sinceDate = cal.getTime();
				
				String beforeDateString = dateFormat.format(beforeDate);
				String sinceDateString = dateFormat.format(sinceDate);
				
				String pname = getPlatformName();
				// The platform name serves as the host, joined to the protocol and path held in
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
				// getOutputStream needs doOutput set to true first, so this order must be kept.
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				OutputStream out = httpConn.getOutputStream();
				
				//Write the content of the request to the outputstream of the HTTP Connection.
				out.write(requestBytes);
				out.close();

				// Reading the input stream sends the request and waits for the reply; an HTTP
				// error status throws here and is reported as NONE.
				outputString = EngineDetector.getResponseWithLimit(httpConn.getInputStream());
				// document builder stuff to parse the XML
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// the response is plain SOAP, so DTDs and external entities are rejected
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString)));
				
				// set the value of the metric here
				NodeList flowList = doc.getElementsByTagName("ns2:AverageFlowResponseTime");
				
				String serviceName = metric.getProperties().getProperty("service_name", "service_name");
				
				// Since the factory is not namespace aware, the lookup matched the literal name
				// ns2:AverageFlowResponseTime, so another prefix in the reply yields no elements
				// and a 0.0 result.
				for (int i = 0; i < flowList.getLength(); i++) {
					Node node = flowList.item(i);
					Element eElement = (Element) node;
					// Several matching elements overwrite one another, leaving the last one's
					// time.
					if(serviceName.equals("Flow " + eElement.getAttribute("name")))
					{
						String flowTime = eElement.getAttribute("responseTimeInMilliseconds");
						// Parsed as a double, so "12.5" gives 12.5 ms; an empty or non-numeric
						// attribute throws and the metric becomes NONE.
						result = new MetricValue(Double.parseDouble(flowTime));
					}
				}
				
				// No match leaves NONE, which is replaced by 0.0 so a flow with no traffic in the
				// window reports zero instead of no data.
				if(result == null || result == MetricValue.NONE){
					result = new MetricValue(0.0);
				}
			} else {
				// Attributes other than Availability and averageResponseTime get no value.
				getLog().debug("Unknown metric [" + metric.getAttributeName() + "]");
				result = MetricValue.NONE;
			}
		} catch (Exception e) {
			// All failures from connecting, parsing or number conversion end here; the stack trace
			// goes only to debug.
			getLog().warn("Unable to collect metric [" + metric.getAttributeName() + "] : " + e);
			getLog().debug(e);
			result = MetricValue.NONE;
		}
		return result;
	}

}
