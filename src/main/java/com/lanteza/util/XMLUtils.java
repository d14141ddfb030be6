package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;

public class XMLUtils
{
	public static final String PROPERTY_NAME = "";
	public static final String PROPERTY_VALUE = "";

	/**
	 * A new factory per call, so callers share no factory state.
	 */
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/**
	 * A null node gives null, a node with no text gives "", and text is trimmed.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		String value = node.getTextContent();
		return value == null ? "" : value.trim();
	}

	/**
	 * First match among all descendants in document order, not only direct children; null when
	 * there is none.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{
		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	/**
	 * Any compile or evaluation error returns null, so a bad expression reads the same as a
	 * missing node.
	 */
	private static Node getXMLNode(XPath xpath, String expr, Element element)
	{
		try
		{
			return (Node)xpath.compile(expr).evaluate(element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element element)
	{
		return getXMLNode(xpath, expr, element) != null;
	}

	/**
	 * defaultValue is used only when the node is absent; a present empty node gives "".
	 */
	public static String getXMLPropertyStr(XPath xpath, String expr, Element element, String defaultValue)
	{
		Node node = getXMLNode(xpath, expr, element);
		return node == null ? defaultValue : getNodeValue(node);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element element)
	{
		return getXMLPropertyStr(xpath, expr, element, null);
	}

	/**
	 * Missing node or a value that is not an integer gives defaultValue; "12" gives 12, while
	 * "1.5" and "" give the default.
	 */
	public static int getXMLPropertyInt(XPath xpath, String expr, Element element, int defaultValue)
	{
		try
		{
			String value = getXMLPropertyStr(xpath, expr, element);
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * A present value other than "true" in any case gives false, not defaultValue.
	 */
	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, element);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * Expression or evaluation errors are swallowed; properties keep whatever was set before the
	 * failure.
	 */
	public static void loadConfigProperies(Element element, String expr, WMSProperties properties)
	{
		try
		{
			loadConfigProperies((NodeList)newXPathFactory().newXPath().compile(expr).evaluate(element, XPathConstants.NODESET), properties);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Non-element nodes are skipped, and an entry is set only when both its name and value are
	 * found.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties properties)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (!(nodes.item(i) instanceof Element))
				continue;
			String name = getNodeValueByTagName((Element)nodes.item(i), PROPERTY_NAME);
			String value = getNodeValueByTagName((Element)nodes.item(i), PROPERTY_VALUE);
			if (name != null && value != null)
				properties.setProperty(name, value);
		}
	}
}
