/*
 * Builds DVR store and recorder definitions from XML and registers them on a virtual host.
 * loadConfigFile parses the file, then calls loadDvrRecorderList and loadDVRStoreList on the root
 * element, each with its own XPath. Each list loader evaluates its expression and turns every
 * matched element into an item through loadDvrRecorderItem or loadDvrStoreItem. It puts the item
 * into the host's definition map keyed by item name. The item loaders read name, description and,
 * for recorders, class children plus a property node set, and they return null when required
 * children are missing or a step throws.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	public static final String CLASSNAME = "";
	/**
	 * Logger key shared by every method here.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	
	/**
	 * Returns a store item named from the element's name child, with an optional description and
	 * properties selected relative to the element. Returns null when the name child is absent or
	 * any step throws; the cause is logged.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element element)
	{
		DvrStoreItem item = null;
    	try
    	{
			Element rootDocElem = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(rootDocElem, Base64.getChars("",9*19));
			Node descriptionNode = XMLUtils.getNodeByTagName(rootDocElem, Base64.getChars("",91+22));
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			String xExp = Base64.getChars("",15-22);
			// The properties expression is compiled on every call with a fresh XPath.
			XPathExpression xPathEx = xPath.compile(xExp);
			
			if(nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				
				String description = XMLUtils.getNodeValue(descriptionNode);

				item = new DvrStoreItem(name);
				
				if(description != null)
					item.setDescription(description);
				
				WMSProperties props = item.getProperties();

				// Evaluated from the item element, so only that element's properties are loaded
				// into this item.
				NodeList propsNodes = (NodeList)xPathEx.evaluate(rootDocElem, XPathConstants.NODESET);
				if(propsNodes != null)
					XMLUtils.loadConfigProperies(propsNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",278/49)); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(1178/225,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
		
		return item;
	}	
	
	/**
	 * Like loadDvrStoreItem, but both a name child and a class child are required, and the class
	 * text is passed to the item constructor.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element element)
	{
		DvrRecorderItem item = null;
    	try
    	{
			Element rootDocElem = element;
			
			Node nameNode = XMLUtils.getNodeByTagName(rootDocElem, FileChunk.replace(37 - -19,""));
			Node descriptionNode = XMLUtils.getNodeByTagName(rootDocElem, FileChunk.replace(-26 - -23,""));
			Node classNode = XMLUtils.getNodeByTagName(rootDocElem, FileChunk.replace(100-92,""));
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			String xExp = FileChunk.replace(35+73,"");
			XPathExpression xPathEx = xPath.compile(xExp);
			
			if(nameNode != null && classNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				
				String description = XMLUtils.getNodeValue(descriptionNode);

				String baseClass = XMLUtils.getNodeValue(classNode);

				item = new DvrRecorderItem(name, baseClass);
				
				if(description != null)
					item.setDescription(description);
				
				WMSProperties props = item.getProperties();

				NodeList propsNodes = (NodeList)xPathEx.evaluate(rootDocElem, XPathConstants.NODESET);
				if(propsNodes != null)
					XMLUtils.loadConfigProperies(propsNodes, props);

				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",11*25)); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(8+105,"")+e.toString());
			e.printStackTrace();
		}
		
		return item;
	}

	/**
	 * xExp is supplied by the caller and evaluated from rootElem; every matched node is cast to
	 * Element.
	 */
	public static void loadDvrRecorderList(Element rootElem, String xExp, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			XPathExpression xPathEx = xPath.compile(xExp);
			NodeList nodeList = (NodeList)xPathEx.evaluate(rootElem, XPathConstants.NODESET);
			if(nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++) 
				{
					Element element = (Element)nodeList.item(i);

					DvrRecorderItem item = loadDvrRecorderItem(element);
					// Keyed by item name, so a later element with the same name replaces the
					// earlier definition.
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("",1307/231)+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}

	}

	/**
	 * Same flow as loadDvrRecorderList, filling the host's store definition map instead.
	 */
	public static void loadDVRStoreList(Element rootElem, String xExp, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			
			XPathExpression xPathEx = xPath.compile(xExp);
			NodeList nodeList = (NodeList)xPathEx.evaluate(rootElem, XPathConstants.NODESET);
			if(nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++) 
				{
					Element element = (Element)nodeList.item(i);

					DvrStoreItem item = loadDvrStoreItem(element);
					vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(-35 - -4,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Recorders are loaded before stores. Each list loader catches its own exceptions, so a
	 * recorder failure does not stop the stores from loading.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFileName) 
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// parse(String) treats the file name as a URI.
			Document doc = docBuilder.parse(xmlFileName);	
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
    		XPath xPath = xPathFactory.newXPath();
			
			if(doc != null)
			{
				Element rootDocElem = doc.getDocumentElement();	
				
				loadDvrRecorderList(rootDocElem, Base64.getChars("",1299/217),vhost);
				loadDVRStoreList(rootDocElem, FileChunk.replace(62+90,""),vhost);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(950/193,"")+xmlFileName+FileChunk.replace(1375/232,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}		
	}

}
