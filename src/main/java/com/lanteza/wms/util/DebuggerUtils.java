/*
 * Reads an XML file and copies the property entries selected by one XPath expression, evaluated
 * from the root element, into the debug server's own property set. Parsing has external entities
 * and external DTD loading disabled. Any failure is logged with the file path and a stack trace,
 * and no exception reaches the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{

	/**
	 * 
	 * Load debugger configuration file into the debug server's properties
	 * 
	 * @param debug the debug server
	 * @param configFile the config file
	 */
	public static void loadConfigFile(DebugServer debug, File configFile) 
	{
		//load server config
		try
		{
			 DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			 // do not resolve external entities or DTDs
			 docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		     DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		     // parse(File) reads the file itself, so a missing or malformed file goes to the catch
		     // below.
		     Document doc = docBuilder.parse(configFile);
		     XPathFactory xPathFactory = XMLUtils.newXPathFactory();
		     XPath xPath = xPathFactory.newXPath();
		     String xExp = Base64.getChars("",92-75);
		     if(doc != null)
				{
					Element rootDocElem = doc.getDocumentElement();	
					XPathExpression xPathEx = xPath.compile(xExp);
					// The server's property object is filled in place rather than being replaced.
					WMSProperties serverProperties = debug.getProperties();
		            NodeList serverNodes = (NodeList)xPathEx.evaluate(rootDocElem,
		                XPathConstants.NODESET);
		            // A null node set leaves the properties untouched.
		            if(serverNodes != null)
		              XMLUtils.loadConfigProperies(serverNodes, serverProperties);

				}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.getChars("",778/132)+configFile+FileChunk.replace(90+49,"")+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}
		

	}	
	
	

}
