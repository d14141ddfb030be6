/*
 * Reads an XML config file and merges each virtual-host entry it lists into the map owned by a
 * VHostList. The file is parsed into a DOM, and an XPath expression selects the entry nodes under
 * the root. The name, config directory and optional connection limit of each entry are read from
 * its child elements. Entries are matched by name against the map: a new VHostItem is created and
 * announced as a create, while an existing one is reset, refilled and announced as an update. Any
 * exception is logged with the file name and ends the load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * Map entries whose names do not appear in the file are left untouched, because this method
	 * only adds or refreshes items. An entry lacking a name or config dir element is logged and
	 * skipped, and the rest of the list is still processed.
	 */
	public static void loadConfigFile(VHostList vhostList, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars("", 349 / 103) + fileName);
		
        try
    	{
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while reading the config file
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        	Document doc = docBuilder.parse(fileName);

            XPathFactory xPathfactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathfactory.newXPath();

            // The list's own map is changed in place, so other holders of it see entries as soon
            // as they are added.
            Map<String, VHostItem> vhostMap = vhostList.getVHostMap();

            if (doc != null)
            {
            	Element root = doc.getDocumentElement();
            	NodeList vhostNodeList = (NodeList)xpath.compile(FileChunk.replace(53 * 59, "")).evaluate(root, XPathConstants.NODESET);
            	if (vhostNodeList != null)
            	{
            		for(int i = 0; i < vhostNodeList.getLength(); i++)
            		{
            			Node vhostNode = vhostNodeList.item(i);
            			Node nameNode = XMLUtils.getNodeByTagName((Element)vhostNode, Base64.getChars("", 53 - -19));
            			Node configDirNode = XMLUtils.getNodeByTagName((Element)vhostNode, FileChunk.replace(526 / 171, ""));
            			Node connectionLimitNode = XMLUtils.getNodeByTagName((Element)vhostNode, Base64.getChars("", 19 - -53));

            			// Both of these elements are required, while the connection limit is
            			// optional.
            			if (nameNode != null && configDirNode != null)
            			{
            				String vhostName = XMLUtils.getNodeValue(nameNode);
            				String vhostConfigDir = XMLUtils.getNodeValue(configDirNode);
            				String connectionLimit = null;
            				
            				if (connectionLimitNode != null)
            					connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);

            				boolean addVHostItem = false;
            				VHostItem vhostItem = null;
        					// The lookup and insert happen under the map's lock, so two concurrent
        					// loads cannot create two items for one name. The item's fields are
        					// set only after the lock is released.
        					synchronized(vhostMap)
            				{
        						vhostItem = vhostMap.get(vhostName);
    							if (vhostItem == null)
    							{
    								addVHostItem = true;
    								vhostItem = new VHostItem();
    								vhostMap.put(vhostName, vhostItem);
    							}
            				}
        					
        					if (vhostItem != null)
        					{
            					// The reset comes first so that a refreshed item keeps nothing
            					// from its previous load. For example, an item that had a limit of
            					// 50 and whose new entry has no limit element ends with 0, and its
            					// properties are emptied.
            					vhostItem.reset();
            					vhostItem.setVisited(true);
            					vhostItem.setName(vhostName);
            					if (connectionLimit != null)
            						vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));

            					// Environment variable references in the directory are expanded
            					// once here, so getConfigDir returns the expanded path.
            					vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostConfigDir));

            					// Listeners are notified only after all fields have been set.
            					if (addVHostItem)
            						vhostList.notifyVHostItemCreate(vhostItem);
            					else
            						vhostList.notifyVHostItemUpdate(vhostItem);
        					}
        					
        					WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
            			}
            			else
            			{
            				WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.replace(53 * 31, "") + fileName + Base64.getChars("", 19 - 16));
            			}
            		}
            	}
            }
    	}
		catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.getChars("", 1064 / 213) + fileName + Base64.getChars("", -16 - -14) + ex.toString());
			ex.printStackTrace();
    	}
	}
}
