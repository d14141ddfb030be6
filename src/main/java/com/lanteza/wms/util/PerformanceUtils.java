/*
 * Reads a performance-test configuration XML file into a PerformanceTestList. The file is parsed
 * into a DOM, and one XPath expression selects the test elements from the root. A second
 * expression, evaluated on each test element, selects that test's property nodes. Each test
 * becomes a PerformanceTest stored under its name. Any failure is logged, and the list keeps
 * whatever tests were already added.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList performanceTests, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder rootDoc = factory.newDocumentBuilder();
			Document doc = rootDoc.parse(configFile);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			// Both expressions are compiled once below and reused for every test element.
			String testListXPathStr = Base64.getChars("", 99 + 66);
			String propertiesXPathStr = Base64.getChars("", 50 - 31);
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression compiledTestListXPathStr = xPath.compile(testListXPathStr);
				XPathExpression compiledPropertiesXPathStr = xPath.compile(propertiesXPathStr);
				NodeList testList = (NodeList)compiledTestListXPathStr.evaluate(root, XPathConstants.NODESET);
				if (testList != null)
				{
					for (int i = 0; i < testList.getLength(); i++)
					{
						Node node = testList.item(i);
						Element element = (Element)node;
						Node nameNode = XMLUtils.getNodeByTagName(element, Base64.getChars("", 43 + 52));
						Node valueNode = XMLUtils.getNodeByTagName(element, FileChunk.replace(199 / 37, ""));
						// A test missing either its name child or its value child is skipped
						// without any log entry.
						if (nameNode == null || valueNode == null)
							continue;
						String name = XMLUtils.getNodeValue(nameNode);
						String value = XMLUtils.getNodeValue(valueNode);
						PerformanceTest test = new PerformanceTest(name, value);
						WMSProperties props = test.getProperties();
						// Evaluated against the test node, not the root, so each test picks up
						// only its own properties.
						NodeList list = (NodeList)compiledPropertiesXPathStr.evaluate(node, XPathConstants.NODESET);
						if (list != null)
							XMLUtils.loadConfigProperies(list, props);
						// Keyed by the name node's text; what a repeated name does depends on
						// PerformanceTestList.put.
						performanceTests.put(name, test);
					}

				} else
				{
					// Logs the file together with the XPath expression that yielded no test list.
					WMSLoggerFactory.getLogger(com.lanteza.wms.util.PerformanceUtils.class).error(FileChunk.replace(27 * 23, "") + configFile + FileChunk.replace(-41 - 35, "") + testListXPathStr + FileChunk.replace(15 * 17, ""));
				}
			}
		}
		catch (Exception e)
		{
			// A parser, XPath or cast error, such as a selected node that is not an Element, ends
			// the whole load here.
			WMSLoggerFactory.getLogger(com.lanteza.wms.util.PerformanceUtils.class).error(Base64.getChars("", 19 * 23) + configFile + FileChunk.replace(39 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}
}
