package com.lanteza.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest
{
	private static Element root() throws Exception
	{
		// The spaces around 250 check that text is trimmed before it is parsed as an int.
		String xml = "<Root><Client><IdleFrequency> 250 </IdleFrequency><Access>yes</Access><Secure>true</Secure></Client></Root>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test
	public void propertiesFoundByXPath() throws Exception
	{
		Element root = root();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		Assert.assertEquals(250, XMLUtils.getXMLPropertyInt(xpath, "/Root/Client/IdleFrequency", root, -1));
		Assert.assertEquals("yes", XMLUtils.getXMLPropertyStr(xpath, "/Root/Client/Access", root, "no"));
		Assert.assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Client/Secure", root, false));
		Assert.assertTrue(XMLUtils.getXMLPropertyExists(xpath, "/Root/Client", root));
		// getNodeValueByTagName also returns the trimmed text.
		Assert.assertEquals("250", XMLUtils.getNodeValueByTagName(root, "IdleFrequency"));
	}

	@Test
	public void missingBadOrEmptyXPathGivesTheDefault() throws Exception
	{
		Element root = root();
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		// An empty XPath gives the default rather than throwing.
		Assert.assertEquals(-1, XMLUtils.getXMLPropertyInt(xpath, "", root, -1));
		Assert.assertEquals("no", XMLUtils.getXMLPropertyStr(xpath, "", root, "no"));
		// A missing element gives the default, here true.
		Assert.assertTrue(XMLUtils.getXMLPropertyBool(xpath, "/Root/Client/Missing", root, true));
		// Text that is not a number falls back to the default.
		Assert.assertEquals(7, XMLUtils.getXMLPropertyInt(xpath, "/Root/Client/Access", root, 7));
		Assert.assertFalse(XMLUtils.getXMLPropertyExists(xpath, "", root));
	}
}
