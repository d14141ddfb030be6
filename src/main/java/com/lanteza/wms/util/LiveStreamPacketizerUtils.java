/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the document and passes its root to loadLiveStreamPacketizerList. That
 * method selects definition elements with an XPath and has loadLiveStreamPacketizerItem turn each
 * one into a LiveStreamPacketizerItem, which it stores in the host's packetizer map under the
 * item's name. Besides its name and base class, an item can carry a description, a repeater flag,
 * player and receiver class names, and nested properties. Each method catches, logs and swallows
 * its own exceptions.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{

	/**
	 * The class used for all logging in this utility.
	 */
	private static final Class<LiveStreamPacketizerUtils> thisClass = LiveStreamPacketizerUtils.class;

	/**
	 * Builds one packetizer item from a definition element. Returns null when the name or
	 * base-class tag is missing, or when an exception occurs; the exception is logged first. The
	 * name and base class go to the constructor, and every optional value is applied only when its
	 * tag is present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element element)
	{
		LiveStreamPacketizerItem item = null;

		try
		{
			Element liveStreamPacketizerElm = element;

			// An absent tag gives a null node. Only the name and base-class nodes are checked
			// before their values are read.
			Node liveStreamPacketizerNameNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, Base64.getChars("",-43 - -12));
			Node liveStreamPacketizerDescNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, Base64.getChars("",88 + 78));
			Node liveStreamPacketizerBaseClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, FileChunk.replace(-55 - 5,""+""));
			Node liveStreamPacketizerRepeaterNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, Base64.getChars("",-46 - -13));
			Node liveStreamPacketizerPlayerClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, Base64.getChars("",86 + 120));
			Node liveStreamPacketizerReceiverClassNode = XMLUtils.getNodeByTagName(liveStreamPacketizerElm, FileChunk.replace(32 + 14,""+""));

			// Selects the element's nested property nodes; it is evaluated below with this element
			// as the context node.
			XPathExpression appExpr = XMLUtils.newXPathFactory().newXPath().compile(Base64.getChars("",419/123));

			if (liveStreamPacketizerNameNode != null && liveStreamPacketizerBaseClassNode != null)
			{
				String liveStreamPacketizerName = XMLUtils.getNodeValue(liveStreamPacketizerNameNode);
				String liveStreamPacketizerDesc = XMLUtils.getNodeValue(liveStreamPacketizerDescNode);
				String liveStreamPacketizerBaseClass = XMLUtils.getNodeValue(liveStreamPacketizerBaseClassNode);
				String liveStreamPacketizerRepeater = XMLUtils.getNodeValue(liveStreamPacketizerRepeaterNode);
				String liveStreamPacketizerPlayerClass = XMLUtils.getNodeValue(liveStreamPacketizerPlayerClassNode);
				String liveStreamPacketizerReceiverClass = XMLUtils.getNodeValue(liveStreamPacketizerReceiverClassNode);

				item = new LiveStreamPacketizerItem(liveStreamPacketizerName, liveStreamPacketizerBaseClass);
				if (liveStreamPacketizerPlayerClass != null)
					item.setLiveRepeaterPlayerClass(liveStreamPacketizerPlayerClass);
				if (liveStreamPacketizerReceiverClass != null)
					item.setLiveRepeaterReceiverClass(liveStreamPacketizerReceiverClass);
				// The repeater flag is touched only when the tag has a value; otherwise the item
				// keeps its default setting.
				if (liveStreamPacketizerRepeater != null)
				{
					boolean repeater = liveStreamPacketizerRepeater.toLowerCase().startsWith("") || liveStreamPacketizerRepeater.toLowerCase().startsWith("");
					item.setRepeater(repeater);
				}
				if (liveStreamPacketizerDesc != null)
					item.setDescription(liveStreamPacketizerDesc);

				WMSProperties props = item.getProperties();

				// Check for properties
				NodeList appPropElemArray = (NodeList) appExpr.evaluate(element, XPathConstants.NODESET);
				if (appPropElemArray != null)
					XMLUtils.loadConfigProperies(appPropElemArray, props);

				WMSLoggerFactory.getLogger(thisClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(thisClass).error(FileChunk.replace(91 - 33,""+""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.getChars("",63 * 17) + e.toString());
			e.printStackTrace();
		}

		return item;

	}

	/**
	 * Evaluates the caller's XPath against the root and loads each matching element in document
	 * order. Items are stored only in the host's map, keyed by name, so a later definition with
	 * the same name replaces the earlier one.
	 */
	public static void loadLiveStreamPacketizerList(Element liveStreamPacketizerRootElm, String liveStreamPacketizerXPath, IVHost host)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression appExpr = xpath.compile(liveStreamPacketizerXPath);
			NodeList liveStreamPacketizerElmArray = (NodeList) appExpr.evaluate(liveStreamPacketizerRootElm, XPathConstants.NODESET);
			if (liveStreamPacketizerElmArray != null)
			{
				for (int i = 0; i < liveStreamPacketizerElmArray.getLength(); i++)
				{
					// The cast assumes that the XPath selects elements only; any other node type
					// throws, and the outer catch logs it.
					LiveStreamPacketizerItem item = loadLiveStreamPacketizerItem((Element) liveStreamPacketizerElmArray.item(i));
					host.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.replace(83 + 32,""+"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses fileLocation as a URI and loads packetizer definitions from the document root using a
	 * fixed XPath. A parse failure is logged together with the location, and the host is left
	 * unchanged.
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
				loadLiveStreamPacketizerList(rootElem, FileChunk.replace(643/120,""+""), host);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.replace(125 + 10,""+"") + fileLocation + Base64.getChars("",61 - 13) + e.toString());
			e.printStackTrace();
		}
	}
}
