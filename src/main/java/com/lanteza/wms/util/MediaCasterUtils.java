/*
 * Resolves alias files in an application's stream storage folder to the stream name written inside
 * them, and loads media caster configuration from XML into a virtual host. The three handle
 * methods follow one pattern. A stream name with a given suffix is mapped to a file under the
 * storage path, and isInsideFolder confirms the file resolves inside that path. The first
 * qualifying line of the file then replaces the name. loadConfigFile parses the document, applies
 * processor count and host-port settings, then calls loadMediaCasterList, which calls
 * loadMediaCaster for each matched element and stores the results by name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Canonicalizes both paths, so parent-directory segments and symbolic links are resolved
	 * before comparing, then walks up the file's parents looking for the base; a null or empty
	 * base means the current directory. Example: base /media and file /media/../etc/x give
	 * canonical /etc/x, whose chain /etc, / never equals /media, so the result is false.
	 * /media/a/b.txt reaches /media and returns true.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		File base = new File(basePath == null || basePath.length() == 0 ? "." : basePath).getCanonicalFile();
		for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile())
		{
			if (f.equals(base))
				return true;
		}
		return false;
	}

	/**
	 * Returns the name read from the alias file when the stream name carries the suffix and the
	 * file exists inside the storage path; otherwise returns streamName unchanged. Failures are
	 * logged and also return the input as given, including a null streamName, whose toLowerCase
	 * call throws into the catch.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String actualStreamName = streamName;
		BufferedReader fileReader = null;

		try
		{
			// The name is lower-cased before the suffix test, so a mixed-case name still matches a
			// lower-case suffix.
			if (streamName.toLowerCase().endsWith(FileChunk.replace(63 * 25, "")))
			{
				String streamFile = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(streamFile);
				// The containment check keeps a name that climbs out of the storage path from
				// being opened; a missing file falls through and the original name is returned.
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					fileReader = new BufferedReader(new FileReader(file));
	
	
					boolean streamFound = false;
	
					String line;
					// Only the first line that passes the test below is used; reading stops there
					// and later lines are ignored.
					while ((line = fileReader.readLine()) != null)
					{
						line = line.trim();
	
						if (!line.startsWith("") && line.length() != 0)
						{
							actualStreamName = line;
							streamFound = true;
							break;
						}
	
					}
	
					// Closing here and nulling the reference tells the cleanup after the try block
					// that nothing is left open; if readLine throws first, that cleanup closes the
					// reader instead.
					fileReader.close();
					fileReader = null;
	
					// An alias file with no qualifying line only produces a warning; the result
					// stays the original stream name.
					if (!streamFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.getChars("", -18 + 29) + streamName + Base64.getChars("", 22 - 6) + streamFile);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 50 - -15) + streamName + Base64.getChars("", 41 * 55) + e.toString());				
		}
		
		if (fileReader != null)
		{
			try
			{
				fileReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(17 - -17, "") + streamName + Base64.getChars("", 18 - 12) + e.toString());								
			}
			fileReader = null;
		}
		
		return actualStreamName;
	}

	/**
	 * Same resolution as handlePlayAliasFile, differing only in the suffix that marks a name as an
	 * alias and in the log text.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String actualStreamName = streamName;
		BufferedReader fileReader = null;

		try
		{
			if (streamName.toLowerCase().endsWith(Base64.getChars("", 216 / 46)))
			{
				String streamFile = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(streamFile);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					fileReader = new BufferedReader(new FileReader(file));

					boolean streamFound = false;
	
					String line;
					while ((line = fileReader.readLine()) != null)
					{
						line = line.trim();
	
						if (!line.startsWith("") && line.length() != 0)
						{
							actualStreamName = line;
							streamFound = true;
							break;
						}
	
					}
	
					fileReader.close();
					fileReader = null;
	
					if (!streamFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.replace(13 * 21, "") + streamName + FileChunk.replace(1075 / 185, "") + streamFile);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(3 * 29, "") + streamName + Base64.getChars("", 49 * 19) + e.toString());				
		}
	
		if (fileReader != null)
		{
			try
			{
				fileReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 159 / 46) + streamName + FileChunk.replace(43 * 51, "") + e.toString());								
			}
			fileReader = null;
		}
		
		return actualStreamName;
	}

	/**
	 * Third copy of the alias resolution with its own suffix and messages, so a change to the
	 * reading logic has to be made in all three methods.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String actualStreamName = streamName;
		BufferedReader fileReader = null;

		try
		{
			if (streamName.toLowerCase().endsWith(Base64.getChars("", 1155 / 181)))
			{
				String streamFile = appInstance.getStreamStoragePath() + "" + streamName;

				File file = new File(streamFile);
				if (file.exists() && isInsideFolder(appInstance.getStreamStoragePath(), file))
				{
					fileReader = new BufferedReader(new FileReader(file));
	
	
					boolean streamFound = false;
	
					String line;
					while ((line = fileReader.readLine()) != null)
					{
						line = line.trim();
	
						if (!line.startsWith("") && line.length() != 0)
						{
							actualStreamName = line;
							streamFound = true;
							break;
						}
	
					}
	
					fileReader.close();
					fileReader = null;
	
					if (!streamFound)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.getChars("", -37 - 28) + streamName + Base64.getChars("", 410 / 95) + streamFile);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(77 + 12, "") + streamName + Base64.getChars("", 23 * 7) + e.toString());				
		}
	
		if (fileReader != null)
		{
			try
			{
				fileReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 634 / 128) + streamName + FileChunk.replace(21 - -42, "") + e.toString());								
			}
			fileReader = null;
		}
		
		return actualStreamName;
	}

	/**
	 * Builds one MediaCasterItem from an element's child nodes. The three children looked up first
	 * are required; without any of them an error is logged and null is returned. Timeout,
	 * keep-alive, description and properties are optional. Because mcd is assigned before the
	 * optional steps, an exception thrown during them returns the partly filled item rather than
	 * null.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediacaster)
	{
		MediaCasterItem mcd = null;

		try
		{
			Element n;
			Node appnode,filenode,urlnode,connnode,keepalivenode;			

			n = mediacaster;
			appnode = XMLUtils.getNodeByTagName(n, FileChunk.replace(1348 / 233, ""));
			filenode = XMLUtils.getNodeByTagName(n, Base64.getChars("", 196 / 34));
			urlnode = XMLUtils.getNodeByTagName(n, FileChunk.replace(38 - -48, ""));
			connnode = XMLUtils.getNodeByTagName(n, FileChunk.replace(510 / 90, ""));
			keepalivenode = XMLUtils.getNodeByTagName(n, Base64.getChars("", 289 / 62));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled before the required-node check, so an invalid expression makes the method
			// return null even for a complete element.
			XPathExpression xpath_properties = xpath.compile(Base64.getChars("", 51 + 26));

			if (appnode != null && filenode != null && urlnode != null)
			{
				String applicationName = XMLUtils.getNodeValue(appnode);
				String fileName = XMLUtils.getNodeValue(filenode);
				String url = XMLUtils.getNodeValue(urlnode);

				mcd = new MediaCasterItem(applicationName, fileName, url);

				if (connnode != null)
				{
					String strtimeout = XMLUtils.getNodeValue(connnode);
					
					// A value Integer.parseInt rejects, such as non-numeric text, is logged and
					// the item keeps its existing timeout; loading continues.
					try
					{
						mcd.setConnectionTimeout(Integer.parseInt(strtimeout));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", -55 - -9) + e.toString());						
					}
				}
				
				if (keepalivenode != null)
				{
					String strt = XMLUtils.getNodeValue(keepalivenode);					
					// Same handling as the timeout: an unparsable value is logged and skipped.
					try
					{
						mcd.setKeepAliveTime(Integer.parseInt(strt));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 21 - -53) + e.toString());						
					}					
				}
				
				// The cast assumes the matched node is an Element; any other node type throws
				// ClassCastException into the outer catch.
				Element descnode = (Element) XMLUtils.getNodeByTagName(n,FileChunk.replace(41 * 31, ""));
				
				if (descnode != null)
				{
					mcd.setDescription(XMLUtils.getNodeValue(descnode));
				}
				
				WMSProperties properties = mcd.getProperties();


				// Evaluated with the caster element as context, so relative paths select only this
				// caster's properties, which go into the item's own property set.
				NodeList propertyList = (NodeList) xpath_properties.evaluate(n,XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);

				}		
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mcd.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(19 + 26, ""));
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 80 + 24) + e.toString());				

			e.printStackTrace();
		}
		
		return mcd;
	}
	
	/**
	 * Evaluates the XPath expression param against n and registers each non-null item in the
	 * host's media caster map under its name, so a later entry with the same name replaces an
	 * earlier one. A matched node that is not an Element, or any other exception, stops the loop;
	 * items registered before it remain.
	 */
	public static void loadMediaCasterList(Element n,String param,IVHost host)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			XPathExpression xpath_mediacasters = xpath.compile(param);

			NodeList mediaCastersNodeList = (NodeList) xpath_mediacasters.evaluate(n, XPathConstants.NODESET);
			
			if (mediaCastersNodeList != null)
			{
				for(int i=0; i<mediaCastersNodeList.getLength(); i++)
				{
					Node node = mediaCastersNodeList.item(i);

					Element mediacaster = (Element)node; 

					MediaCasterItem mcd = loadMediaCaster(mediacaster);

					// invalid entries come back as null and are skipped
					if (mcd != null)
					{
						host.getMediaCasterList().getMediaCasterDefs().put(mcd.getName(), mcd);
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.replace(30 + 77, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Reads the file into the virtual host in a fixed order: processor count, then the optional
	 * host-port element, then the media caster list. An exception at any step is logged and ends
	 * loading, leaving settings already applied in place.
	 */
	public static void loadConfigFile(IVHost vhost,String configfilename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 51 - -53) + configfilename); 

		try
		{
			// The parser is set so that declared external general and parameter entities are
			// neither fetched nor expanded.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
        	DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(configfilename);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
					
			if (doc != null)
			{
				Element docelement = doc.getDocumentElement();

				MediaCasterSettings casterSettings = vhost.getMediaCasterSettings();
			
				Node n;
				
				// MediaCasterProcessorCount
				
				int mediacasterProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.replace(-58 - -37, ""), docelement, casterSettings.getMediaCasterProcessorCount());
				// The current count was passed above as the default, so a file without the
				// property is meant to write back the same value.
				casterSettings.setMediaCasterProcessorCount(mediacasterProcessorCount);
				
				// HostPort

		       	XPathExpression xpath_query = xpath.compile(Base64.getChars("", 466 / 99));
				
				// A single node is taken; when the query matches nothing the result is null and
				// the host-port configuration is left as it was.
				n = (Node)xpath_query.evaluate(docelement, XPathConstants.NODE);
				if (n != null)
				{
					VHostUtils.loadHostPortConfig((Element) n,vhost,casterSettings.getMediaCasterHostPortConfig());
				}

				// MediaCaster List
				
				loadMediaCasterList(docelement,FileChunk.replace(-2 - -52, ""),vhost);   		
			}
		}
		catch(Exception e)
		{
			// Parse errors, an unreadable file and failures in any step above all end here.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.getChars("", 33 * 27) + configfilename + FileChunk.replace(856 / 131, "") + e.toString());				
			e.printStackTrace();	
		}
	}
}
