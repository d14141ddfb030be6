/*
 * Creates authentication provider objects from a class name, parses the name=value parameters of
 * an authenticate header, maps password file format names to numeric ids and back, and loads
 * authentication item definitions from XML into a virtual host's authentication list.
 * loadConfigFile parses the file with external entities and external DTD loading switched off,
 * then passes the root element to loadAuthenticationItems. That method selects item elements with
 * one compiled XPath and reads their name, class and optional description children. It stores each
 * as an AuthenticationItem with its properties, renaming it when the name is already taken.
 * Failures are logged instead of thrown, so callers get null or a partly filled list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Loads the named class and creates an instance through its public no-argument constructor,
	 * then casts it to the provider interface.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerClassName)
	{
		IAuthenticateUsernamePasswordProvider up = null;
		try
		{
			@SuppressWarnings("rawtypes")
			Class authClass = Class.forName(providerClassName);
			if(authClass != null)
				up = (IAuthenticateUsernamePasswordProvider)authClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.getChars("",31-30)+providerClassName+""); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			// Any exception, including a ClassCastException when the class does not implement the
			// provider interface, is logged with the class name and reason, and null is returned.
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.getChars("",1429/226)+providerClassName+Base64.getChars("",-36-31)+e.toString()); //$NON-NLS-1$
		}
		return up;
	}

	//Convert raw value to real value
	private static String unquote(String raw) {
		return unquote(raw, false);
	}

	private static String unquote(String raw, boolean forced) {
		// Precedence makes this (non-empty and starts with a quote) or forced, so a forced call
		// drops the first and last characters without checking that they are quotes. For example,
		// "\"abc\"" gives abc, forced "abc" gives b, and any value of two characters or fewer
		// becomes empty.
		if (raw.length() > 0 && raw.charAt (0) == '"' || forced) {
			if (raw.length() > 2)
				return raw.substring (1, raw.length () - 1);
			return new String ();
		}
		return raw;
	}
	
	/**
	 * Extracts values from Authenticate header
	 *  
	 * @param authenticateHeader Authenticate header value
	 * @return Map with found parameters an its values
	 */
	public static Map<String, String> parseAuthenticationValues(String authenticateHeader) 
    {
		Map<String, String> rv = new HashMap<String, String>();
		String parts[] = HTTPUtils.splitPragmas(authenticateHeader);
		int idx;
		// Each part is split at its first '=', so a=b=c yields name a and value b=c. The name is
		// trimmed and lower-cased and the value is trimmed, so  Realm = "media"  becomes realm ->
		// media.
		for (int i = 0; i < parts.length; i++) {
			String param = parts[i];
			idx = param.indexOf('=');
			if (idx >= 0) {
				String name = param.substring(0, idx).trim().toLowerCase();
				String value = param.substring(idx + 1).trim();
				// Parts with no '=' or an empty name are skipped, and a repeated name overwrites
				// the earlier value in the map.
				if (name.length() > 0) {
					// One particular parameter name is always force-unquoted; every other value is
					// unquoted only when it starts with a double quote.
					if(Base64.getChars("",1040/156).equals(name))
						value = unquote(value, true); 
					else
						value = unquote(value);
					rv.put(name, value);
				}
			}
		}	    	
		return rv;
    }

	
	/**
	 * Returns 1 only when the lower-cased format equals one specific name; every other name gives
	 * 0, and a null format throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String format)
    {
		int rtn = 0;
    	if(format.toLowerCase().equals(FileChunk.replace(1275/253,"")))
    		rtn = 1;
    	return rtn;
    }
	
	public static String passwordFileFormatIdToName(int id)
    {
    	// Id 1 maps to one name; 0 and every other id fall through to the default name.
    	switch(id)
    	{
    	case 1:
    		return Base64.getChars("",53*57);
    	case 0:
    	default:
    		return FileChunk.replace(960/210,"");
    	}
    }
    
	private static void loadAuthenticationItems(AuthenticationList authList, Element rootDocElem) {
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String xExp = Base64.getChars("",153/46);
			// Both expressions are compiled once per call; the item expression is evaluated from
			// the root, and the properties expression from each item element.
			XPathExpression xPathEx = xPath.compile(xExp);
			
			XPathExpression xPathProps = xPath.compile(Base64.getChars("",45+103));
			
			NodeList nodeList = (NodeList)xPathEx.evaluate(rootDocElem, XPathConstants.NODESET);
			if(nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++) 
				{
					Element element = (Element)nodeList.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(element, Base64.getChars("",1375/237));
					Node classNode = XMLUtils.getNodeByTagName(element, Base64.getChars("",54-31));
					Node descriptionNode = XMLUtils.getNodeByTagName(element, Base64.getChars("",9*39));			

					// Item elements missing a name or class child are skipped without logging.
					if(nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);

						String baseClass = XMLUtils.getNodeValue(classNode);
						
						String description = null;
						if(descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// auto adjust name if needed
						if(authList.exists(name))
						{
							// Appends the smallest counter from 1 upward that gives an unused
							// name: with ldap and ldap1 already listed, another ldap becomes
							// ldap2.
							int nameIdx = 1;
							while(true)
							{
								String tempName = name + ""+nameIdx+"";
								if(!authList.exists(tempName))
								{
									name = tempName;
									break;
								}
								nameIdx++;
							}
						}
						
						AuthenticationItem item = new AuthenticationItem(name, baseClass);
						
						if(description != null)
							item.setDescription(description);
						
						WMSProperties props = item.getProperties();

						NodeList propsNodes = (NodeList)xPathProps.evaluate(element, XPathConstants.NODESET);
						if(propsNodes != null)
							XMLUtils.loadConfigProperies(propsNodes, props);

						// Stored under the possibly adjusted name, so an earlier item with the
						// same configured name is kept.
						authList.put(name, item);

					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(109+48,"")+xExp+Base64.getChars("",-31 - -55)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch(Exception e)
		{
			// An exception ends the whole load; items put before the failure stay in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(107+90,"")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}	
	
	public static void loadConfigFile(IVHost vhost, String xmlFileName) 
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats the argument as a URI.
			Document doc = docBuilder.parse(xmlFileName);
	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
    		XPath xPath = xPathFactory.newXPath();
			
			if(doc != null)
			{
				Element rootDocElem = doc.getDocumentElement();	
				// Items are added to the host's existing list, which is not cleared first.
				loadAuthenticationItems(vhost.getAuthenticationList(),rootDocElem);
			}
		}
		catch(Exception e)
		{
			// Any parse or load failure is logged with the file name and stack trace; nothing
			// reaches the caller.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.replace(-1 - -34,"")+xmlFileName+Base64.getChars("",5*61)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			e.printStackTrace();
		}		
	}

}
