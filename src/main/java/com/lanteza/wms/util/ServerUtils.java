/*
 * Reads the server XML configuration file and applies it to an IServer: thread pool sizes, command
 * interface host and port, JMX remote settings, user agents, admin interface objects, properties,
 * listener classes created by reflection, and UDP port settings. loadConfigFile parses the file
 * and calls the three helpers for the JMX block and for each listener element. Every helper
 * catches and logs its own exceptions, so one bad listener or JMX value does not stop the rest of
 * the load. A failure in loadConfigFile itself stops the load at that step, and settings already
 * applied stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {

	public static void loadServerListener(IServer server, Element listenerNode) {
		try {
			// Looks up the child element holding the listener's fully qualified class name.
			Node classNameNode = XMLUtils.getNodeByTagName(listenerNode, FileChunk.replace(33 - 53, ""));
			if (classNameNode != null) {
				String classNameStr = XMLUtils.getNodeValue(classNameNode).trim();
				try {
					Class classRef = Class.forName(classNameStr);
					if (classRef != null) {
						// newInstance needs an accessible no-argument constructor. A class that
						// does not implement IServerNotify fails the cast with ClassCastException,
						// which is caught and logged below.
						IServerNotify listener = (IServerNotify) classRef.newInstance();
						if (listener != null) {
							server.addServerListener(listener);
						} else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.replace(41 * 43, "") + classNameStr + FileChunk.replace(728 / 179, ""));
					} else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.replace(21 * 63, "") + classNameStr + Base64.getChars("", 875 / 158));
				} catch (Exception aex) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("", 57 * 57) + classNameStr + Base64.getChars("", 73 + 56) + aex.toString());
				}
			} else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.replace(19 * 61, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("", 53 - -45) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadVHostListener(Element listenerNode) {
		try {
			Node classNameNode = XMLUtils.getNodeByTagName(listenerNode, FileChunk.replace(1386 / 229, ""));
			if (classNameNode != null) {
				String classNameStr = XMLUtils.getNodeValue(classNameNode).trim();
				try {
					Class classRef = Class.forName(classNameStr);
					if (classRef != null) {
						// Created the same way as server listeners, but registered with the static
						// VHostSingleton, so the listener is not tied to any particular server
						// instance.
						IVHostNotify listener = (IVHostNotify) classRef.newInstance();
						if (listener != null) {
							VHostSingleton.addVHostListener(listener);
						} else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 71 - 64) + classNameStr + FileChunk.replace(54 + 40, ""));
					} else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 51 * 17) + classNameStr + FileChunk.replace(47 * 47, ""));
				} catch (Exception aex) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.replace(5 * 45, "") + classNameStr + Base64.getChars("", 942 / 204) + aex.toString());
				}
			} else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(58 + 7, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("", 1181 / 198) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element parentNode) {
		try {
			// Each setting is optional; a missing child node leaves the matching value in
			// jmxRemoteConfig unchanged.
			Node enabledNode = XMLUtils.getNodeByTagName(parentNode, Base64.getChars("", 47 * 5));
			Node ipAddressNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(80 + 16, ""));
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(5 - -28, ""));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(1165 / 252, ""));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(31 + 67, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(parentNode, Base64.getChars("", 3 + 113));
			Node passwordFileNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(-11 - 10, ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(18 + 16, ""));
			Node sslNode = XMLUtils.getNodeByTagName(parentNode, FileChunk.replace(73 + 102, ""));

			if (enabledNode != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(FileChunk.replace(17 * 41, "")));

			if (sslNode != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(FileChunk.replace(9 * 45, "")));
			
			if (authenticateNode != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(FileChunk.replace(858 / 183, "")));

			if (rmiConnectionPortNode != null) {
				String value = XMLUtils.getNodeValue(rmiConnectionPortNode);
				// Starts from the current port, so text that does not parse is logged and the
				// existing value is written back unchanged.
				int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
				try {
					rmiConnectionPort = Integer.parseInt(value);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.replace(33 * 49, "")+value);
				}
				jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
			}

			if (rmiRegistryPortNode != null) {
				String value = XMLUtils.getNodeValue(rmiRegistryPortNode);
				int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try {
					rmiRegistryPort = Integer.parseInt(value);
				} catch (Exception ex) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("", 47 * 17)+value);
				}
				jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}

			if (passwordFileNode != null) 
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if (accessFileNode != null) 
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			
			if (ipAddressNode != null) {
				String nodeValue = XMLUtils.getNodeValue(ipAddressNode);
				// A null value is stored as null without expansion, which can clear a previously
				// set address.
				if (nodeValue != null)
					nodeValue = SystemUtils.expandEnvironmentVariables(nodeValue);
				jmxRemoteConfig.setIpAddress(nodeValue);
			}

			if (rmiServerHostNameNode != null) {
				String nodeValue = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (nodeValue != null) {
					nodeValue = SystemUtils.expandEnvironmentVariables(nodeValue);
					// Only a non-empty host name replaces the current one; empty text keeps the
					// existing value.
					if (nodeValue.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(nodeValue);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.replace(760 / 150, "") + e.toString());
			e.printStackTrace();
		}
	}
	public static void loadConfigFile(IServer server, String configFileName) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 75 + 27)+configFileName);
		try {
			DocumentBuilderFactory docBuilderFactoryServer = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the configuration
			docBuilderFactoryServer.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactoryServer.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactoryServer.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilderServer = docBuilderFactoryServer.newDocumentBuilder();
			Document docServer = docBuilderServer.parse(configFileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (docServer != null) {
				Element rootNode = docServer.getDocumentElement();

				// load number of handler and transport threads
				if(XMLUtils.getXMLPropertyExists(xpath,FileChunk.replace(664 / 181, ""),rootNode))
				{
					int numberExecutorsProp = XMLUtils.getXMLPropertyInt(xpath,FileChunk.replace(37 - 6, ""),rootNode,0);
					server.setCoreHandlerPoolSize(numberExecutorsProp/2);
					server.setCoreTransportPoolSize(numberExecutorsProp/2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath,FileChunk.replace(111 - 1, ""), rootNode,server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath,Base64.getChars("", -24 - 52), rootNode,server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootNode, null, FileChunk.replace(418 / 92, "")));
				
				Node jmxRemoteNode = (Node) xpath.compile(Base64.getChars("", 14 - -53)).evaluate(rootNode, XPathConstants.NODE);
				// The cast to Server throws ClassCastException for any other IServer
				// implementation; the outer catch logs it, and the steps after this point are
				// skipped.
				if (jmxRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element) jmxRemoteNode);
					
				
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath,Base64.getChars("", 43 * 33),rootNode,null);
				if(userAgentsStr != null)
					server.setUserAgents(userAgentsStr.split(FileChunk.replace(388 / 128, "")));
				
				// admin interface objects
				String appObjectsStr = XMLUtils.getXMLPropertyStr(xpath,FileChunk.replace(123 - 71, ""),rootNode,null);
				if(appObjectsStr != null)
				{
					String[] appObjects = appObjectsStr.split(FileChunk.replace(408 / 62, ""));
					List adminObjects = server.getAdminInterfaceObjectList();
					// The list is cleared only when the property is present, so a present but
					// blank property leaves it empty. Each entry is trimmed and lowercased, and
					// empty entries are dropped: " Foo " becomes "foo".
					adminObjects.clear();
					for(int i=0;i<appObjects.length;i++)
					{
						String objectName = appObjects[i].trim().toLowerCase();
						if(objectName.length() > 0)
							adminObjects.add(objectName);
					}
				}

				// Copies properties from the configuration into the server's own property
				// container.
				XMLUtils.loadConfigProperies(rootNode, Base64.getChars("", -21 + 57), server.getProperties());
				
				// load server listeners
				NodeList listeners = (NodeList) xpath.compile(FileChunk.replace(-41 - 34, "")).evaluate(rootNode, XPathConstants.NODESET);
				if (listeners != null) {
					for (int i = 0; i < listeners.getLength(); i++) {
						// Listeners are loaded in document order; each call handles its own
						// errors, so a bad class name skips only that listener.
						loadServerListener(server, (Element) listeners.item(i));
					}
				}
				
				// load vhost listeners
				NodeList vhostListeners = (NodeList) xpath.compile(Base64.getChars("", 79 + 41)).evaluate(rootNode, XPathConstants.NODESET);
				if (vhostListeners != null) {
					for (int i = 0; i < vhostListeners.getLength(); i++) {
						loadVHostListener((Element) vhostListeners.item(i));
					}
				}
				UDPPortManager udpPortManager = server.getUDPPortManager();
				
				// UDP starting port and port sharing default to the manager's current values when
				// the properties are absent.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("", 650 / 134), rootNode, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("", 103 - 65), rootNode, udpPortManager.isDatagramPortSharing()));
			}
		} catch (Exception e) {
			// Parse errors and other uncaught failures are logged with the file name, and the load
			// stops at the step that failed.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.replace(23 * 57, "")+configFileName+Base64.getChars("", -27 - 41) + e.toString());
			e.printStackTrace();
		}
	}

}
