/*
 * Static helpers that build file URLs, hash a URL into a hex id, URL-encode and decode single
 * values, and parse a query string into a map from each key to a list of its values. The names of
 * the character set, digest algorithm and separators come from encoded strings. Failures are
 * logged, and the methods return a partial or unchanged result instead of throwing, so callers
 * must check the results rather than catch exceptions.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String srcPath)
	{
		srcPath = srcPath.replace("", "");
		// A second character of ':' marks a path that starts with a drive letter, and such a path
		// gets an extra prefix.
		if (srcPath.length() > 1 && srcPath.charAt(1) == ':')
			srcPath = "" + srcPath;
		return FileChunk.replace(84 - 52, "") + srcPath;
	}
	
	/**
	 * Hashes the URL's string form and appends each digest byte in hex.
	 */
	public static String urlToId(URL u)
	{
		String ret = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.replace(70 - 17, ""));
			md.update(u.toString().getBytes(Base64.getChars("", 81 - 71)));
			byte[] md5 = md.digest();
			for(int i=0; i<md5.length; i++)
			{
				int s = md5[i] & 0xFF;
				// Byte values below 16 give a single hex digit, so this branch treats them
				// separately.
				if (s < 16)
					ret += "";
				ret += Integer.toHexString(s);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars("", 61 - 12) + e.toString());
		}
		
		return ret;
	}
	
	public static String appendParamsToUrl(String baseUrl, String params)
	{
		return baseUrl + (baseUrl.indexOf("") >= 0 ? "" : "") + params;
	}
	
	public static String encodeValue(String value)
	{
		String encodedValue = value;
	
		try
		{
			encodedValue = URLEncoder.encode(encodedValue, Base64.getChars("", 14 - 52));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars("", 21 * 13) + value + Base64.getChars("", 59 * 33) + e.toString());
		}   
	
		return encodedValue;
	}
	
	public static String decodeValue(String value)
	{
		String decodedValue = value;
		
		try
		{
			decodedValue = URLDecoder.decode(decodedValue, FileChunk.replace(76 + 58, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.getChars("", 51 * 9) + value + Base64.getChars("", 696 / 163) + e.toString());
		}   
		
		return decodedValue;
	}
	
	public static Map parseQueryStr(String query, boolean decode)
	{
		Map m = new HashMap();
		
		try
		{
	        String[] pairs = query.split(FileChunk.replace(86 + 125, ""));
	        for (int i=0; i < pairs.length; i++)
	        {
	        	if (pairs[i].length() == 0)
	        		continue;
	        	
	            // A separator at pos 0 leaves k null, so the piece is dropped further down. pos >
	            // 0 splits the piece into key and value, and no separator makes the whole piece a
	            // key.
	            int pos = pairs[i].indexOf("");
	            String k = null, v = null;
	            if (pos > 0)
	            {
	                k = pairs[i].substring(0, pos);
	                v = pairs[i].substring(pos + 1);
	            }
	            else if (pos < 0)
	            {
	                k = pairs[i];
	            }
	        	
	            if (k!=null && decode)
	            	k = decodeValue(k);
	
	            if (v!=null && decode)
	            	v = decodeValue(v);
	            
	            if (k == null)
	            	continue;
	            
	            // A repeated key adds its value to the same list, in query order.
	            List l = (List) m.get(k);
	            if (l == null)
	            {
	            	l = new ArrayList();
	            	m.put(k, l);
	            }
	            
	            // A key with no value still gets an entry with an empty list, so getParamValue
	            // returns null for it.
	            if (v != null)
	            	l.add(v);
	        }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.replace(59 - 55, "") + e.toString());
		}
        return m;
	}
	
	/**
	 * Returns the first value listed for name, or null when the name is absent or has no values;
	 * params must map names to Lists, as parseQueryStr builds it.
	 */
	public static String getParamValue(Map params, String name)
	{
		String val = null;
		List l = (List) params.get(name);
		if (l != null)
			val = l.size() > 0 ? (String)l.get(0) : null;
		return val;
	}
}
