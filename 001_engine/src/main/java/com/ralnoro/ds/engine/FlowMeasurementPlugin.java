/*
 * Supplies per-flow metrics through getValue, choosing a branch by the metric's attribute name.
 * Availability is decided locally by searching the flow elements held in EngineDetector's static
 * flowList. averageResponseTime posts a SOAP GetSystemStatisticsBetween request for the last 60
 * seconds to the platform host, then reads the matching AverageFlowResponseTime element from the
 * reply. Both branches read EngineDetector's static fields (flowList, defaultProtocol,
 * monitoringApp) on every call, so whatever those hold at poll time decides the outcome. Any
 * exception in either branch is logged and reported as MetricValue.NONE.
 */
package com.ralnoro.ds.engine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
	/* (non-Javadoc)
	 * @see org.hyperic.hq.product.MeasurementPlugin#getValue(org.hyperic.hq.product.Metric)
	 */
	public MetricValue getValue(Metric m) throws PluginException,
    MetricUnreachableException, MetricNotFoundException {
		
		getLog().debug("Calculating metric value for ["+m.getAttributeName()+"] with template [" + m+"]");
		
		// NONE is the "no value" sentinel, and the check after the response loop compares against
		// it by identity.
		MetricValue result = MetricValue.NONE; 
		try { 
			if ("Availability".equals(m.getAttributeName())) { 
				// A match needs exactly "Flow " plus a flow's name attribute. When the property is
				// missing, the default "service_name" can never carry that prefix, so availability
				// comes out down.
				String serviceName = m.getProperties().getProperty("service_name", "service_name"); 
				for (int i = 0; i < EngineDetector.flowList.getLength(); i++) { 
				    Node node = EngineDetector.flowList.item(i); 
				    // The cast assumes every entry is an element. Any other node type throws
				    // ClassCastException, which the catch below turns into NONE.
				    Element eElement = (Element) node; 
				    String name = "Flow "+eElement.getAttribute("name"); 
				    if (serviceName.equals(name)) { 
				    	result = new MetricValue(Metric.AVAIL_UP); 
				    	return result; 
				    } 
				} 
				
				// Reached only when no flow name matched, which includes an empty flowList.
				result = new MetricValue(Metric.AVAIL_DOWN); 
				return result; 
				
			} else if ("averageResponseTime".equals(m.getAttributeName())) { 
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
				
				Calendar cal = Calendar.getInstance();
				Date beforeDate = cal.getTime();
				// The window is the 60 seconds ending now. A poll at 10:15:30.000 asks for
				// 10:14:30.000 through 10:15:30.000, both formatted in local time with a numeric
				// offset such as +0100.
				cal.add(Calendar.SECOND, -60);
				Date sinceDate = cal.getTime();
				
				String beforeDateString = dateFormat.format(beforeDate); 
				String sinceDateString = dateFormat.format(sinceDate); 
				String pname = getPlatformName(); 
				// monitoringApp is appended with no separator, so it has to bring its own port and
				// leading slash.
				String baseurl = EngineDetector.defaultProtocol+"://"+pname; 
				String responseString = ""; 
				String outputString = ""; 
				
				String wsURL = baseurl + EngineDetector.monitoringApp; 
				
				URL url = new URL(wsURL); 
				
				URLConnection connection = url.openConnection(); 
				
				HttpURLConnection httpConn = (HttpURLConnection) connection; 
				
				String xmlInput = "  <soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:dcsv=\"http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1\">\n" +
						"   <soapenv:Header/>\n" +
						"   <soapenv:Body>\n" +
						"      <dcsv:GetSystemStatisticsBetween>\n" +
						"           <dcsv:SinceDate>" + sinceDateString +"</dcsv:SinceDate>"+
						"           <dcsv:BeforeDate>" + beforeDateString +"</dcsv:BeforeDate>"+
						"      </dcsv:GetSystemStatisticsBetween>\n" +
						"   </soapenv:Body>\n" +
						"  </soapenv:Envelope>"; 
				
				byte[] b = xmlInput.getBytes();
				
				String SOAPAction = "http://www.ralnoro.com/xml/schema/sas-svcs/dcsv-1.1/wsdl/MonitorSoap/GetSystemStatisticsBetween"; 
				
				httpConn.setRequestProperty("Content-Length", 
						String.valueOf(b.length)); 
				httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8"); 
				httpConn.setRequestProperty("SOAPAction", SOAPAction); 
				httpConn.setRequestMethod("POST"); 
				httpConn.setDoOutput(true); 
				httpConn.setDoInput(true); 
				
				// Opening the output stream sends the request, so the headers, POST method and
				// doOutput must all be set above this line.
				OutputStream out = httpConn.getOutputStream(); 
				
				out.write(b); 
				
				out.close(); 
				
				InputStreamReader isr = 
					new InputStreamReader(httpConn.getInputStream()); 
				
				BufferedReader input = new BufferedReader(isr); 
				
				// readLine strips line terminators, so the reply is rebuilt as one string without
				// newlines before parsing.
				while ((responseString = input.readLine()) != null) { 
					outputString = outputString + responseString;
				}
				input.close();
				
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
				// the response comes from the network, so no DTDs or external entities
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				
				DocumentBuilder dBuilder =dbFactory.newDocumentBuilder();
				
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString))); 
				
				// The element is matched by its literal qualified name, so the "ns2" prefix must
				// be exactly this. With any other prefix nothing matches and the result is 0.0.
				NodeList flowList = doc.getElementsByTagName("ns2:AverageFlowResponseTime"); 
				
				String serviceName = m.getProperties().getProperty("service_name", "service_name");
				
				for (int i = 0; i < flowList.getLength(); i++) { 
					Node node = flowList.item(i); 
					Element eElement = (Element) node; 
					// Each matching element overwrites result, so if a flow appears more than once
					// the last value wins. An empty or non-numeric attribute throws
					// NumberFormatException and ends in NONE.
					if (serviceName.equals("Flow "+eElement.getAttribute("name"))) { 
						String flowTime = eElement.getAttribute("responseTimeInMilliseconds"); 
						result = new MetricValue(Double.parseDouble(flowTime)); 
					} 
				} 
			
				// When no element matched, result still holds the NONE sentinel. It is replaced
				// with 0.0, so a flow with no statistics in the window reports zero instead of no
				// value.
				if (result == null || result == MetricValue.NONE) { 
					result = new MetricValue(0.0); 
				}
			
			} else { 
				getLog().debug("Unknown metric ["+m.getAttributeName()+"]"); 
				result = MetricValue.NONE; 
			} 
		} catch (Exception e) { 
			// This catches network, parser-configuration, XML and number failures alike. The
			// warning carries only the exception text, while the stack trace goes to debug.
			getLog().warn("Unable to collect metric ["+m.getAttributeName()+"] : " + e); 
			getLog().debug(e); 
			result = MetricValue.NONE; 
		} 
		
		return result; 
 }

}
