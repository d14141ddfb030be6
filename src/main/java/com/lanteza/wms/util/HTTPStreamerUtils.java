/*
 * Reads a virtual host's HTTP streamer definitions from an XML configuration file and registers
 * them on that host. loadConfigFile parses the file into a DOM. loadHTTPStreamerList then selects
 * the definition elements with an XPath, and loadHTTStreamerItem turns each element into an
 * HTTPStreamerItem built from its child tags and nested properties. Each item that loads is stored
 * in the host's streamer map under its name, and that name is appended to the host's order list,
 * so the list keeps the sequence in which definitions appeared. Each of the three methods catches,
 * logs and swallows its own exceptions instead of passing them to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils {

	/**
	 * Builds one item from a single definition element. Returns null when the name or base-class
	 * child tag is missing, or when any exception occurs; the exception is logged first. Optional
	 * values replace the item's defaults only when their tag is present, so a missing tag leaves
	 * that setting as the constructor left it.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element element)
	{
		HTTPStreamerItem item = null;

		try
		{

			Element httpstreamerElm = element;

			// Each child is found by tag name, and an absent tag gives a null node. Only the name
			// and base-class nodes are null-checked before use; the optional ones go straight to
			// getNodeValue, and their results are null-checked below.
			Node httpstreamerNameNode = XMLUtils.getNodeByTagName(httpstreamerElm, Base64.getChars("",1 - -20));
			Node httpstreamerDescNode = XMLUtils.getNodeByTagName(httpstreamerElm, FileChunk.replace(902/171,""+""));
			Node httpstreamerBaseClassNode = XMLUtils.getNodeByTagName(httpstreamerElm, FileChunk.replace(61*33,""+""));
			Node httpstreamerAppContextClassNode = XMLUtils.getNodeByTagName(httpstreamerElm, Base64.getChars("",180/33));
			Node httpstreamerIdleFreqNode = XMLUtils.getNodeByTagName(httpstreamerElm, FileChunk.replace(25+109,""+""));
			Node httpstreamerRequestFilterNode = XMLUtils.getNodeByTagName(httpstreamerElm, Base64.getChars("",43*35));
			Node httpstreamerLiveStreamPacketizerNode = XMLUtils.getNodeByTagName(httpstreamerElm, FileChunk.replace(336/52,""+""));
			Node httpstreamerLiveStreamRepeaterNode = XMLUtils.getNodeByTagName(httpstreamerElm, FileChunk.replace(-49+91,""+""));

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			// Compiled once per element and evaluated further down relative to this element, to
			// collect its nested property nodes.
			XPathExpression appExpr = xpath.compile(FileChunk.replace(-53 - -19,""+""));

			if (httpstreamerNameNode != null && httpstreamerBaseClassNode != null)
			{

				String httpstreamerName = XMLUtils.getNodeValue(httpstreamerNameNode);
				String httpstreamerDesc = XMLUtils.getNodeValue(httpstreamerDescNode);
				String httpstreamerBaseClass = XMLUtils.getNodeValue(httpstreamerBaseClassNode);
				String httpstreamerAppContextClass = XMLUtils.getNodeValue(httpstreamerAppContextClassNode);
				String httpstreamerRequestFilter = XMLUtils.getNodeValue(httpstreamerRequestFilterNode);
				String httpstreamerLiveStreamPacketizer = XMLUtils.getNodeValue(httpstreamerLiveStreamPacketizerNode);
				String httpstreamerLiveStreamRepeater = XMLUtils.getNodeValue(httpstreamerLiveStreamRepeaterNode);
				String httpstreamerIdleFreq = XMLUtils.getNodeValue(httpstreamerIdleFreqNode);

				item = new HTTPStreamerItem(httpstreamerName, httpstreamerBaseClass);
				if (httpstreamerAppContextClass != null)
					item.setApplicationContextClass(httpstreamerAppContextClass);
				if (httpstreamerDesc != null)
					item.setDescription(httpstreamerDesc);
				if (httpstreamerRequestFilter != null)
					item.setRequestFilter(httpstreamerRequestFilter);
				if (httpstreamerLiveStreamPacketizer != null)
					item.setLiveStreamPacketizer(httpstreamerLiveStreamPacketizer);
				if (httpstreamerLiveStreamRepeater != null)
					item.setLiveStreamRepeater(httpstreamerLiveStreamRepeater);
				if (httpstreamerIdleFreq != null)
				{
					// -1 marks the value as unset. A non-numeric value throws, the exception is
					// dropped, and -1 remains. Because of the positive check below, "abc", "0" and
					// "-5" all keep the item's default, while "250" sets an idle frequency of 250.
					int idleFreq = -1;
					try
					{
						idleFreq = Integer.parseInt(httpstreamerIdleFreq);
					}
					catch (Exception ex)
					{
					}

					if (idleFreq > 0)
						item.setIdleFrequency(idleFreq);
				}

				WMSProperties props = item.getProperties();
				// The selected property nodes are loaded into the item's own WMSProperties object,
				// so they travel with the returned item.
				NodeList appPropElemArray = (NodeList) appExpr.evaluate(element, XPathConstants.NODESET);
				if (appPropElemArray != null)
					XMLUtils.loadConfigProperies(appPropElemArray, props);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("",-66 - -21));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(-22 - 32,""+"") + e.toString());
			e.printStackTrace();
		}

		return item;

	}

	/**
	 * Evaluates the caller's XPath against the root and loads each matching element in document
	 * order. A null item is skipped, so one malformed definition does not stop the others. A later
	 * definition with the same name replaces the earlier map entry, but its name is still appended
	 * to the order list, so the list can hold that name twice.
	 */
	public static void loadHTTPStreamerList(Element httpstreamerRootElm, String httpstreamerXPath, IVHost host)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression appExpr = xpath.compile(httpstreamerXPath);
			NodeList httpstreamerElmArray = (NodeList) appExpr.evaluate(httpstreamerRootElm, XPathConstants.NODESET);
			if (httpstreamerElmArray != null)
			{
				for (int i = 0; i < httpstreamerElmArray.getLength(); i++)
				{
					// Assumes the XPath selects only elements. Any other node type throws
					// ClassCastException, which the outer catch logs, and the remaining nodes are
					// then not loaded.
					HTTPStreamerItem item = loadHTTStreamerItem((Element) httpstreamerElmArray.item(i));
					if (item == null)
						continue;
					host.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
					host.getHTTPStreamerList().getOrder().add(item.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.getChars("",45 - 1) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * builder.parse(String) treats fileLocation as a URI. A missing or malformed file throws, the
	 * error is logged with the location, and nothing is registered on the host.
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

			Document doc = builder.parse(fileLocation);
			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				// The document root is searched with a fixed XPath, so the caller chooses only the
				// file, not which elements count as definitions.
				loadHTTPStreamerList(rootElem, FileChunk.replace(39*13,""+""), host);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(14 - -37,""+"") + fileLocation + Base64.getChars("",47 - 20) + e.toString());
			e.printStackTrace();
		}
	}
}
