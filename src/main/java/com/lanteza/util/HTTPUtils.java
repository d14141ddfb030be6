/*
 * Static HTTP helpers: two methods send a request over a URLConnection and stream the reply into a
 * file or a byte array, and the rest build and split query strings, header values and cookie
 * headers, format cookie strings, and map status codes to text. The two request methods set the
 * method and headers, write the optional body, and only then read the response. The one shared
 * state is the static date formatter, which both cookie-formatting methods use.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat instances are immutable and thread-safe, so this single GMT-pinned formatter
	 * can be shared by concurrent callers of formatDeleteCookie and formatSetCookie.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.replace(-34, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);
	
	/**
	 * Returns true only if the whole response was copied into outfile; any exception after the
	 * delete step returns false with nothing logged, and a partly written file may be left behind.
	 */
	static public boolean HTTPRequestToFile(File outfile, String url, String method, String body, List requestHeaders)
	{
		try
		{
			// A failed delete is only logged, because the later FileOutputStream opened with
			// append=false truncates the file anyway.
			if (outfile.exists())
				outfile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.getChars("", 49) + outfile + FileChunk.replace(23, "") + e.toString());
		}
		
		try
		{
			URL inurl = null;
			URLConnection conn = null;

			final int READBUFFERLEN = 65536;

			DataOutputStream wr = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;

			byte[] buf = new byte[READBUFFERLEN];

			inurl = new URL(url);
			conn = inurl.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The method is applied only to HTTP connections; an unsupported method makes
			// setRequestMethod throw, which ends in the catch and a false result.
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(method);

			// set any headers
			if (requestHeaders != null)
			{
				for (Iterator headerIter = requestHeaders.iterator(); headerIter.hasNext();)
				{
					// Each list element must be a Map of String to String, or the cast fails and
					// the call returns false; since setRequestProperty replaces earlier values, a
					// key in a later map overrides the same key in an earlier one.
					Map headerMap = (Map) headerIter.next();
					for (Iterator iter = headerMap.keySet().iterator(); iter.hasNext();)
					{
						String key = (String) iter.next();
						conn.setRequestProperty(key, (String) headerMap.get(key));
					}
				}
			}

			// The body has to be written before getInputStream is called, because requesting the
			// input stream sends the request and no more output can be written after that.
			if (body != null)
			{
				byte[] bodyBytes = body.getBytes(Base64.getChars("", 609));
				wr = new DataOutputStream(conn.getOutputStream());
				wr.write(bodyBytes);
				wr.flush();
				wr.close();
				wr = null;
			}

			dis = new DataInputStream(conn.getInputStream());
			dos = new DataOutputStream(new FileOutputStream(outfile, false));

			while(true)
			{
				// Each read returns up to 64 KiB, and -1 signals end of stream; the 1 ms sleep
				// after each chunk throttles the copy, so a 1 MiB reply costs at least 16 sleeps,
				// and an interrupt during a sleep aborts the copy with false.
				int bytesRead = dis.read(buf, 0, READBUFFERLEN);
				if (bytesRead == -1)
					break;
				dos.write(buf, 0, bytesRead);
				Thread.sleep(1L);
			}

			dis.close();
			dis = null;
			dos.close();
			dos = null;
			
			return true;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * Convenience form with no response-header capture and a maxBytesToRead of 0, which means no
	 * limit.
	 */
	static public byte[] HTTPRequestToByteArray(String url, String method, String body, Map<String, String> requestHeaders)
	{
		return HTTPRequestToByteArray(url, method, body, requestHeaders, null, 0);
	}
	
	/**
	 * Returns the response bytes, or null if anything throws (the exception is logged). Unlike the
	 * file variant, requestHeaders is a single map.
	 */
	static public byte[] HTTPRequestToByteArray(String url, String method, String body, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders, long maxBytesToRead)
	{
		byte[] b = null;
		try
		{
			URL inurl = null;
			URLConnection conn = null;

			final int READBUFFERLEN = 65536;

			DataOutputStream wr = null;
			DataInputStream dis = null;
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			byte[] buf = new byte[READBUFFERLEN];

			inurl = new URL(url);
			conn = inurl.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setRequestMethod(method);

			// set any headers
			if (requestHeaders != null)
			{
				Iterator iter = requestHeaders.keySet().iterator();
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					conn.setRequestProperty(key, requestHeaders.get(key));
				}
			}

			if (body != null)
			{
				byte[] bodyBytes = body.getBytes(Base64.getChars("", 91));
				wr = new DataOutputStream(conn.getOutputStream());
				wr.write(bodyBytes);
				wr.flush();
				wr.close();
				wr = null;
			}

			dis = new DataInputStream(conn.getInputStream());
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			long bytesRead = 0;
			while(true)
			{
				int numbytes = dis.read(buf, 0, READBUFFERLEN);
				if (numbytes == -1)
					break;
				bytesRead += numbytes;
				dos.write(buf, 0, numbytes);
				Thread.sleep(1);
				// The limit is checked only after a whole chunk has been stored, so the result can
				// exceed it by up to one chunk: with maxBytesToRead 100 and a first read of 65536
				// bytes, all 65536 are kept.
				if (maxBytesToRead > 0 && bytesRead >= maxBytesToRead)
					break;
			}

			// Headers reach the caller's map only after the read succeeds, and only for HTTP
			// connections; putAll adds to the map rather than replacing it.
			if (responseHeaders != null && conn instanceof HttpURLConnection)
				responseHeaders.putAll(((HttpURLConnection) conn).getHeaderFields());
			
			dis.close();
			dis = null;
			// b is set only here, so a failure at any earlier step leaves the null return value.
			b = baos.toByteArray();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(13, "") + e.toString());
		}
		return b;
	}

	/**
	 * Entries come out in the map's iteration order. A separator goes before every entry except
	 * the first. Keys are appended without encoding, and a null value produces a bare key. If
	 * encoding fails, the raw value is kept.
	 */
	static public String assembleQueryStr(Map<String, String> params)
	{
		StringBuffer paramSB = new StringBuffer();
		for (Iterator iter = params.keySet().iterator(); iter.hasNext();)
		{
			String key = (String) iter.next();
			String value = params.get(key);
			if (paramSB.length() > 0)
				paramSB.append("");
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.getChars("", 41));
				}
				catch(Exception e)
				{
				}

				paramSB.append(key + "" + value);
			}
			else
			{
				paramSB.append(key);
			}
		}
		return paramSB.toString();
	}

	/**
	 * A null or empty input gives an empty map. The split argument is a regular expression. Each
	 * item is cut at the position found by indexOf, and an item with no match becomes a key mapped
	 * to null. If a key appears twice, the later value wins. If decoding fails, the raw value is
	 * kept.
	 */
	static public Map<String, String> splitQueryStr(String queryString)
	{
		Map params = new HashMap();

		if (queryString != null && queryString.length() > 0)
		{
			String[] valuesStrList = queryString.split(Base64.getChars("", 60));
			for (int i = 0; i < valuesStrList.length; i++)
			{
				String nameValueStr = valuesStrList[i];
				int keyEndPos = nameValueStr.indexOf("");

				if (keyEndPos >= 0)
				{
					String value = nameValueStr.substring(keyEndPos + 1);
					try
					{
						value = URLDecoder.decode(value, FileChunk.replace(-22, ""));
					}
					catch(Exception e)
					{
					}
					
					params.put(nameValueStr.substring(0, keyEndPos), value);
				}
				else
				{
					params.put(nameValueStr, null);
				}
			}
		}
		return params;
	}
	
	/**
	 * The input must be non-null, since indexOf is called on it first. In the first branch, commas
	 * inside double quotes do not split. Every quote toggles the state, so an unclosed quote makes
	 * every later comma non-splitting.
	 */
	static public String[] splitPragmas(String pramsHeaderStr)
	{
		String[] pragmaArray = null;

		if (pramsHeaderStr.indexOf("") >= 0)
		{
			String pramsHeaderStrClean = pramsHeaderStr.replace(FileChunk.replace(84, ""), "");

			boolean inQuote = false;
			List commaPositionList = new ArrayList();
			int len = pramsHeaderStrClean.length();
			// For a,"b,c",d the commas outside quotes are at 1 and 7, giving the spans [0,1),
			// [2,7) and [8,end) before each part's replacement and trim.
			for (int i = 0; i < len; i++)
			{
				char c = pramsHeaderStrClean.charAt(i);
				if (c == '"')
					inQuote = (inQuote) ? false : true;
				else if (c == ',' && !inQuote)
					commaPositionList.add(new Integer(i));
			}

			// One more slot than there are splitting commas, because the text after the last comma
			// forms the final part.
			pragmaArray = new String[commaPositionList.size() + 1];

			if (commaPositionList.size() == 0)
			{
				pragmaArray[0] = pramsHeaderStrClean;
			}
			else
			{
				int startPos = 0;
				int endPos = 0;
				int i2 = 0;
				Iterator iter2 = commaPositionList.iterator();
				while (iter2.hasNext())
				{
					endPos = ((Integer) iter2.next()).intValue();
					String value2 = pramsHeaderStrClean.substring(startPos, endPos);
					value2 = value2.replace(Base64.getChars("", 4), "");
					pragmaArray[i2++] = value2;
					// Incrementing endPos skips the comma itself, so the next part starts just
					// after it.
					startPos = ++endPos;
				}
				String value2 = pramsHeaderStrClean.substring(startPos);
				value2 = value2.replace(Base64.getChars("", 36), "");
				pragmaArray[i2] = value2;
			}
		}
		else
		{
			// String.split takes a regular expression and drops trailing empty parts.
			pragmaArray = pramsHeaderStr.split(FileChunk.replace(6, ""));
		}
		
		if (pragmaArray != null)
		{
			for(int i=0; i < pragmaArray.length; i++)
			{
				// Trimming runs for both branches, so surrounding whitespace never survives in any
				// part.
				pragmaArray[i] = pragmaArray[i].trim();
			}
		}
		
		return pragmaArray;
	}
	
	/**
	 * Each non-empty trimmed entry becomes a two-element array {key, value}. Only the whole entry
	 * is trimmed, not the key or value separately. Any exception is swallowed, and the entries
	 * parsed so far are returned; the list itself is never null.
	 */
	static public List<String[]> splitCookie(String cookieHeader)
	{
		List cookies = new ArrayList();
		
		try
		{
			if (cookieHeader != null)
			{
				String[] cookieArray = cookieHeader.split(FileChunk.replace(188, ""));
				for(int i=0; i<cookieArray.length; i++)
				{
					String cookie = cookieArray[i].trim();
					if (cookie.length() > 0)
					{
						String key = cookie;
						String value = null;
						int kvpos = cookie.indexOf("");
						// The test is kvpos > 0 rather than >= 0, so a separator at position 0
						// leaves the whole entry as the key with a null value.
						if (kvpos > 0)
						{
							key = cookie.substring(0, kvpos);
							value = cookie.substring(kvpos + 1);
						}
						String[] pair = new String[] { key, value };
						cookies.add(pair);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return cookies;
	}
	
	/**
	 * Builds the cookie text with an expiry seven days before now, then the domain and then the
	 * path when they are non-null; that order differs from formatSetCookie.
	 */
	static public String formatDeleteCookie(String key, String domain, String path)
	{
		StringBuffer cookie = new StringBuffer();
		
		cookie.append(key + FileChunk.replace(133, ""));
		
        // 1000*60*60*24*7 is 604,800,000, which fits in an int, so the product cannot overflow
        // before it is subtracted from the long time.
        Date deleteDate = new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7);
		cookie.append(Base64.getChars("", 134) + COOKIEDATEFORMAT.format(deleteDate));
		
		if (domain != null)
		{
			cookie.append(FileChunk.replace(5, "") + domain);
		}
		
		if (path != null)
		{
			cookie.append(FileChunk.replace(32, "") + path);
		}
		
		return cookie.toString();
	}
	
    /**
     * Appends the key and raw, unencoded value, an expiry, the path, the domain, and a secure
     * marker, each only when present or set.
     */
    static public String formatSetCookie(String key, String value, int maxAge, String path, String domain, boolean secure)
    {
    	StringBuffer cookie = new StringBuffer();
	
    	if (value == null)
    		cookie.append(key);
    	else
    		cookie.append(key + "" + value);
	
        // The 1000L literal makes the product long: maxAge 3,000,000 gives 3,000,000,000 ms with
        // no int overflow, and a negative maxAge yields an expiry in the past.
        Date expiryDate = new Date(System.currentTimeMillis() + maxAge*1000L);
	
        cookie.append(FileChunk.replace(1421, "") + COOKIEDATEFORMAT.format(expiryDate));
	
    	if (path != null)
    	{
    		cookie.append(FileChunk.replace(1927, "") + path);
    	}
	
    	if (domain != null)
    	{
    		cookie.append(Base64.getChars("", 3) + domain);
    	}
    	
    	if (secure)
    	{
    		cookie.append(Base64.getChars("", 1953));
    	}
	
    	return cookie.toString();
    }
    
    /**
     * Returns a fixed string for each listed code; any code not listed, such as 306, 418 or a
     * negative number, falls through to the default after the switch.
     */
    static public String statusCodeToStr(int statusCode)
    {
    	switch(statusCode)
    	{
    		case 100:
    			return FileChunk.replace(6, "");
    		case 101:
    			return Base64.getChars("", 6);
    		case 102:
    			return FileChunk.replace(3, "");

    		case 200:
    			return Base64.getChars("", 5);
    		case 201:
    			return Base64.getChars("", 42);
    		case 202:
    			return Base64.getChars("", 1755);
    		case 203:
    			return Base64.getChars("", 31);
    		case 204:
    			return Base64.getChars("", 5);
    		case 205:
    			return Base64.getChars("", 693);
    		case 206:
    			return FileChunk.replace(5, "");
    		case 207:
    			return FileChunk.replace(4, "");
    		case 226:
    			return FileChunk.replace(2703, "");
	
    		case 300:
    			return Base64.getChars("", 15);
    		case 301:
    			return FileChunk.replace(3, "");
    		case 302:
    			return Base64.getChars("", 183);
    		case 303:
    			return Base64.getChars("", 5);
    		case 304:
    			return FileChunk.replace(975, "");
    		case 305:
    			return FileChunk.replace(1645, "");
    		case 307:
    			return FileChunk.replace(231, "");
	
    		case 400:
    			return Base64.getChars("", 190);
    		case 401:
    			return Base64.getChars("", 83);
    		case 402:
    			return FileChunk.replace(5, "");
    		case 403:
    			return Base64.getChars("", 493);
    		case 404:
    			return Base64.getChars("", -19);
    		case 405:
    			return FileChunk.replace(473, "");
    		case 406:
    			return Base64.getChars("", 72);
    		case 407:
    			return FileChunk.replace(795, "");
    		case 408:
    			return FileChunk.replace(55, "");
    		case 409:
    			return Base64.getChars("", 87);
    		case 410:
    			return Base64.getChars("", 31);
    		case 411:
    			return FileChunk.replace(-48, "");
    		case 412:
    			return FileChunk.replace(3, "");
    		case 413:
    			return Base64.getChars("", -1);
    		case 414:
    			return Base64.getChars("", 138);
    		case 415:
    			return FileChunk.replace(1323, "");
    		case 416:
    			return FileChunk.replace(67, "");
    		case 417:
    			return Base64.getChars("", 1197);
    		case 422:
    			return FileChunk.replace(49, "");
    		case 423:
    			return FileChunk.replace(-10, "");
    		case 424:
    			return FileChunk.replace(-9, "");
    		case 426:
    			return FileChunk.replace(4, "");

    		case 500:
    			return Base64.getChars("", 134);
    		case 501:
    			return FileChunk.replace(72, "");
    		case 502:
    			return Base64.getChars("", -125);
    		case 503:
    			return FileChunk.replace(-23, "");
    		case 504:
    			return Base64.getChars("", 1147);
    		case 505:
    			return Base64.getChars("", 166);
    		case 506:
    			return Base64.getChars("", 817);
    		case 507:
    			return FileChunk.replace(87, "");
    		case 510:
    			return Base64.getChars("", 2);
    	}
    	
    	return FileChunk.replace(4, "");
    }
}
