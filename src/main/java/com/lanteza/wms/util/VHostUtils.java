/*
 * Reads virtual host settings out of XML and writes them onto an IVHost and the objects it owns.
 * The XML comes either from DOM elements a caller already holds or from files these methods parse
 * themselves. Settings cover host ports with their socket, SSL and HTTP provider setup, RTP
 * datagram settings, HTTP streamer adapters, startup streams, and pool and timeout values.
 * loadConfigFile is the widest entry point: it calls loadHostPortList, the path form of
 * loadHostPort, loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig, and
 * loadHostPort in turn calls loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for
 * its nested elements. The loading methods catch exceptions and log them instead of throwing, so a
 * caller gets null, an empty or partly filled result, or its earlier values left in place; with no
 * fields, calls share nothing beyond the objects passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; there are no fields and nothing to construct.
 */
public class VHostUtils
{
	/**
	 * Clears the per-thread context of a VHostWorkerThread when the calling thread is one; on any
	 * other thread nothing happens.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		// instanceof is already false for null, so only worker threads reach the clear() call.
		if (t != null && t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).clear();
		}
	}
	
	/**
	 * Reads a class name from a child of root, creates an instance through its no-argument
	 * constructor, configures it and attaches it to hostport. The order matters: properties,
	 * request filters and authentication method are set first, the provider is added to hostport
	 * next, and only then does an IHTTPProvider2 get init(), so init() sees a fully configured
	 * provider that is already registered. A class that cannot be loaded, created or cast ends in
	 * the outer catch and is not added.
	 */
	public static void loadHTTPProvider(Element root, IVHost vhost, HostPort hostport)
	{
		try
		{
			// This XPath is only used for the two IHTTPProvider2 lookups further down.
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			// If this element is absent, or its value is null or blank, the method returns with
			// nothing added and nothing logged.
			Node nodeProviderClass = XMLUtils.getNodeByTagName(root, Base64.getChars("",57));
			if (nodeProviderClass != null)
			{
				String providerClassName = XMLUtils.getNodeValue(nodeProviderClass);
				if (providerClassName != null)
				{
					// Trimming first means a value of only whitespace has length 0 and is skipped
					// like an absent element.
					providerClassName = providerClassName.trim();
					if (providerClassName.length() > 0)
					{
						// Class.forName signals an unknown name by throwing
						// ClassNotFoundException, which the outer catch logs, so no provider is
						// added in that case.
						Class<?> providerClass = Class.forName(providerClassName);
						if (providerClass != null)
						{
							// The named class must implement IHTTPProvider and have an accessible
							// no-argument constructor; otherwise newInstance or the cast throws
							// and the outer catch handles it.
							IHTTPProvider provider = (IHTTPProvider)providerClass.newInstance();
							if (provider != null)
							{
								// Property loading has its own catch, so a failure here is logged
								// and the provider is still registered, just without those
								// properties.
								try
								{
									// The properties are read from a child element of this
									// provider element into a new WMSProperties, which is then
									// handed to the provider.
									String propertiesNodeName = FileChunk.replace(6,"");
									WMSProperties properties = new WMSProperties();
									XMLUtils.loadConfigProperies(root, propertiesNodeName, properties);
									provider.setProperties(properties);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(76,"") + e.toString());
									e.printStackTrace();
								}
								
								// Each lookup passes the provider's current value as the default,
								// so when the element is absent the provider keeps what it already
								// had.
								if (provider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)provider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",999), root, ((IHTTPProvider2)provider).getRequestFilters()));
									((IHTTPProvider2)provider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",28), root, ((IHTTPProvider2)provider).getAuthenticationMethod()));
								}
								
								// Registration happens before init() so the provider is already
								// attached to hostport when it initialises.
								hostport.addHttpProvider(provider);
								
								if (provider instanceof IHTTPProvider2)
									((IHTTPProvider2)provider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("",56) + providerClassName + Base64.getChars("",4));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars("",3) + providerClassName + Base64.getChars("",-25));								
						}
					}
				}
			}
		}					
		catch (Exception e)
		{
			// Reached for reflection and XPath failures; the exception text is logged, the stack
			// trace printed, and hostport is left without this provider.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(5,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies up to eight optional child elements of root onto rtpConfig; absent elements leave the
	 * matching rtpConfig value untouched. Each present element has its own try, so one bad value
	 * is logged with its raw text and the others still apply. Boolean fields use
	 * Boolean.parseBoolean, which never throws: only "true" in any letter case gives true,
	 * anything else, null included, gives false. Integer fields use Integer.parseInt, which throws
	 * for null, blank, non-numeric or out-of-range text such as "3000000000".
	 */
	public static void loadDatagramConfig(Element root, RTPUDPDatagramConfig rtpConfig)
	{
		try
		{
			// All lookups run before any setter, so a failure during a lookup reaches the outer
			// catch before rtpConfig is changed at all.
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(root, Base64.getChars("",101));
			Node nodeMulticastBindToAddress = XMLUtils.getNodeByTagName(root, FileChunk.replace(134,""));
			Node nodeMulticastInterfaceAddress = XMLUtils.getNodeByTagName(root, Base64.getChars("",114));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(root, FileChunk.replace(143,""));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(root, FileChunk.replace(-31,""));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(root, FileChunk.replace(47,""));
			Node nodeMulticastTimeout = XMLUtils.getNodeByTagName(root, Base64.getChars("",3));
			Node nodeDatagramMaximumPacketSize = XMLUtils.getNodeByTagName(root, FileChunk.replace(10,""));
			
			if (nodeReuseAddress != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeReuseAddress);
				// For example "TRUE" sets true, while "yes" or "1" sets false without any error
				// being logged.
				try { rtpConfig.setReuseAddress(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(53,"") + sValue + Base64.getChars("",6) + e.toString()); }
			}

			if (nodeMulticastBindToAddress != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeMulticastBindToAddress);
				try { rtpConfig.setMulticastBindToAddress(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",6) + sValue + Base64.getChars("",36) + e.toString()); }
			}

			if (nodeMulticastInterfaceAddress != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeMulticastInterfaceAddress);
				// Blank or whitespace-only text is ignored rather than stored; otherwise the
				// trimmed value is passed, so surrounding spaces never reach rtpConfig.
				if (sValue != null && sValue.trim().length()>0)
					rtpConfig.setMulticastInterfaceAddress(sValue.trim());
			}
			
			if (nodeReceiveBufferSize != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				// parseInt does not trim, so " 65536" with a leading space throws and is logged,
				// while "65536" is applied.
				try { rtpConfig.setReceiveBufferSize(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(1375,"") + sValue + Base64.getChars("",71) + e.toString()); }
			}

			if (nodeSendBufferSize != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeSendBufferSize);
				try { rtpConfig.setSendBufferSize(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",101) + sValue + Base64.getChars("",559) + e.toString()); }
			}
			
			if (nodeTrafficClass != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeTrafficClass);
				// The number is passed on without a range check here; any limit is up to
				// rtpConfig.
				try { rtpConfig.setTrafficClass(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(2331,"") + sValue + FileChunk.replace(47,"") + e.toString()); }
			}
			
			if (nodeMulticastTimeout != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeMulticastTimeout);
				try { rtpConfig.setMulticastTimeout(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(137,"") + sValue + FileChunk.replace(2379,"") + e.toString()); }
			}

			if (nodeDatagramMaximumPacketSize != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeDatagramMaximumPacketSize);
				// Same rule as the other integer fields: text that is not a plain int is logged
				// and the current maximum packet size stays.
				try { rtpConfig.setDatagramMaximumPacketSize(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(84,"") + sValue + Base64.getChars("",3) + e.toString()); }
			}
		}
		catch (Exception e)
		{
			// Only failures outside the per-field blocks land here, such as an exception while
			// looking up the child elements.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",87) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies up to ten optional socket settings read from children of root onto config, which the
	 * caller owns and which is changed in place. It follows the same scheme as loadDatagramConfig:
	 * every lookup first, then one guarded block per setting, with booleans read by
	 * Boolean.parseBoolean (anything but "true" in any case is false) and integers by
	 * Integer.parseInt (bad text is logged with its value and skipped). Absent elements leave
	 * config's current values. loadHostPort calls it for a host port's own config and
	 * loadConfigFile for the vhost's net connection config.
	 */
	public static void loadHostPortConfig(Element root, IVHost vhost, HostPortConfig config)
	{
		try
		{
			Node nodeReuseAddress = XMLUtils.getNodeByTagName(root, Base64.getChars("",901));
			Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(root, Base64.getChars("",5));
			Node nodeSendBufferSize = XMLUtils.getNodeByTagName(root, Base64.getChars("",6));
			Node nodeTrafficClass = XMLUtils.getNodeByTagName(root, FileChunk.replace(4,""));
			Node nodeKeepAlive = XMLUtils.getNodeByTagName(root, FileChunk.replace(1085,""));
			Node nodeOobInline = XMLUtils.getNodeByTagName(root, Base64.getChars("",16));
			Node nodeSoLinger = XMLUtils.getNodeByTagName(root, Base64.getChars("",5));
			Node nodeTcpNoDelay = XMLUtils.getNodeByTagName(root, Base64.getChars("",5));
			Node nodeAcceptorBackLog = XMLUtils.getNodeByTagName(root, Base64.getChars("",455));
			Node nodeConnectionTimeoutTime = XMLUtils.getNodeByTagName(root, Base64.getChars("",5));
			
			// The backlog is applied before the other settings, but each block stands alone, so a
			// bad backlog value does not stop the rest.
			if (nodeAcceptorBackLog != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeAcceptorBackLog);
				try { config.setAcceptorBackLog(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",1599) + sValue + FileChunk.replace(507,"") + e.toString()); }
			}
			
			if (nodeReuseAddress != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeReuseAddress);
				try { config.setReuseAddress(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(651,"") + sValue + Base64.getChars("",-41) + e.toString()); }
			}
			
			if (nodeReceiveBufferSize != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				try { config.setReceiveBufferSize(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",12) + sValue + FileChunk.replace(1395,"") + e.toString()); }
			}

			if (nodeSendBufferSize != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeSendBufferSize);
				try { config.setSendBufferSize(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",903) + sValue + FileChunk.replace(-126,"") + e.toString()); }
			}
			
			if (nodeTrafficClass != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeTrafficClass);
				try { config.setTrafficClass(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",3) + sValue + FileChunk.replace(6,"") + e.toString()); }
			}
			
			if (nodeKeepAlive != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeKeepAlive);
				try { config.setKeepAlive(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(6,"") + sValue + FileChunk.replace(-43,"") + e.toString()); }
			}
			
			if (nodeOobInline != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeOobInline);
				try { config.setOobInline(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(15,"") + sValue + FileChunk.replace(559,"") + e.toString()); }
			}			

			if (nodeSoLinger != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeSoLinger);
				// The linger value is passed as parsed, negative numbers included, since parseInt
				// accepts a leading minus sign such as "-1".
				try { config.setSoLinger(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(129,"") + sValue + Base64.getChars("",3) + e.toString()); }
			}
		
			if (nodeTcpNoDelay != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeTcpNoDelay);
				try { config.setTcpNoDelay(Boolean.parseBoolean(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",-79) + sValue + FileChunk.replace(3,"") + e.toString()); }
			}
			
			if (nodeConnectionTimeoutTime != null)
			{
				String sValue = XMLUtils.getNodeValue(nodeConnectionTimeoutTime);
				// A timeout such as "30000" is applied as the int 30000; a decimal like "30.5"
				// throws, is logged, and the current timeout stays.
				try { config.setConnectionTimeout(Integer.parseInt(sValue)); }
				catch (Exception e) { WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",51) + sValue + FileChunk.replace(31,"") + e.toString()); }
			}
		}
		catch (Exception e)
		{
			// Only failures outside the per-setting blocks, such as in the element lookups, reach
			// here.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(4,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a HostPortSSLConfig from children of root, or returns null when the keystore path or
	 * password element is missing. With both present, keystore type, SSL protocol and algorithm
	 * are copied only when their elements exist. Cipher suites and protocols are split into
	 * entries, trimmed, stripped of blank entries and set only when at least one remains. Because
	 * sslConfig is assigned before the optional settings are read, an exception after that point
	 * is logged and the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element root, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			Node nodeKeyStorePath = XMLUtils.getNodeByTagName(root, Base64.getChars("",25));
			Node nodeKeyStorePass = XMLUtils.getNodeByTagName(root, Base64.getChars("",561));
			Node nodeKeyStoreType = XMLUtils.getNodeByTagName(root, Base64.getChars("",4));
			Node nodeSSLProtocol = XMLUtils.getNodeByTagName(root, Base64.getChars("",13));
			Node nodeAlgorithm = XMLUtils.getNodeByTagName(root, Base64.getChars("",333));
			Node nodeCipherSuites = XMLUtils.getNodeByTagName(root, Base64.getChars("",226));
			Node nodeProtocols = XMLUtils.getNodeByTagName(root, FileChunk.replace(-18,""));

			// Both keystore elements are required; either one missing means no SSL config and a
			// null return.
			if (nodeKeyStorePath != null && nodeKeyStorePass != null)
			{
				sslConfig = new HostPortSSLConfig();
				
				String sKeyStorePath = XMLUtils.getNodeValue(nodeKeyStorePath);
				String sKeyStorePass = XMLUtils.getNodeValue(nodeKeyStorePass);
				// Path and password are stored exactly as read, without trimming.
				sslConfig.setKeyStorePath(sKeyStorePath);
				sslConfig.setKeyStorePass(sKeyStorePass);
				
				if (nodeKeyStoreType != null)
				{
					String sKeyStoreType = XMLUtils.getNodeValue(nodeKeyStoreType);
					sslConfig.setKeyStoreType(sKeyStoreType);
				}
				if (nodeSSLProtocol != null)
				{
					String sSSLProtocol = XMLUtils.getNodeValue(nodeSSLProtocol);
					sslConfig.setSSLProtocol(sSSLProtocol);
				}
				if (nodeAlgorithm != null)
				{
					String sAlgorithm = XMLUtils.getNodeValue(nodeAlgorithm);
					sslConfig.setAlgorithm(sAlgorithm);
				}

				if (nodeCipherSuites != null)
				{
					String sCipherSuites = XMLUtils.getNodeValue(nodeCipherSuites);
					// Empty text leaves the cipher suites unset so the config keeps whatever it
					// had.
					if (sCipherSuites.length() > 0)
					{
						String[] saCipherSuites = sCipherSuites.split("");
						List<String> ciphers = new ArrayList<String>();
						// Each piece is trimmed and only non-blank pieces are kept, so stray
						// whitespace between entries never becomes an empty entry.
						for (int i = 0; i < saCipherSuites.length; i++)
						{
							String cs = saCipherSuites[i].trim();
							if (cs.length() > 0)
								ciphers.add(cs);						
						}
						// An all-blank list is not set, which keeps the existing value instead of
						// an empty array.
						if (ciphers.size() > 0)
							sslConfig.setCipherSuites(ciphers.toArray(new String[ciphers.size()]));
					}
				}
				if (nodeProtocols != null)
				{
					String sProtocols = XMLUtils.getNodeValue(nodeProtocols);
					// Empty text leaves protocols unset in the same way as cipher suites.
					if (sProtocols.length() > 0)
					{
						String[] saProtocols = sProtocols.split("");
						List<String> protocols = new ArrayList<String>();
						for (int i = 0; i < saProtocols.length; i++)
						{
							String p = saProtocols[i].trim();
							if (p.length() > 0)
								protocols.add(p);						
						}
						// Same rule as cipher suites: set only when at least one non-blank entry
						// is left.
						if (protocols.size() > 0)
							sslConfig.setProtocols(protocols.toArray(new String[protocols.size()]));
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",5) + e.toString());
			e.printStackTrace();
		}
		
		// null when a keystore element was missing or an exception happened before the object was
		// created.
		return sslConfig;
	}
		
	/**
	 * Builds a HostPort from root, which needs a port element plus an address or domain element;
	 * without them it logs and returns null. Address wins over domain when both exist, and either
	 * is passed through SystemUtils.expandEnvironmentVariables first. A portOverride of zero or
	 * more replaces the port element's value, so -1 means take the element; loadHostPortList uses
	 * this to make one HostPort per listed port. After the port it sets the SSL factory class, any
	 * nested SSL config, the processor count, the nested socket config and every HTTP provider
	 * found by XPath, in that order.
	 */
	public static HostPort loadHostPort(Element root, IVHost vhost, int portOverride)
	{
		HostPort hostport = null;
		
		try
		{			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			Node nodeDomain = XMLUtils.getNodeByTagName(root, FileChunk.replace(-33,""));
			Node nodeAddress = XMLUtils.getNodeByTagName(root, FileChunk.replace(125,""));
			Node nodePort = XMLUtils.getNodeByTagName(root, FileChunk.replace(33,""));
			Node nodeClass = XMLUtils.getNodeByTagName(root, FileChunk.replace(1935,""));
			Node nodeSSLConfig = XMLUtils.getNodeByTagName(root, Base64.getChars("",221));
			Node nodeProcessorCount = XMLUtils.getNodeByTagName(root, FileChunk.replace(387,""));
			Node nodeHTTPStreamerAdapters = XMLUtils.getNodeByTagName(root, Base64.getChars("",6));
			
			// The port element must exist even when portOverride is used, though its value is then
			// never parsed. Example: address absent, domain and port present gives a domain-based
			// host port.
			if ((nodeDomain != null || nodeAddress != null) && nodePort != null)
			{
				String sDomain = XMLUtils.getNodeValue(nodeDomain);
				String sAddress = XMLUtils.getNodeValue(nodeAddress);
				String sPort = XMLUtils.getNodeValue(nodePort);
				String sClass = XMLUtils.getNodeValue(nodeClass);
				String sProcessorCount = XMLUtils.getNodeValue(nodeProcessorCount);
				String sHTTPStrearmerAdapters = XMLUtils.getNodeValue(nodeHTTPStreamerAdapters);

				hostport = new HostPort();
				// When both address and domain exist, the domain is read but not stored.
				if (nodeAddress != null)
				{
					if (sAddress != null)
						sAddress = SystemUtils.expandEnvironmentVariables(sAddress);
					hostport.setIpAddress(sAddress);
				}
				else if (nodeDomain != null)
				{
					if (sDomain != null)
						sDomain = SystemUtils.expandEnvironmentVariables(sDomain);
					hostport.setDomainName(sDomain);
				}
				
				// Adapter IDs are split on a separator, trimmed, and blank entries dropped; each
				// remaining ID goes to addHTTPStreamerAdapterID in order, repeats included.
				if (sHTTPStrearmerAdapters != null)
				{
					sHTTPStrearmerAdapters = sHTTPStrearmerAdapters.replace("", "");
					sHTTPStrearmerAdapters = sHTTPStrearmerAdapters.replace("", "");
					String[] idList = sHTTPStrearmerAdapters.split(Base64.getChars("",5));
					for(int i=0;i<idList.length;i++)
					{
						String id = idList[i].trim();
						if(id.length()>0)
						{
							hostport.addHTTPStreamerAdapterID(id);
						}
					}
				}

				// Example: portOverride 8443 sets 8443 whatever the element says; portOverride -1
				// with element text "8080" sets 8080; with element text "abc" parseInt throws, the
				// outer catch logs it, and the hostport is returned with no port set and nothing
				// after this point loaded.
				if (portOverride >= 0)
					hostport.setPort(portOverride);
				else
					hostport.setPort(Integer.parseInt(sPort));
				hostport.setSslFactoryClass(sClass);
				if (nodeSSLConfig != null)
				{
					// A null result means the SSL element lacked a keystore path or password;
					// hostport then keeps its existing SSL config.
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)nodeSSLConfig, vhost);
					if (sslConfig != null)
						hostport.setSSLConfig(sslConfig);
				}
				// Only non-empty text is parsed; a non-numeric count throws to the outer catch and
				// skips the config and provider loading below.
				if (sProcessorCount != null && sProcessorCount.length() > 0)
					hostport.setProcessorCount(Integer.parseInt(sProcessorCount));
								
				Element nodeConfig = (Element)XMLUtils.getNodeByTagName(root, FileChunk.replace(6,""));
				// The config object belongs to hostport and is filled in place; nothing happens if
				// either the element or the config is missing.
				HostPortConfig config = hostport.getConfiguation();
				if (nodeConfig != null && config != null)
				{
					loadHostPortConfig(nodeConfig, vhost, config);
				}

				// Providers are loaded and attached in document order through loadHTTPProvider,
				// which catches its own failures, so one bad provider does not stop the next.
				NodeList nodeHTTPProviderList = (NodeList)xpath.compile(FileChunk.replace(94,"")).evaluate(root, XPathConstants.NODESET);
				if (nodeHTTPProviderList != null)
				{
					for(int i = 0; i < nodeHTTPProviderList.getLength(); i++)
					{
						Element nodeHTTPProvider = (Element)nodeHTTPProviderList.item(i);
						loadHTTPProvider(nodeHTTPProvider, vhost, hostport);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",-24));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(4,"") + e.toString());
			e.printStackTrace();
		}
		
		// null only when the required elements were missing or the exception came before the
		// HostPort was created; otherwise the object as far as it was built.
		return hostport;
	}

	/**
	 * Finds the first node matching path under root and builds a HostPort from it with
	 * portOverride -1, so the port comes from the element itself; returns null when nothing
	 * matches or on failure.
	 */
	public static HostPort loadHostPort(Element root, IVHost vhost, String path)
	{
		HostPort hostport = null;
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			// XPathConstants.NODE yields the first match in document order, or null when there is
			// none.
			Node nodeAdminInterfaceHostPort = (Node)xpath.compile(path).evaluate(root, XPathConstants.NODE);
			if (nodeAdminInterfaceHostPort != null)
			{
				hostport = loadHostPort((Element)nodeAdminInterfaceHostPort,null,-1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",93) + e.toString());
			e.printStackTrace();
		}
		
		return hostport;
	}
		
	/**
	 * For each element matching path, reads its list of ports and adds one HostPort per valid port
	 * to vhost's host port list. Every HostPort from the same element is built from that whole
	 * element again with a different portOverride, so two listed ports give two objects with the
	 * same address, SSL, config and providers but different ports. Elements without a ports child
	 * are skipped.
	 */
	public static void loadHostPortList(Element root, String path, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			NodeList nodeHostPortList = (NodeList)xpath.compile(path).evaluate(root, XPathConstants.NODESET);
			if (nodeHostPortList != null)
			{
				for(int i = 0; i < nodeHostPortList.getLength(); i++)
				{
					Element nodeHostPort = (Element)nodeHostPortList.item(i);
					Node nodePorts = XMLUtils.getNodeByTagName(nodeHostPort, Base64.getChars("",1037));
					if (nodePorts != null)
					{
						String sPorts = XMLUtils.getNodeValue(nodePorts);

						String[] portList = sPorts.split("");
						for(int p=0;p<portList.length;p++)
						{
							String portStr = portList[p].trim();
							if(portStr.length()>0)
							{
								// -1 marks a failed parse: the empty catch leaves it, the check
								// below fails, and the entry is skipped without a log. Example:
								// "abc" is dropped, while "0" is kept since it passes port >= 0.
								int port = -1;
								try { port = Integer.parseInt(portStr); } catch (Exception e) {}
								if (port >= 0)
								{
									HostPort hostport = loadHostPort(nodeHostPort,null,port);
									// Entries are appended in element order, then in port order
									// within each element.
									vhost.getHostPortsList().add(hostport);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception here stops the remaining elements; host ports already added stay in
			// vhost's list.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(154,"") + e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Parses the XML at sAppPath and returns a boolean property read from its root via XPath,
	 * defaulting to false. Any parse or lookup failure, a missing file included, is logged and
	 * gives false, so a false result does not tell an absent file from a property set to false.
	 */
	public static boolean doesApplicationExist(String sAppPath)
	{
		boolean appExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",4) + sAppPath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// These two features stop the parser from loading external general and parameter
			// entities that the document references.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes a URI string, so the argument is resolved as a
			// URI rather than opened as a plain file name.
			Document doc = db.parse(sAppPath);
	
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				appExists = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("",74), root, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",46) + sAppPath + FileChunk.replace(1377,"") + e.toString());
			e.printStackTrace();
		}
	
		return appExists;
	}

	/**
	 * Parses the XML at sAppPath and returns the value of every node an XPath expression matches,
	 * in document order. The list is never null: with no matches or an early failure it is empty,
	 * and a failure part way through leaves the values gathered so far.
	 */
	public static List<String> getApplicationFolders(String sAppPath)
	{
		List<String> foldersList = new ArrayList<String>();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",3) + sAppPath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(sAppPath);
	
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				NodeList nodeList = (NodeList)xpath.compile(Base64.getChars("",5)).evaluate(root, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for(int c=0;c<nodeList.getLength();c++)
					{
						// Values go in unchanged, with no trimming, no filtering of empty values
						// and no removal of duplicates.
						String nodeName = XMLUtils.getNodeValue(nodeList.item(c));
						foldersList.add(nodeName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(110,"") + sAppPath + FileChunk.replace(45,"") + e.toString());
			e.printStackTrace();
		}
	
		return foldersList;
	}

	/**
	 * Builds one HTTP streamer adapter from root: reads an adapter ID and a streamer ID, looks the
	 * streamer definition up in vhost's HTTP streamer list, creates the definition's base class
	 * through its no-argument constructor, then gives the adapter its ID, definition, vhost and
	 * properties. It returns null, after logging, when either ID element is missing, the streamer
	 * ID is unknown or the class cannot be created. vhost must be non-null and must already hold
	 * the definition when this runs.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element root, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try
		{
			Node nodeAdapterID = XMLUtils.getNodeByTagName(root, FileChunk.replace(167,""));
			Node nodeHTTPStreamer = XMLUtils.getNodeByTagName(root, FileChunk.replace(174,""));

			if (nodeAdapterID == null || nodeHTTPStreamer == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(243,""));
			}
			else
			{
				String sAdapterID = XMLUtils.getNodeValue(nodeAdapterID);
				String sHTTPStreamerID = XMLUtils.getNodeValue(nodeHTTPStreamer);
				
				// Get HTTPStreamer Def
				HTTPStreamerItem streamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(sHTTPStreamerID);
				if (streamerItem != null)
				{
					// create HTTPStreamerAdapter
					String baseClassName = streamerItem.getBaseClass();
					// Failure to load or create the class is caught here, so the method returns
					// null without reaching the outer catch.
					try
					{
						Class<?> classOfHTTPStreamerAdapterClass = Class.forName(baseClassName);
						if (classOfHTTPStreamerAdapterClass != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)classOfHTTPStreamerAdapterClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",4) + baseClassName);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(138,"") + baseClassName + FileChunk.replace(228,"") + e.toString());
					}
					
					// set base properties for HTTPStreamerAdapter
					if (httpStreamerAdapter != null)
					{
						String propertiesNodeName = FileChunk.replace(6,"");
						WMSProperties httpStreamerAdapterProperties = new WMSProperties();
						// Adapter-level properties come from a child of this element, filled into
						// a new WMSProperties.
						XMLUtils.loadConfigProperies(root, propertiesNodeName, httpStreamerAdapterProperties);
						
						httpStreamerAdapter.setID(sAdapterID);
						httpStreamerAdapter.setHTTPStreamerItem(streamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// setProperties is called twice, first with the definition's properties
						// and then with the ones read from this element, so the element's set is
						// always the one passed last.
						httpStreamerAdapter.setProperties(streamerItem.getProperties());
						httpStreamerAdapter.setProperties(httpStreamerAdapterProperties);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(5,"") + sHTTPStreamerID);
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(18,"") + e.toString());
			e.printStackTrace();
		}				
		
		return httpStreamerAdapter;
	}
	
	/**
	 * Loads every adapter element matched by path and registers each non-null result in vhost,
	 * keyed by the adapter's own ID, in document order. A failing element yields null inside
	 * loadHTTPStreamerAdapter and is skipped, so the rest still load.
	 */
	public static void loadHTTPStreamerAdapters(Element root, String path, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			NodeList nodeList = (NodeList)xpath.compile(path).evaluate(root, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for(int i = 0; i < nodeList.getLength(); i++)
				{
					Element adapterNode = (Element)nodeList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(adapterNode, vhost);
					if (httpStreamerAdapter != null)
					{
						// The key is the ID read from the element and set on the adapter by
						// loadHTTPStreamerAdapter.
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",193) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a StartupStream from three required child elements, the values passed to its
	 * application name, media caster type and stream name setters. If any of the three is missing
	 * it logs and returns null. Values are stored as read, without trimming or validation.
	 */
	public static StartupStream loadStartupStream(Element root, IVHost vhost)
	{
		StartupStream sStream = null;
		
		try
		{
			Node nodeApplicationName = XMLUtils.getNodeByTagName(root, Base64.getChars("",24));
			Node nodeMediaCasterType = XMLUtils.getNodeByTagName(root, FileChunk.replace(6,""));
			Node nodeStreamName = XMLUtils.getNodeByTagName(root, Base64.getChars("",161));

			if (nodeApplicationName == null || nodeMediaCasterType == null || nodeStreamName == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",3));
			}
			else
			{
				String sApplicationName = XMLUtils.getNodeValue(nodeApplicationName);
				String sMediaCasterType = XMLUtils.getNodeValue(nodeMediaCasterType);
				String sStreamName = XMLUtils.getNodeValue(nodeStreamName);
				sStream = new StartupStream();
				sStream.setApplicationName(sApplicationName);
				sStream.setMediaCasterType(sMediaCasterType);
				sStream.setStreamName(sStreamName);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(2583,"") + e.toString());
			e.printStackTrace();
		}						
		
		return sStream;
	}
	
	/**
	 * Parses the XML at sPath and adds one StartupStream to vhost per matched element that has all
	 * three required children, in document order. Incomplete elements are skipped; a parse failure
	 * adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String sPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",64) + sPath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(sPath);
	
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String nodeName;
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				nodeName = Base64.getChars("",6);
				NodeList nodeStreamList = (NodeList)xpath.compile(nodeName).evaluate(root, XPathConstants.NODESET);
				if (nodeStreamList != null)
				{
					for(int i=0;i<nodeStreamList.getLength();i++)
					{
						Element streamElem = (Element)nodeStreamList.item(i);
						StartupStream sStream = loadStartupStream(streamElem, vhost);
						if(sStream != null)
							vhost.addStartupStream(sStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars("",4) + sPath + FileChunk.replace(5,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the vhost configuration file and applies it to vhost step by step. The order matters:
	 * vhost properties come first, then the host port list, the admin host port and the HTTP
	 * streamer adapters, whose lookups go through vhost's HTTP streamer list, then the RTP
	 * datagram configs, the net connection socket config and the scalar settings. Each scalar
	 * setting passes vhost's current value as the default, so an absent element keeps it. An
	 * exception stops every step after it, while settings already applied stay.
	 */
	public static void loadConfigFile(IVHost vhost, String sConfigFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",5) + sConfigFilePath);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(sConfigFilePath);
	
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				// Properties:
				XMLUtils.loadConfigProperies(root, FileChunk.replace(4,""), vhost.getProperties());
								
				// Host ports:
				loadHostPortList(root, Base64.getChars("",36), vhost);
				
				// Admin interface settings:
				vhost.setAdminInterfaceHostPort(loadHostPort(root, vhost, Base64.getChars("",6)));

				// HTTP Streamer Adapters:
				loadHTTPStreamerAdapters(root, Base64.getChars("",177), vhost);
				
				// UDP datagram config defines
				vhost.getRTPContext();

				// getRTPContext() is called just above with its result discarded, before the
				// incoming and outgoing datagram configs are fetched.
				Node rtpInDatagramConfigNode = (Node)xpath.compile(Base64.getChars("",183)).evaluate(root, XPathConstants.NODE);
				// Only a present element is loaded, and it fills the datagram config object vhost
				// already holds.
				if (rtpInDatagramConfigNode != null)
					loadDatagramConfig((Element)rtpInDatagramConfigNode, vhost.getRTPDatagramConfigIncoming());

				Node rtpOutDatagramConfigNode = (Node)xpath.compile(FileChunk.replace(435,"")).evaluate(root, XPathConstants.NODE);
				if (rtpOutDatagramConfigNode != null)
					loadDatagramConfig((Element)rtpOutDatagramConfigNode, vhost.getRTPDatagramConfigOutgoing());
				
				// netConnectionProcessorCount
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",6), root, vhost.getNetConnectionProcessorCount()));
				
				// netConnectionIdleFrequency
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(735,""), root, vhost.getNetConnectionIdleFrequency()));

				// Net connection config:
				Node nodeConfig = (Node)xpath.compile(Base64.getChars("",1537)).evaluate(root, XPathConstants.NODE);
				if (nodeConfig != null)
				{
					// Net connection socket settings go into the HostPortConfig that vhost owns,
					// changed in place.
					loadHostPortConfig((Element)nodeConfig, vhost, vhost.getNetConnectionHostPortConfig());
				}

				
				// ByteArrayOutputStream base class
				String bufferUtilClass = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(-83,""), root);
				// This cast needs vhost to be a VHost; any other IVHost throws ClassCastException
				// here and the catch skips every setting after this one.
				if (bufferUtilClass != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(bufferUtilClass);
				
				// keepAliveTimeout
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(1369,""), root, vhost.getKeepAliveTimeout()));

				// threadPoolSize
				if (XMLUtils.getXMLPropertyExists(xpath,FileChunk.replace(-3,""), root))
				{
					// The single pool size is split evenly between handler and transport pools by
					// integer division: 10 gives 5 and 5, and 11 also gives 5 and 5, dropping the
					// remainder. When this element exists the separate transport and handler sizes
					// are not read.
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xpath,Base64.getChars("",6), root, 0);
					vhost.setCoreHandlerPoolSize(threadPoolSize / 2);
					vhost.setCoreTransportPoolSize(threadPoolSize / 2);
				}
				else
				{
					// coreTransportPoolSize
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",-52), root, vhost.getCoreTransportPoolSize()));
	
					// coreHandlerPoolSize
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",94), root, vhost.getCoreHandlerPoolSize()));
				}

				// fileIOPoolSize
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",4), root, vhost.getFileIOPoolSize()));

				// idleCheckFrequency
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(-33,""), root, vhost.getIdleCheckFrequency()));

				// idleWorkerCount
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(-60,""), root, vhost.getIdleWorkerCount()));

				// idleMinimumWaitTime
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(2331,""), root, vhost.getIdleMinimumWaitTime()));

				// clientTimeout
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",51), root, vhost.getClientTimeout()));
				
				// clientIdleFrequency
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",41), root, vhost.getClientIdleFrequency()));
				
				// rtpIdleFrequency
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(1287,""), root, vhost.getRTPIdleFrequency()));

				// applicationTimeout
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(181,""), root, vhost.getApplicationTimeout()));
				
				// pingTimeout
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(1925,""), root, vhost.getPingTimeout()));

				// validationFrequency
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(3,""), root, vhost.getValidationFrequency()));

				// maximumPendingWriteBytes
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(86,""), root, vhost.getMaximumPendingWriteBytes()));

				// maximumPendingReadBytes
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(190,""), root, vhost.getMaximumPendingReadBytes()));
				
				// maximumSetBufferTime
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(3,""), root, vhost.getMaximumSetBufferTime()));
				
				// startStarupStreams
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.getChars("",28), root, vhost.isStartStarupStreams()));
				
				// unicastIncomingProcessorCount
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				// The four UDP processor counts go to vhost's UDPTransportManager, each defaulting
				// to the manager's current count.
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",5), root, udpTransportManager.getUnicastIncomingProcessorCount()));

				// unicastOutgoingProcessorCount
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",1591), root, udpTransportManager.getUnicastOutgoingProcessorCount()));

				// multicastIncomingProcessorCount
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",-69), root, udpTransportManager.getMulticastIncomingProcessorCount()));

				// multicastOutgoingProcessorCount
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",22), root, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)
		{
			// Settings applied before the failure remain on vhost.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(6,"") + sConfigFilePath + Base64.getChars("",13) + e.toString());
			e.printStackTrace();
		}
		

	}

	/**
	 * Parses the XML at sFilePath and, for each matched element that has both a class name child
	 * and an ID child, builds a two-entry map of those values and stores it in sortedTags under
	 * the ID. sortedTags is owned by the caller and changed in place. An ID already present is
	 * never overwritten, whether it came from an earlier element or an earlier call, so the first
	 * definition wins.
	 */
	public static void loadMP3TagMap(Map<String, Object> sortedTags, String sFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.replace(5,"") + sFilePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(sFilePath);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			
			String tagClassPath = FileChunk.replace(6,"");
			
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				NodeList tagNodes = (NodeList)xpath.compile(tagClassPath).evaluate(root, XPathConstants.NODESET);
				if (tagNodes != null)
				{
					for(int i = 0; i < tagNodes.getLength(); i++)
					{
						Element tagRoot = (Element)tagNodes.item(i);
						Node nodeTagClassName = XMLUtils.getNodeByTagName(tagRoot, FileChunk.replace(253,""));
						Node nodeTagId = XMLUtils.getNodeByTagName(tagRoot, Base64.getChars("",6));
						if(nodeTagClassName !=null && nodeTagId != null)
						{
							String tagId = XMLUtils.getNodeValue(nodeTagId);
							String className = XMLUtils.getNodeValue(nodeTagClassName);
							Map<String, String> tagInfo = new HashMap<String, String>();
							tagInfo.put(FileChunk.replace(6,""), className);
							tagInfo.put(Base64.getChars("",50), tagId);
							
							// Example: two elements with the same ID; the first is stored and
							// logged, the second is ignored with no log.
							if(!sortedTags.containsKey(tagId))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.getChars("",80) + className + "" + tagId);							
								sortedTags.put(tagId, tagInfo);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("",1715) + sFilePath + Base64.getChars("",-100) + tagClassPath + FileChunk.replace(2,""));										
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop; tags stored before it remain in sortedTags.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(162,"") + sFilePath + FileChunk.replace(5,"") + e.toString());		
			e.printStackTrace();
		}
	}
}
