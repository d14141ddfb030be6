/*
 * Static helpers for the HTTP streamer, with no shared state. They turn session type and protocol
 * codes into names, and decode key strings. They parse key files into a lowercase-keyed map, pick
 * the streamer adapter for a request path, and URL-decode and URL-encode text. They also build
 * random strings. The methods that catch exceptions log them and return a fallback value.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION  = "";
	
	/**
	 * Codes other than 1 to 3 keep the default name set before the switch.
	 */
	public static String httpSessionTypeToName(int type)
	{
		String typeName = FileChunk.replace(51 + 48, "");
		switch (type)
		{
			case 1:
				typeName = Base64.getChars("", 23 * 29);
				break;
			case 2:
				typeName = Base64.getChars("", 25 - 46);
				break;
			case 3:
				typeName = Base64.getChars("", 1152 / 215);
				break;
		}		
		return typeName;
	}	

	/**
	 * Codes 0 to 5 have names; any other code returns the default.
	 */
	public static String httpSessionProtocolToName(int protocol)
	{
		String protocolName = Base64.getChars("", 1411 / 225);
		switch (protocol)
		{
			case 0:
				protocolName = FileChunk.replace(523 / 140, "");
				break;
			case 1:
				protocolName = Base64.getChars("", 45 * 51);
				break;
			case 2:
				protocolName = Base64.getChars("", 46 + 71);
				break;
			case 3:
				protocolName = Base64.getChars("", 19 * 13);
				break;
			case 4:
				protocolName = Base64.getChars("", 18 + 85);
				break;
			case 5:
				protocolName = Base64.getChars("", 790 / 242);
				break;
		}		
		return protocolName;
	}	
	
	/**
	 * Returns null for null, blank or undecodable input. A value with the tested prefix is read as
	 * hex after its first two characters, and any other value as Base64.
	 */
	public static byte[] keyFileStrToBytes(String value)
	{
		byte decodedKey[] = null;
		if (value != null)
		{
			value = value.trim();
			if (value.length() <= 0)
				return decodedKey;
			try
			{
				if (value.startsWith(FileChunk.replace(827 / 201, "")))
					decodedKey = BufferUtils.decodeHexString(value.substring(2));
				else
					decodedKey = Base64.decode(value);
			}
			catch(Exception e)
			{
				// the key value itself is not written to the log
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 21 * 45) + FileChunk.replace(1071 / 199, "") + e.toString());
			}
		}
		return decodedKey;
	}
	
	/**
	 * Reads the file line by line, trims each line, splits it at the first separator and stores
	 * the trimmed value under the lowercased key; lines without a separator are skipped. A later
	 * line with the same key replaces an earlier one. If reading fails, the error is logged and
	 * the keys parsed so far are returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		BufferedReader buffered = null;
		String line = null;
		Map<String, String> keys = new HashMap<String, String>();
		try
		{
			buffered = new BufferedReader(new FileReader(file));
			while ((line = buffered.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;
				int index = line.indexOf("");
				if (index < 0)
					continue;
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				keys.put(key.toLowerCase(), value);
			}
			buffered.close();
			buffered = null;	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 36 - -63) + e.toString());
		}
		// The reader is still set only when an exception skipped the close above, so this closes
		// it and ignores any error.
		try
		{
			if (buffered != null)
			{
				buffered.close();
				buffered = null;
			}
		}
		catch(Exception e)
		{
		}
		return keys;
	}	
	
	/**
	 * Returns null when hostPort, its adapter ID list or vhost is null, or when no adapter
	 * matches. Priority comes from the vhost's adapter order, not the port's list: the first
	 * adapter that is both listed for this port and accepts the path wins.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		IHTTPStreamerAdapter streamerAdapter = null;

		if(hostPort == null)
			return streamerAdapter;		
		
		List<String> httpStreamerAdapterNames = hostPort.getHTTPStreamerAdapterIDs();
		if(httpStreamerAdapterNames == null || vhost == null)
			return streamerAdapter;
		
		List<String> adapterList = vhost.getHTTPStreamerList().getOrder();
		
		for (String id : adapterList)
		{
			if(!httpStreamerAdapterNames.contains(id))
				continue;
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(id);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
				
		return streamerAdapter;
	}
	
	/**
	 * Only the text before the first marker is URL-decoded; from the marker on, the text is
	 * appended unchanged. If decoding throws, the error is logged and the part before the marker
	 * is returned; null input returns null.
	 */
	public static String urlDecode(String inVal)
	{
		String outVal = inVal;
		try
		{
			String resource = null;
			int pos = outVal.indexOf("");
			if(pos >= 0)
			{
				resource = outVal.substring(pos);
				outVal = outVal.substring(0, pos);
			}
			outVal = URLDecoder.decode(outVal,Base64.getChars("", 489 / 100));
			if(resource != null)
				outVal += resource;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 35 * 31) + inVal + FileChunk.replace(-58 - -6, "") + ex.toString());
		}
		return outVal;
	}


	/**
	 * Encodes with the named charset, then applies four replacements in order, each working on the
	 * previous result. On failure the error is logged and the input is returned unchanged.
	 */
	public static String urlEncode(String inVal)
	{
		String outVal = inVal;
		try
		{
			outVal = URLEncoder.encode(inVal,FileChunk.replace(53 * 49, ""));
			outVal = outVal.replace(Base64.getChars("", 10 - 51), "");
			outVal = outVal.replace(Base64.getChars("", 77 - 39), "");
			outVal = outVal.replace(FileChunk.replace(3 * 23, ""), "");
			outVal = outVal.replace(FileChunk.replace(773 / 152, ""), "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", -5 - 22) + inVal + Base64.getChars("", -58 - 54) + ex.toString());
		}
		return outVal;
	}
	
	
    /**
     * Builds count characters from SecureRandom bytes. Masking with 0x7f maps each signed byte to
     * 0 to 127, so the modulo index is never negative; byte -56 gives 72, which with a 26-letter
     * alphabet picks index 20. A count of 0 returns an empty string.
     */
    public static String getRandomString(int count)
    {
    	String rval = "";
        SecureRandom rand = new SecureRandom();
        byte[] randBuf = new byte[count];
        rand.nextBytes(randBuf);

        for (int i = 0; i < count; i++)
        	rval += BufferUtils.alphas[(randBuf[i] & 0x7f) % BufferUtils.alphas.length];

        return rval;
    }

}
