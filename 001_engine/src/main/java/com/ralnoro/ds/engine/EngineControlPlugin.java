/*
 * Handles control actions for the engine on the local host. doAction lowercases the action name
 * and dispatches to one of four commands. Sync and the two user-log switches call the remote
 * EngineAdmin through EngineConnector, while the mode check reads settings over REST and parses
 * the XML reply. Each branch reports through setResult, 0 on success and -1 on failure, and any
 * exception in the body is logged and turned into -1.
 */
package com.ralnoro.ds.engine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ScriptControlPlugin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EngineControlPlugin extends ScriptControlPlugin {

    public void doAction(String action, String[] args) throws PluginException {
		try {
			String responseString = "";
			String outputString = "";
			String realAction = action.toLowerCase();
			// The platform name is only a fallback; the lowercased canonical local host name
			// replaces it whenever the lookup succeeds.
			String pname = this.getPlatformName();
                        try {
                            pname=InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
                            getLog().info("Hostname: "+pname);
                        }catch(Exception e){
                            getLog().error("Unable to get hostname!!");
                        }
                        String baseurl=EngineDetector.defaultProtocol + "://" + pname;
                        // Always built with port 80 and the /RTDM/Event path; EngineConnector
                        // receives the configured port separately when the admin actions run.
                        String wsURL=baseurl+":80/RTDM/Event";
                        if(!EngineDetector.port_number.equals("80"))
                            pname = pname + ":" +EngineDetector.port_number;
                        // Always uses plain http, unlike baseurl, which takes
                        // EngineDetector.defaultProtocol.
                        String conRestURL=("http://" + pname + "/SASWIPClientAccess/rest/applications/Decision%20Services%20Engine%20Server%206.4");
			if (realAction.equals("sync")) {
				EngineConnector engineConnector = new EngineConnector(wsURL, EngineDetector.port_number);
				engineConnector.getObject().synchronizeCache();
				getLog().info("Performed sync action successfully.");
				this.setMessage("Performed sync action successfully. The repository has been synced with engine.");
				this.setResult(0);
			} else if(realAction.equals("check server execution mode")){
				URL url = new URL(conRestURL);
				URLConnection connection = url.openConnection();
                                HttpURLConnection httpConn = (HttpURLConnection) connection;
                                httpConn.setRequestProperty("Accept", "application/xml");
                                httpConn.setRequestMethod( "GET" );
                                httpConn.setDoOutput(false);
                                httpConn.setDoInput(true);
				InputStreamReader isr = new InputStreamReader(httpConn.getInputStream());
                                BufferedReader input=new BufferedReader(isr);
                                // Lines are joined with no separator, so line breaks in the reply
                                // are dropped before parsing.
                                while ((responseString = input.readLine()) != null) 
                                {
                                    outputString=outputString+responseString;
                                } 
                                input.close();
				getLog().info(outputString);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// the response comes from the network; do not resolve external entities
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(outputString)));
				// getElementsByTagName searches all descendants, so setting, key and value
				// elements are found at any depth, and only the first key and the first value
				// inside each setting are read.
				NodeList settings = doc.getElementsByTagName("setting");
				if(settings != null && settings.getLength() > 0) {
					boolean modeFound = false;
					for (int i = 0; i<settings.getLength(); i++) {
						Element setting = (Element) settings.item(i);
						NodeList keys = setting.getElementsByTagName("key");
						if(keys != null && keys.getLength() > 0) {
							Node key = keys.item(0);
							// The first setting whose key matches ends the loop; later settings
							// with the same key are ignored.
							if (key.getTextContent() != null &&
								key.getTextContent().equals("sasds.engine.execution.mode"))  {
								NodeList values = setting.getElementsByTagName("value");
								if(values != null && values.getLength() > 0) {
									Node value = values.item(0);
									if(value != null && value.getTextContent() != null) {
										String mode = value.getTextContent();
										this.setMessage("Performed check server execution mode action successfully. The current server execution mode is " + mode + ".");
										this.setResult(0);
										modeFound = true;
										break;
									} else {
										getLog().info("Current server execution mode is not set");
										this.setResult(0);
										modeFound = true;
										break;
									}
								} else {
									getLog().info("Current server execution mode is not set");
									this.setResult(0);
									modeFound = true;
									break;
								}
							}	
						}
					}
					// Reached only when settings exist but none has the execution mode key; a
					// reply with no settings at all falls to the else branch below.
					if (!modeFound) {
						this.setMessage("Unable to perform check server execution mode action. Key sasds.engine.execution.mode setting is not found.");
						this.setResult(-1);
					}	
				} else {
					getLog().error("Unable to perform " + action.toLowerCase() + " Action");
					this.setResult(-1);
				}
			} else if(realAction.equals("turn user log on")){
				EngineConnector engineConnector = new EngineConnector(wsURL, EngineDetector.port_number);
				engineConnector.getObject().setUserLogOn(true);
				getLog().info("Performed user log setting successfully");
				this.setMessage("Performed turn user log on action successfully. The user log is now on.");
				this.setResult(0);
			} else if(realAction.equals("turn user log off")){
				EngineConnector engineConnector = new EngineConnector(wsURL, EngineDetector.port_number);
				engineConnector.getObject().setUserLogOn(false);
				getLog().info("Performed user log setting successfully");
				this.setMessage("Performed turn user log off action successfully. The user log is now off.");
				this.setResult(0);
			} else {
				getLog().info("Action " + action.toLowerCase() + " is not supported or invalid");
				this.setResult(-1);
			}
		}
		catch(Exception e){
                    // Connection, HTTP, parsing and remote failures all end up here, and only the
                    // exception message is logged.
                    getLog().error("Unable to perform " + action.toLowerCase() + " Action");
                    getLog().error(e.getMessage());
                    this.setResult(-1);
                }
	}
}
