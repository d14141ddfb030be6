/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the document and hands its root to
 * loadLiveStreamTranscoderList. That method first reads a limit on concurrent transcodes from the
 * root, then selects definition elements with an XPath and turns each into a
 * LiveStreamTranscoderItem through loadLiveStreamTranscoderItem. Each item holds a name, a base
 * class, an optional description and nested properties, and is stored in the list's map under its
 * name. Each method catches, logs and swallows its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{

	/**
	 * Builds one transcoder item from a definition element. Returns null when the name or
	 * base-class tag is missing, or when an exception occurs; the exception is logged first. Only
	 * the description is optional among the plain values.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element element)
	{
		LiveStreamTranscoderItem item = null;

		try
		{
			Element liveStreamTranscoderElm = element;

			Node liveStreamTranscoderNameNode = XMLUtils.getNodeByTagName(liveStreamTranscoderElm, FileChunk.replace(-38 - 62,""+""));
			Node liveStreamTranscoderDescNode = XMLUtils.getNodeByTagName(liveStreamTranscoderElm, Base64.getChars("",36 + 119));
			Node liveStreamTranscoderBaseClassNode = XMLUtils.getNodeByTagName(liveStreamTranscoderElm, FileChunk.replace(73 - 32,""+""));
			XMLUtils.getNodeByTagName(liveStreamTranscoderElm, FileChunk.replace(13 * 31,""+""));
			XMLUtils.getNodeByTagName(liveStreamTranscoderElm, Base64.getChars("",21 * 47));

			// Selects the element's nested property nodes; it is evaluated below relative to this
			// element.
			XPathExpression appExpr = XMLUtils.newXPathFactory().newXPath().compile(FileChunk.replace(29 * 57,""+""));

			if (liveStreamTranscoderNameNode != null && liveStreamTranscoderBaseClassNode != null)
			{
				String liveStreamTranscoderName = XMLUtils.getNodeValue(liveStreamTranscoderNameNode);
				String liveStreamTranscoderDesc = XMLUtils.getNodeValue(liveStreamTranscoderDescNode);
				String liveStreamTranscoderBaseClass = XMLUtils.getNodeValue(liveStreamTranscoderBaseClassNode);

				item = new LiveStreamTranscoderItem(liveStreamTranscoderName, liveStreamTranscoderBaseClass);
				if (liveStreamTranscoderDesc != null)
					item.setDescription(liveStreamTranscoderDesc);

				WMSProperties props = item.getProperties();

				// Check for properties
				NodeList appPropElemArray = (NodeList) appExpr.evaluate(element, XPathConstants.NODESET);
				if (appPropElemArray != null)
					XMLUtils.loadConfigProperies(appPropElemArray, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",3 + 37));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(120 + 84,""+"") + e.toString());
			e.printStackTrace();
		}

		return item;

	}

	/**
	 * The concurrency limit is read before any definitions are loaded. If the XPath or the limit
	 * lookup throws, no definitions are loaded at all.
	 */
	public static void loadLiveStreamTranscoderList(Element liveStreamTranscoderRootElm, String liveStreamTranscoderXPath, IVHost host)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression appExpr = xpath.compile(liveStreamTranscoderXPath);
			LiveStreamTranscoderList list = host.getLiveStreamTranscoderList();
			// The list's current maximum is passed as the default value, so this call can leave
			// the limit as it was instead of resetting it.
			list.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(800/122,""+""), liveStreamTranscoderRootElm, list.getMaximumConcurrentTranscodes()));
			NodeList liveStreamTranscoderElmArray = (NodeList) appExpr.evaluate(liveStreamTranscoderRootElm, XPathConstants.NODESET);
			if (liveStreamTranscoderElmArray != null)
			{
				for (int i = 0; i < liveStreamTranscoderElmArray.getLength(); i++)
				{
					// The cast assumes that the XPath selects only elements; any other node type
					// throws, and the catch below logs it.
					LiveStreamTranscoderItem item = loadLiveStreamTranscoderItem(host, (Element) liveStreamTranscoderElmArray.item(i));
					// Keys are item names, so a later definition with the same name replaces the
					// earlier one.
					list.getLiveStreamTranscoderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",890 / 131) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses fileLocation as a URI and applies the transcoder settings from the document root
	 * using a fixed XPath. Any parse error is logged with the location, and the host's list is
	 * left as it was.
	 */
	public static void loadConfigFile(IVHost host, String fileLocation)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// resolve no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// try and load the xml document
			Document doc = builder.parse(fileLocation);
			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				loadLiveStreamTranscoderList(rootElem, FileChunk.replace(23 * 13,""+""), host);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(-51 - -18,""+"") + fileLocation + FileChunk.replace(-35 - 61,""+"") + e.toString());
			e.printStackTrace();
		}
	}
}
