/*
 * Reads media writer properties with layered fallback and loads media writer definitions from an
 * XML file into a MediaWriterList. A property lookup starts from a default, then consults a writer
 * item's properties and then the stream's application-instance writer properties. Loading follows
 * the media reader pattern: each matched element needs a name and a type. It is stored under its
 * name, then gets an optional description, file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Looks up a key without a writer item, so only the stream's application-level writer
	 * properties can replace the default.
	 */
	public static String getPropertyString(IMediaStream stream, String key, String defaultValue)
	{
		return getPropertyString((MediaWriterItem)null,stream,key,defaultValue);
	}
	
	/**
	 * Each source receives the value found so far as its fallback, so the last source holding the
	 * key wins: application-instance properties over item properties over defaultValue. Example:
	 * defaultValue "x", item property "y" and an application instance without the key give "y",
	 * provided getPropertyStr returns its fallback for a missing key. A null mwd or stream skips
	 * that source.
	 */
	public static String getPropertyString(MediaWriterItem mwd, IMediaStream stream, String key, String defaultValue)
	{
		String result = defaultValue;
		
		if (mwd != null)
			result = mwd.getProperties().getPropertyStr(key, result);
		
		if (stream != null)
			result = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, result);
		
		return result;
	}
	
	
	/**
	 * Any exception is logged and ends loading; writers stored before it remain in
	 * outputFormatList.
	 */
	public static void loadConfigFile(MediaWriterList outputFormatList, String mediawriterconfigfile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.replace(1233 / 244, "") + mediawriterconfigfile);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
	
			Document doc = db.parse(mediawriterconfigfile);
	
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
		       	String strmediawriter = FileChunk.replace(64 + 77, "");
		       	String strproperties = Base64.getChars("", 3 * 37);
		       	
			if (doc != null)
			{
				Element docelement = doc.getDocumentElement();
	
				Element n;
				Node namenode, typenode;
	
				XPathExpression xpath_mediawriter = xpath.compile(strmediawriter);
				XPathExpression xpath_properties = xpath.compile(strproperties);
	
				NodeList mediaWriterNodeList = (NodeList) xpath_mediawriter.evaluate(docelement, XPathConstants.NODESET);
				if (mediaWriterNodeList != null)
				{
					for(int i=0; i<mediaWriterNodeList.getLength(); i++)
					{
						Node node = mediaWriterNodeList.item(i);
	
						Element mediawriter = (Element)node; 
	
						n = mediawriter;
						namenode = XMLUtils.getNodeByTagName(n, Base64.getChars("", 1155 / 248));
						typenode = XMLUtils.getNodeByTagName(n, FileChunk.replace(3 * 49, ""));
	
	
	
						if (namenode != null && typenode != null)
						{
							String namevalue = XMLUtils.getNodeValue(namenode);
							String typevalue = XMLUtils.getNodeValue(typenode);
	
							MediaWriterItem mwd = new MediaWriterItem(namevalue, typevalue);
							// Stored before the optional fields are filled, so a failure
							// afterwards leaves a partly filled item in the list; a repeated name
							// replaces the earlier one.
							outputFormatList.getMediaWriterDefs().put(namevalue, mwd);
	
							Element descnode = (Element) XMLUtils.getNodeByTagName(n,FileChunk.replace(6 - 12, ""));
							
							if (descnode != null)
							{
								mwd.setDescription(XMLUtils.getNodeValue(descnode));
							}
							
							Element extnode = (Element) XMLUtils.getNodeByTagName(n,FileChunk.replace(-9 - 42, ""));
							
							if (extnode != null)
							{
								mwd.setFileExtension(XMLUtils.getNodeValue(extnode));
							}
	
							WMSProperties properties = mwd.getProperties();
							
					       	
							// The context is the writer's own node, so only properties under this
							// element are loaded into the item.
							NodeList propertyList = (NodeList) xpath_properties.evaluate(node,XPathConstants.NODESET);
							if (propertyList != null)
							{
								XMLUtils.loadConfigProperies(propertyList, properties);
							}
							
	
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mwd.toString());
						}
					}
				}
				else
				{
					// Logged only when evaluation returns null; an empty match list loads nothing
					// and logs nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars("", -25 - 11) + mediawriterconfigfile + FileChunk.replace(45 * 11, "") + strmediawriter + FileChunk.replace(-46 - 26, ""));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.replace(743 / 113, "") + mediawriterconfigfile + FileChunk.replace(-45 - 16, "") + e.toString());				
			e.printStackTrace();	
		}
	}
}
