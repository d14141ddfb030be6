/*
 * Static helpers that fill an IApplicationInstance from an XML configuration file and run a
 * console routine that asks for a serial number and stores it in a file under the server home.
 * loadConfigFile parses the document, copies several property blocks into the instance, calls
 * loadModules and loadAccessSettings, then reads many single settings in turn. Most single
 * settings pass the instance's current value as the last argument, so those lookups are fed either
 * from the document or from what the instance already holds. Every loader catches and logs its own
 * exceptions, so a failure part way leaves the settings applied before it in place. gs exits the
 * whole process on its failure paths.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{

	/**
	 * Reports whether a lookup in the shared MediaStreamBase.sinfo map yields a non-null value;
	 * nothing here writes to that map.
	 */
	public static boolean isGood() {
		return MediaStreamBase.sinfo.get("")!=null;
	}
	
	
	/**
	 * Runs before any key is stored: checks the server home, builds the key file path, refuses to
	 * prompt in one property-selected mode, then loops on standard input until Server.decodeSS
	 * accepts a line, and finally writes that line to the key file. Each failure path ends in
	 * System.exit with status 0.
	 */
	public static void gs(String serverSerialNumberStr)
	{
		String serverSerialNumberStr2 = "";
		
		// Both a null home path and a path that does not exist on disk stop the process, so
		// everything after this block may assume an existing directory.
		String licensePath = Bootstrap.getServerHome(2);
		if (licensePath == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("",22-12)  + RTMPRequestAdapter.fN(ModuleConnect.getN(0))+ FileChunk.replace(55*49, ""));
			System.exit(0);
		}
		else
		{
			boolean licenseExists = new File(licensePath).exists();
			if (!licenseExists)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("",7-43)  + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.replace(38-9, ""));
				System.exit(0);
			}
		}
		
		// The key file lives one directory below the server home, with both the directory and the
		// file name taken from lookups rather than literals.
		String licenseKey = licensePath + java.io.File.separatorChar + FileChunk.replace(3*29, "") + java.io.File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File keyFile = new File(licenseKey);
	
		try
		{
			
			// When the system property matches the looked-up value the routine cannot prompt, so
			// it prints and logs a message and exits instead of blocking on standard input.
			boolean useSystemIn = false;
			String headlessProp = System.getProperty(Base64.getChars("",63*51));
			if(headlessProp != null && headlessProp.equals(FileChunk.replace(47-45, "")))
				useSystemIn = true;

			if(useSystemIn)
			{
				System.out.println(FileChunk.replace(54-(-34), ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(861/247, ""));
				System.exit(0);
			}
			
			
			// An existing key file that cannot be written is rejected before prompting, so a valid
			// serial is never typed in only to be lost at the write step.
			if(keyFile.exists() && !keyFile.canWrite())
			{
				System.out.println(Base64.getChars("",42-50));
				System.out.println(FileChunk.replace(25*39, "") + keyFile.getPath());
				System.out.println(Base64.getChars("",114+60));
				WMSLoggerFactory.getLogger(null).error(FileChunk.replace(804/132, ""));
				System.exit(0);
			}
			
			// Each pass wraps System.in in a fresh reader, echoes the last value offered when it
			// is non-empty, prints the prompt and reads one line.
			while (true)
			{
				InputStreamReader in = new InputStreamReader(System.in);
			    BufferedReader br = new BufferedReader(in);
				
				if (serverSerialNumberStr.length() > 0)
					System.out.println(Base64.getChars("",30-41) + serverSerialNumberStr);
				
				System.out.println(FileChunk.replace(-49-(-4), ""));
				System.out.println(Base64.getChars("",1036/167));
				serverSerialNumberStr2 = br.readLine();

				// A line shorter than 35 characters is rejected without calling Server.decodeSS;
				// only a line that is long enough and accepted by it ends the loop.
				if (serverSerialNumberStr2.length() >= 35)
				{
					if (Server.decodeSS(serverSerialNumberStr2))
						break;
				}

				// A rejected line becomes the value echoed at the top of the next pass.
				serverSerialNumberStr = serverSerialNumberStr2;
			}
		}
		catch (Exception e)
		{
			// When standard input ends, readLine returns null and the length() call throws; that
			// exception lands here, and the null then makes the length() check below throw as
			// well, which leads into the write block's exit path.
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("",53+2) + e.toString());
		}
		
		try
		{
			// An empty accepted value is not written, so an existing key file is left as it is.
			if(serverSerialNumberStr2.length() > 0)
			{
				// PrintWriter on a File replaces any earlier contents, so the file holds only the
				// one line just accepted.
				PrintWriter keyOut = new PrintWriter(keyFile);
				keyOut.println(serverSerialNumberStr2);
				keyOut.close();
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars("",31*29));

			System.out.println(FileChunk.replace(918/198, "") + keyFile.getPath());

			System.out.println(FileChunk.replace(92+14, ""));
			try
			{
				// Pauses 10 seconds (10000 ms) after printing the messages and before logging and
				// exiting; an interrupt during the pause is ignored.
				Thread.sleep(10000);
			}
			catch(Exception e3)
			{
			}
			
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(1476/254, ""));
			System.exit(0);
		}
	}

	/**
	 * Evaluates an XPath expression as a node set under the root element and registers one module
	 * per selected element in the instance's ModuleList. Each registered entry is stored under a
	 * name that is not yet in the list. A failure, including a selected node that is not an
	 * Element, stops the loop, and the modules already added stay registered.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootElement)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String modulesPathStr = Base64.getChars("", 208/65);
			XPathExpression expr = xpath.compile(modulesPathStr);
			// NODESET evaluation yields a NodeList; a null result is logged with the path in the
			// else branch, and no modules are added.
			Object results = expr.evaluate(rootElement, XPathConstants.NODESET);
			NodeList nodes = (NodeList) results;
			if(nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					// The name, class, description and component child elements are looked up by
					// tag; only name and class are required.
					Element moduleEl = (Element) nodes.item(i);
					Node name = XMLUtils.getNodeByTagName(moduleEl, Base64.getChars("", 133));
					Node classStr = XMLUtils.getNodeByTagName(moduleEl,FileChunk.replace(9*61, ""));
					Node description = XMLUtils.getNodeByTagName(moduleEl, Base64.getChars("", 95));
					Node component = XMLUtils.getNodeByTagName(moduleEl, FileChunk.replace(91+43, ""));
					
					ModuleList moduleList = appInstance.getModuleList();
					
					// An entry without a name or class element is skipped silently, and the
					// remaining entries are still processed.
					if (name == null || classStr == null)
						continue;
	
					String moduleName = XMLUtils.getNodeValue(name);
					String moduleClassName1 = XMLUtils.getNodeValue(classStr);
					String moduleDescription = null;
					if (description != null)
						moduleDescription = XMLUtils.getNodeValue(description);
					
					String moduleComponent = null;
					if(component != null)
						moduleComponent = XMLUtils.getNodeValue(component);
					// pick the first free name by appending a counter
					if(moduleList.exists(moduleName))
					{
						int index=1;
						while(true)
						{
							String tmpModuleName = moduleName + "" + index + "";
							if(!moduleList.exists(tmpModuleName))
							{
								moduleName = tmpModuleName;
								break;
							}

							index++;
						}
					}

					// The unique name is settled before this point so that the module added to the
					// application and the ModuleItem stored in the list share one key.
					Object moduleObj = null;
					if(moduleComponent == null)
					{
						moduleObj = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClassName1);
					}
					else
					{
						// Component modules go through a separate call whose result is not kept,
						// so their ModuleItem gets a null instance; only plain modules keep the
						// object returned by addModuleToApp.
						ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClassName1);
					}
					
					ModuleItem moduleItem = new ModuleItem(moduleName, moduleClassName1);
					if (moduleDescription != null)
						moduleItem.setDescription(moduleDescription);
					if(moduleComponent != null)
						moduleItem.setComponent(moduleComponent);
					// The item is stored under the possibly suffixed name, so a later entry with
					// the same configured name is given a new suffix rather than replacing this
					// one.
					moduleItem.setInstance(moduleObj);
					moduleList.put(moduleName, moduleItem);
				}
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.replace(1+114, "") + modulesPathStr + FileChunk.replace(-4-9, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.replace(41*37, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Finds one node by the given XPath relative to the supplied element and copies up to six
	 * access values onto the instance. When the XPath selects nothing, the method returns quietly
	 * and leaves every access setting as it was.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element aceessEl, String accessPathStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression expr = xpath.compile(accessPathStr);
			Object result = expr.evaluate(aceessEl, XPathConstants.NODE);
			Node accessNode = (Node)result;
			if(accessNode == null)
				return;
			Element access = (Element)accessNode;
			String tmpStr;
			
			// Each value is applied only when its child element is present, so a partial block
			// changes only the settings it names.
			tmpStr = XMLUtils.getNodeValueByTagName(access, Base64.getChars("",39*43));
			if(tmpStr!=null)
				appInstance.setSharedObjectReadAccess(tmpStr);
			
			tmpStr = XMLUtils.getNodeValueByTagName(access, Base64.getChars("",60+1));
			if(tmpStr!=null)
				appInstance.setSharedObjectWriteAccess(tmpStr);

			tmpStr = XMLUtils.getNodeValueByTagName(access, FileChunk.replace(45*31, ""));
			if(tmpStr!=null)
				appInstance.setStreamReadAccess(tmpStr);
			
			tmpStr = XMLUtils.getNodeValueByTagName(access, FileChunk.replace(11*43, ""));
			if(tmpStr!=null)
				appInstance.setStreamWriteAccess(tmpStr);
			
			tmpStr = XMLUtils.getNodeValueByTagName(access, Base64.getChars("",465/132));
			if(tmpStr!=null)
				appInstance.setStreamAudioSampleAccess(tmpStr);
			
			tmpStr = XMLUtils.getNodeValueByTagName(access, FileChunk.replace(23*11, ""));
			if(tmpStr!=null)
				appInstance.setStreamVideoSampleAccess(tmpStr);

			// The debug lines read back all six values from the instance, so they show the
			// effective settings, including those left unchanged by this block.
			if(WMSLoggerFactory.getLogger(null).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",3-43)+ appInstance.getSharedObjectReadAccess());
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.replace(56-21, "")+appInstance.getSharedObjectWriteAccess());
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.replace(13+86, "")+appInstance.getStreamReadAccess());
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",43*25)+appInstance.getStreamWriteAccess());
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",63+30)+ appInstance.getStreamAudioSampleAccess());
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.replace(51+64, "")+appInstance.getStreamVideoSampleAccess());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("",33-29)+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file, then fills the instance in a fixed order: property blocks, modules, access
	 * settings, single settings, RTP options, domain list, transcoder settings and DVR settings.
	 * Any exception is logged with the file name and stack trace, and whatever was set before it
	 * remains.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",15+26) + configFileName);
		try
		{
			Document dom;
            // Make an  instance of the DocumentBuilderFactory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed config
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // use the instance to create a document builder
            DocumentBuilder db = dbf.newDocumentBuilder();
            // parse using the builder to get the DOM mapping of the
            // XML file
            dom = db.parse(configFileName);

        	XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// A null document ends loading before anything is applied to the instance.
			if(dom == null)
				return;
			
   			Element configEl = dom.getDocumentElement();

   			// Eight property containers are loaded from separate sections of the root element,
   			// each into the matching collection owned by the instance.
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",51*29), appInstance.getProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",59-28), appInstance.getStreamProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",129/32), appInstance.getMediaCasterProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",43*11), appInstance.getMediaReaderProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",-27-(-57)), appInstance.getMediaWriterProperties());
   			XMLUtils.loadConfigProperies(configEl, FileChunk.replace(-48-51, ""), appInstance.getRTPProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",845/212), appInstance.getLiveStreamPacketizerProperties());
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",35*11), appInstance.getHTTPStreamerProperties());

			// Modules are loaded before access settings and the single values, each reading from
			// the same root element.
			loadModules(appInstance, configEl);
			loadAccessSettings(appInstance, configEl, FileChunk.replace(1343/214, ""));

			String tmpStr;

   			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",109+103), configEl, appInstance.getClientIdleFrequency()));
   			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",1056/161), configEl, appInstance.getStreamType()));
   			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",1378/216), configEl, appInstance.getHTTPStreamerList()));
   			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(718/214, ""), configEl, appInstance.getLiveStreamPacketizerList()));
   			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(5*3, ""), configEl, appInstance.getLiveStreamTranscoderList()));

  			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",26+74), configEl, appInstance.getMaxStorageDirDepth()));
   			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",961), configEl, appInstance.getStreamStorageDir()));
   			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(17*13, ""), configEl, appInstance.getStreamKeyDir()));
   			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(58-(-22),""), configEl, appInstance.getRsoStorageDir()));
   			
   			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath,Base64.getChars("",63-13), configEl, appInstance.isAcceptConnection()));
   			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",461/105), configEl, appInstance.getApplicationTimeout()));
   			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(776/123, ""), configEl, appInstance.getPingTimeout()));
   			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(14-32, ""), configEl, appInstance.getValidationFrequency()));

   			
   			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(45*13,""), configEl, appInstance.getMaximumPendingWriteBytes()));
   			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",29*11), configEl, appInstance.getMaximumPendingReadBytes()));
   			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",-22-(-60)), configEl, appInstance.getMaximumSetBufferTime()));

   			
   			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(8+94, ""), configEl, appInstance.getRepeaterOriginUrl()));
   			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",35-4), configEl, appInstance.getRepeaterQueryString()));

   			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",25*37), configEl, appInstance.getRTPMaxRTCPWaitTime()));
   			
   			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars("",41+85), configEl, appInstance.getRTPIdleFrequency()));
   			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(20+109, ""), configEl, appInstance.getRTSPSessionTimeout()));
   			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(62-31, ""), configEl, appInstance.getRTSPMaximumPendingWriteBytes()));
   			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(39*53, ""), configEl, appInstance.getRTSPBindIpAddress()));
   			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(995/230, ""), configEl, appInstance.getRTSPConnectionIpAddress()));
   			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",53*47), configEl, appInstance.getRTSPConnectionAddressType()));
   			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(1158/215, ""), configEl, appInstance.getRTSPOriginIpAddress()));
   			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",434/94), configEl, appInstance.getRTSPOriginAddressType()));

   			// The transport value is lowercased and matched by prefix, so any text that begins
   			// with a candidate selects it. The first match wins, mapping to modes 2, 1 or 3, and
   			// an unmatched value only logs a warning and keeps the current mode.
   			tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",13*5), configEl, null);
   			if(tmpStr!=null)
   			{
   				tmpStr = tmpStr.toLowerCase();
   				if(tmpStr.startsWith(FileChunk.replace(579/103, "")))
	   				appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
   				else if(tmpStr.startsWith(FileChunk.replace(29*9, "")) || tmpStr.startsWith(Base64.getChars("",42+97)))
	   				appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
   				else if(tmpStr.startsWith(FileChunk.replace(18+34, "")) || tmpStr.startsWith(FileChunk.replace(9+84, "")))
	   				appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
   				else
   					WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.getChars("",419/92) + configFileName + Base64.getChars("",439/105) + tmpStr);
   			}

   			// One shared value sets both the publish and the play authentication method; the
   			// separate lookups further down run afterwards and override either one when present.
   			tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(1249/196, ""), configEl);
   			if(tmpStr!=null)
   			{
   				appInstance.setRTPPublishAuthenticationMethod(tmpStr);
   				appInstance.setRTPPlayAuthenticationMethod(tmpStr);
   			}
			
   			String packetPortListStr = Base64.getChars("",61*43);
   			// When the port-list node is absent, every incoming datagram port is allowed; when it
   			// is present, only the listed ports and ranges are added.
   			Object packetResults = xpath.compile(packetPortListStr).evaluate(configEl, XPathConstants.NODE);
  			
   			if(packetResults == null)
   				appInstance.addRTPIncomingDatagramPortAll();
   			else
   			{
   				// The list text is split into entries, and each entry is trimmed; blank entries
   				// are skipped.
   				tmpStr = XMLUtils.getXMLPropertyStr(xpath, packetPortListStr, configEl, null);
   				if(tmpStr!=null)
   				{
   					tmpStr = tmpStr.replace("", "");
   					
   					String[] packetPortArray = tmpStr.split(FileChunk.replace(27-54, ""));
   					for(int i=0;i<packetPortArray.length;i++)
   					{
   						String packetPortListTmpStr = packetPortArray[i].trim();
   						if(packetPortListTmpStr.length()>0)
   						{
   							if(packetPortListTmpStr.equals(""))
   							{
   								appInstance.addRTPIncomingDatagramPortAll();
   							}
   							else
   							{
   								int dashPos = (-1);
   								dashPos = packetPortListTmpStr.indexOf("");
   								if(dashPos>=0)
   								{
   									// Both bounds start at -1, and a bound that fails to parse
   									// stays at -1, so a malformed range is dropped without any log
   									// entry.
   									int portStart=(-1), portEnd=(-1);

   									String portStartStr = packetPortListTmpStr.substring(0, dashPos).trim();
   									String portEndtStr = packetPortListTmpStr.substring(dashPos+1).trim();

   									try
   									{
   										portStart = Integer.parseInt(portStartStr);
   									}
   									catch(Exception e2){}
   									
   									try
   									{
   										portEnd = Integer.parseInt(portEndtStr);
   									}
   									catch(Exception e2){}
   									
   									// The range is added only when both bounds parse to values of
   									// zero or more; their order is passed through unchecked.
   									if(portStart>=0 && portEnd>=0)
   										appInstance.addRTPIncomingDatagramPortRange(portStart,portEnd);
   								}
   								else
   								{
   									// A single port becomes a range whose start and end are the
   									// same port, and a value that fails to parse or is negative is
   									// dropped.
   									int port=-1;
   									try
   									{
   										port = Integer.parseInt(packetPortListTmpStr);
   									}
   									catch(Exception e2){}

   									if(port>=0)
   										appInstance.addRTPIncomingDatagramPortRange(port,port);
   								}
   							}
   						}
   					}
   				}
   			}

   			// These two lookups come after the shared value, so a specific publish or play method
   			// replaces what the shared one set.
   			tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",62-10), configEl);
   			if(tmpStr!=null)
   				appInstance.setRTPPublishAuthenticationMethod(tmpStr);

   			tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",4+91), configEl);
   			if(tmpStr!=null)
   				appInstance.setRTPPlayAuthenticationMethod(tmpStr);

   			// The sync name is turned into an id by RTPStream.avSyncNameToId before it is stored.
   			tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",629/173), configEl);
   			if(tmpStr!=null)
   				appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(tmpStr));
   			
			// The domain list is parsed only when its text is not blank after trimming.
			tmpStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",31*9), configEl, null);
			if(tmpStr!=null)
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("",115-29)+ tmpStr);
				if(tmpStr.trim().length()>0)
				{
					boolean allowAllowDomains = true;
					
					// An unset system property leaves domain parsing on. A set value is trimmed
					// and lowercased and must equal one of two looked-up values; anything else
					// turns parsing off and logs a warning with the file name and the ignored
					// list.
					String allowAllowDomainsProp = System.getProperty(Base64.getChars("",13+104));
					if(allowAllowDomainsProp!=null)
					{
						allowAllowDomainsProp = allowAllowDomainsProp.trim().toLowerCase();
						if(!allowAllowDomainsProp.equals(FileChunk.replace(9*9, "")) && !allowAllowDomainsProp.equals(Base64.getChars("",358/111)))
							allowAllowDomains = false;
					}
					
					if(allowAllowDomains)
						appInstance.parseAllowDomains(tmpStr);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.replace(51-(-64), "") + configFileName + FileChunk.replace(43*59, "") + tmpStr);
				}
			}
			
   			// The template name, profile directory and template directory go onto the transcoder
   			// context held by the instance, with the context's current values passed as the last
   			// argument.
   			LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
   			transcoderContext.setTemplateName(
   					XMLUtils.getXMLPropertyStr(xpath,
   							FileChunk.replace(-34+121, ""), configEl,
   							transcoderContext.getTemplateName()));
   			transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(-55-(-20), ""), configEl, transcoderContext.getProfileDir()));
   			transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(627/115, ""), configEl, transcoderContext.getTemplateDir()));

   			XMLUtils.loadConfigProperies(configEl, FileChunk.replace(783/142, ""), appInstance.getTranscoderProperties());
   			// The presence of this element only logs an error naming the file; loading goes on to
   			// the DVR settings.
   			if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.replace(60+113, ""), configEl))
   			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("",-39-38) + configFileName + Base64.getChars("",91-40) + configFileName + "");
   			}

   			DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
   			
   			// The recorder list is set on the instance itself, while the store name, storage
   			// directory, archive strategy, window duration and origin URL go onto its DVR context.
   			appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",94+122), configEl, appInstance.getDvrRecorderList()));
   			dvrContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(43*35, ""), configEl, dvrContext.getStoreName()));
   			dvrContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(478/102, ""), configEl, dvrContext.getStorageDir()));
   			dvrContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.getChars("",481/110), configEl, dvrContext.getArchiveStrategy()));
   			dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(5*59, ""), configEl, dvrContext.getWindowDuration()));
   			dvrContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.replace(63*43, ""), configEl, dvrContext.getRepeaterChunkOriginUrl()));
  			
   			XMLUtils.loadConfigProperies(configEl, Base64.getChars("",91+57), appInstance.getDvrProperties());
		}
		catch (Exception e)
		{
			// Parse errors, XPath errors and exceptions from setters all end loading here, so
			// later sections are not applied.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.getChars("",35*51) + configFileName + Base64.getChars("",53*17) + e.toString());
			e.printStackTrace();
		}
	}

}
