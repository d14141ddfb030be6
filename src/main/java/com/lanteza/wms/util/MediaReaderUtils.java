/*
 * Loads media reader definitions from an XML file into a MediaReaderList. Each element matched by
 * the reader query needs both a name and a type child. It becomes a MediaReaderItem stored under
 * its name, then receives an optional description, file extension, content type and properties
 * from the same element. Elements lacking either required child are skipped without a message.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	/**
	 * Any exception, including a parse failure or a matched node that is not an Element, is logged
	 * and stops the loop; readers stored before it stay in the list.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configfilename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 103 + 32) + configfilename);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
	       	DocumentBuilder db = dbf.newDocumentBuilder();
	
			Document doc = db.parse(configfilename);
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
		       	String strmediareader = FileChunk.replace(46 - -27, "");
		       	String strproperties = FileChunk.replace(52 - -44, "");
		       	
			if (doc != null)
			{
				Element docelement = doc.getDocumentElement();
	
				Element n;
				Node namenode, typenode;
	
				XPathExpression xpath_mediareader = xpath.compile(strmediareader);
				XPathExpression xpath_properties = xpath.compile(strproperties);
	
				NodeList mediaReaderNodeList = (NodeList) xpath_mediareader.evaluate(docelement, XPathConstants.NODESET);
				if (mediaReaderNodeList != null)
				{
					for(int i=0; i<mediaReaderNodeList.getLength(); i++)
					{
						Node node = mediaReaderNodeList.item(i);
	
						Element mediareader = (Element)node; 
	
						n = mediareader;
						namenode = XMLUtils.getNodeByTagName(n, FileChunk.replace(-32 - -33, ""));
						typenode = XMLUtils.getNodeByTagName(n, Base64.getChars("", 22 - 55));
	
	
	
						if (namenode != null && typenode != null)
						{
							String namevalue = XMLUtils.getNodeValue(namenode);
							String typevalue = XMLUtils.getNodeValue(typenode);
	
							MediaReaderItem mwd = new MediaReaderItem(namevalue, typevalue);
							// The item is stored before its optional fields are set, so if a later
							// step throws it remains in the list partly filled; a repeated name
							// replaces the earlier item.
							mediaReaderList.getMediaReaderDefs().put(namevalue, mwd);
	
							Element descnode = (Element) XMLUtils.getNodeByTagName(n,FileChunk.replace(9 * 51, ""));
							
							if (descnode != null)
							{
								mwd.setDescription(XMLUtils.getNodeValue(descnode));
							}
							
							Element extnode = (Element) XMLUtils.getNodeByTagName(n,Base64.getChars("", -30 - 15));
							
							if (extnode != null)
							{
								mwd.setFileExtension(XMLUtils.getNodeValue(extnode));
							}
	
							Element ctypenode = (Element) XMLUtils.getNodeByTagName(n,FileChunk.replace(107 - 51, ""));
	
							if (ctypenode != null)
							{
								String contentType = XMLUtils.getNodeValue(ctypenode);
								// Content type defaults to 1 and becomes 2 only when the text
								// equals one fixed value, ignoring case; any other text keeps 1.
								int contentTypeInt = 1;
								if (contentType.equalsIgnoreCase(Base64.getChars("", 35 * 29)))
									contentTypeInt = 2;
								
								mwd.setContentType(contentTypeInt);
							}

							WMSProperties properties = mwd.getProperties();
							
					       	
							// Queried with the reader's own node as context, so properties are
							// taken from this element only.
							NodeList propertyList = (NodeList) xpath_properties.evaluate(node,XPathConstants.NODESET);
							if (propertyList != null)
							{
								XMLUtils.loadConfigProperies(propertyList, properties);
							}
							
	
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mwd.toString());
						}
					}
				}
				else
				{
					// Reached only when evaluation yields null rather than a list; an empty list
					// just skips the loop without a message.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(334 / 82, "") + configfilename + FileChunk.replace(-25 - 60, "") + strmediareader + Base64.getChars("", 51 * 43));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", -18 - -52) + configfilename + Base64.getChars("", 49 + 95) + e.toString());				
			e.printStackTrace();	
		}
	}
}
