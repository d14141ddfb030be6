/*
 * Parses a response held in a byte buffer. The code finds the blank-line terminator, skips leading
 * zero bytes and splits the header block into lines. The first line is split into protocol, status
 * and reason; the remaining lines become headers stored under lowercase names. Three headers also
 * fill contentLength, userAgent and contentType. parseMessage then copies the body, but only if
 * the buffer already holds all of it. The static getResponseLength runs the same scan without
 * building an object, so a caller can tell how many bytes a complete response needs before parsing
 * it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Each name maps to a list so that repeated headers keep every value in arrival order.
	 */
	private Map<String, List<String>>	headers 		= new HashMap<String, List<String>> ();
	/**
	 * Counted from transportBufferPos, including the four terminator bytes and any leading zero
	 * bytes that were skipped.
	 */
	private int 						headerLength	= 0;
	private int 						contentLength	= 0;
	private String 						userAgent 		= "";
	private String 						contentType 	= "";
	private String 						requestUri		= "";
	private byte[]						body			= null;

	String protocol		= FileChunk.replace(185/34, "");
	String statusCode	= Base64.getChars("",1433/229);
	String response		= Base64.getChars("",11*51);
	
	/**
	 * Inserted into every error message so log lines can be traced to the owning connection. It
	 * can be set through setLoggingContext.
	 */
	String loggingContext = FileChunk.replace(-19- -64, "");
	
	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
		
	}
	
	public void parseMessage(byte transportBuffer[], int transportBufferPos, int transportBufferLen)
	{
		try
		{
			parseHeaders(transportBuffer, transportBufferPos, transportBufferLen);
			
			// The body is copied only when the whole declared length is present. With 200 buffered
			// bytes and headerLength 150, a contentLength of 50 copies bytes 150 to 199. A
			// contentLength of 60 leaves body unset.
			if (contentLength > 0 && contentLength <= transportBufferLen - headerLength)
			{
				body = new byte[contentLength];
				System.arraycopy(transportBuffer, transportBufferPos+headerLength, body, 0, body.length);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("",2-46)+loggingContext+FileChunk.replace(24+28, "")+e.toString());
		}
	}
	
	public boolean containsHeader(String headerName)
	{
		// Lowercases the name to match how parseHeaders stores ordinary header names.
		return headers.containsKey(headerName.toLowerCase());
	}

	public int getCSeq()
	{
		// Returns -1 when the header is missing or its trimmed value is not an integer.
		int result = -1;
		
		String cSeq = getHeader(Base64.getChars("",708/199));
		
		try
		{
			if (cSeq != null)
				result = Integer.parseInt(cSeq.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("",51*19)+loggingContext+Base64.getChars("",1226/176)+e.toString());
		}
		
		return result;
	}

	public byte [] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		// Returns null when there is no body or decoding with the fixed charset name fails.
		String bodyStr = null;
		
		try
		{
			if (body != null)
				bodyStr = new String(body, FileChunk.replace(13+92, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("",-54-33)+loggingContext+FileChunk.replace(670/152, "")+e.toString());
		}
		
		return bodyStr;
	}

	private final void addHeader( String name, String value )
	{
		List<String> values = headers.get(name);
		if (values == null)
		{
			values = new ArrayList<String>();
			headers.put(name,values);
		}
		values.add(value);
	}
	
	/**
	 * Only the first value is returned, and the name must match the stored key exactly, with no
	 * case folding.
	 */
	private final String headerValue(String name)
	{
		List<String> values = headers.get(name);

		if ((values != null))
			return values.get(0);

		return null;
	}
	
	private final String headerValueAt(String name, int index)
	{
		List<String> values = headers.get(name);

		// Returns null for an index past the last value.
		if ((values != null) && (index < values.size()))
			return values.get(index);

		return null;
	}
	
	private final int countHeaderValues(String name)
	{
		List<String> values = headers.get(name);

		if (values != null)
			return values.size();

		return 0;
	}

	/**
	 * The id is the trimmed text before the first separator in the header's first value, or null
	 * when the header is absent.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		String sessionHeader = headerValue(Base64.getChars("",328/47));
		if (sessionHeader != null)
		{
			String []sessionHeaderParts = sessionHeader.split(Base64.getChars("",58-21));
			if (sessionHeaderParts.length > 0)
				sessionId = sessionHeaderParts[0].trim();
		}

		
		return sessionId;
	}

	/**
	 * Returns milliseconds: a value of 60 becomes 60000. The result is 0 when the header or the
	 * parameter is missing or the number does not parse. Only the first matching part is read,
	 * because of the break.
	 */
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		
		String sessionHeader = headerValue(Base64.getChars("",33-18));
		if (sessionHeader != null)
		{
			String []sessionHeaderParts = sessionHeader.split(FileChunk.replace(87+86, ""));
			if (sessionHeaderParts.length > 0)
			{
				for(int i=0; i<sessionHeaderParts.length; i++)
				{
					String sessionHeaderPart = sessionHeaderParts[i].trim();
					if (sessionHeaderPart.toLowerCase().startsWith(FileChunk.replace(15*49, "")))
					{
						int equalsPos = sessionHeaderPart.indexOf("");
						if (equalsPos >=0 )
						{
							String sessionTimeoutStr = sessionHeaderPart.substring(equalsPos+1).trim();
							try
							{
								sessionTimeout = Integer.parseInt(sessionTimeoutStr) * 1000;
							}
							catch (Exception e)
							{
								
							}
						}
						
						break;
					}
				}
			}
		}

		
		return sessionTimeout;
	}
	
	/**
	 * Unlike getHeader, this passes the name through unchanged, so it must already be lowercase to
	 * find ordinary headers.
	 */
	public int getHeaderCount(String name)
	{
		return countHeaderValues(name);
	}
	
	public String getHeader(String name)
	{
		return headerValue(name.toLowerCase());
	}

	public String getHeader(String name, int pos)
	{
		return headerValueAt(name.toLowerCase(), pos);
	}

	public List<String> getHeaderList(String name)
	{
		// Returns the stored list itself, not a copy, and does not lowercase the name.
		return headers.get(name);
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return requestUri;
	}

	public int getStatus()
	{
		// Returns 0 when the status token is not a number, for example before any successful
		// parse.
		int status = 0;
		
		try
		{
			status = Integer.parseInt(statusCode);
		}
		catch (Exception e){}
		
		return status;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(protocol+" "+statusCode+" "+response+"\n");
		
		// Walks a HashMap, so headers come out in no fixed order, including the entries added from
		// the status line.
		Iterator<String> keyIterator = headers.keySet().iterator();
		while(keyIterator.hasNext())
		{
			String key = keyIterator.next();
			List<String> valueList = headers.get(key);
			Iterator<String> valueIterator = valueList.iterator();
			while(valueIterator.hasNext())
			{
				String value = valueIterator.next();
				sb.append(key + FileChunk.replace(51*17, "") + value+"\n");
			}
		}

		return sb.toString();

	}
	
	/**
	 * Resets the two length fields, then fills headers, status fields and the three extracted
	 * values. If no terminator is found, it returns and leaves the other fields as they were.
	 */
	private final void parseHeaders(byte transportBuffer[], int transportBufferPos, int transportBufferLen)
	{
		headerLength = 0;
		contentLength = 0;
		String [] headerLines = null;
		byte[] headerBytes = null;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// The logger is dropped when debug is off, so the per-line debug strings are never built.
		if (!logger.isDebugEnabled())
			logger = null;
		
		// Stops three bytes early so that i+3 stays inside the buffer. For "AB\r\n\r\n" (length 6)
		// the match is at i=2, giving headerLength 6.
		for(int i=0; i<transportBufferLen-3; i++)
		{
			if (transportBuffer[transportBufferPos +i]=='\r')
			{
				if (transportBuffer[transportBufferPos +i]=='\r' && transportBuffer[transportBufferPos +i+1]=='\n' && transportBuffer[transportBufferPos +i+2]=='\r' && transportBuffer[transportBufferPos +i+3]=='\n')
				{
					headerLength = i+4;
					break;
				}
			}
		}
		
		if (headerLength <=0)
			return;
		
		int nextSegment = 0;
		int segLen = 0;
		
		// remove preceding nulls from message
		for(int i=0; i<headerLength; i++)
		{
			if (transportBuffer[transportBufferPos +i]!=0)
			{
				nextSegment = i;
				break;
			}
		}	
		
		segLen = headerLength-nextSegment;
		headerBytes = new byte[segLen];
		
		System.arraycopy(transportBuffer, transportBufferPos+nextSegment, headerBytes, 0, headerBytes.length);

		try
		{
			// Replace \r by \n to avoid \r\n splitted in two lines
			headerLines = new String(headerBytes, Base64.getChars("",62-56)).replace(FileChunk.replace(19*9, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.replace(24- -37, "")+loggingContext+Base64.getChars("",14-15)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (headerLines != null)
		{
			for(int i=0; i<headerLines.length; i++)
			{
				// Blank lines produced by splitting on normalized line ends are skipped.
				if (headerLines[i].length()==0)
					continue;
				else if (i==0)
				{
					try
					{
						String []results = headerLines[i].split(" ");
						// The reason phrase keeps only the third space-separated token. "RTSP/1.0
						// 404 Not Found" gives response "Not". Lines with fewer than three tokens
						// are logged and the defaults stay.
						if (results.length >= 3)
						{
							String resultProtocol = results[0];
							String resultStatusCode= results[1];
							String resultResponse = results[2];
							addHeader(Base64.getChars("",-33- -1), headerLines[i]);
							addHeader(Base64.getChars("",-33- -55), resultProtocol);
							addHeader(Base64.getChars("",-1- -43), resultStatusCode);
							addHeader(FileChunk.replace(489/130, ""), resultResponse);
			
							this.protocol = resultProtocol;
							this.statusCode = resultStatusCode;
							this.response = resultResponse;
							
							if (logger != null)
							{
								logger.debug(Base64.getChars("",785/231)+headerLines[i]);
								logger.debug(Base64.getChars("",47*55)+resultProtocol);
								logger.debug(Base64.getChars("",7-47)+resultStatusCode);
								logger.debug(FileChunk.replace(11*49, "")+resultResponse);
							}
							
							requestUri = results[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.replace(18-56, "")+loggingContext+Base64.getChars("",11-9)+headerLines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.replace(57*39, "")+loggingContext+FileChunk.replace(9*21, "")+headerLines[i]+FileChunk.replace(43- -35, "")+e.toString());
					}
				}
				else
				{
					try
					{
						// Only lines that split into exactly two parts become headers; other lines
						// are dropped silently.
						String []results = headerLines[i].split(Base64.getChars("",125/37));
						if (results.length != 2)
							results = headerLines[i].split("");
						
						if (results.length == 2)
						{
							addHeader(results[0].toLowerCase(), results[1]);
							if (logger != null)
								logger.debug(FileChunk.replace(53+110, "")+results[0].toLowerCase()+FileChunk.replace(83-43, "")+results[1]);
							// An unparsable length throws here, and the error is logged for this
							// line only. The header has already been added, and contentLength
							// keeps its earlier value.
							if (results[0].equalsIgnoreCase(Base64.getChars("",17*19)))
								contentLength = Integer.parseInt(results[1]);
							else if (results[0].equalsIgnoreCase(Base64.getChars("",-14+124)))
								userAgent = results[1];
							else if (results[0].equalsIgnoreCase(Base64.getChars("",59*49)))
								contentType = results[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.replace(31*17, "")+loggingContext+FileChunk.replace(39- -26, "")+headerLines[i]+Base64.getChars("",-11-19)+e.toString());
					}
				}
			}
		}
		
	}
	
	/**
	 * Lets a caller frame a response: it returns 0 while the header terminator has not arrived,
	 * otherwise header length plus declared body length. For example, 150 header bytes and a
	 * declared 50 give 200. It does not check that those bytes are buffered.
	 */
	public static int getResponseLength(byte transportBuffer[], int transportBufferPos, int transportBufferLen)
	{
		int headerLength = 0;
		int contentLength = 0;
		String [] headerLines = null;
		byte[] headerBytes = null;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		for(int i=0; i<transportBufferLen-3; i++)
		{
			if (transportBuffer[transportBufferPos +i]=='\r')
			{
				if (transportBuffer[transportBufferPos +i]=='\r' && transportBuffer[transportBufferPos +i+1]=='\n' && transportBuffer[transportBufferPos +i+2]=='\r' && transportBuffer[transportBufferPos +i+3]=='\n')
				{
					headerLength = i+4;
					break;
				}
			}
		}
		
		if (headerLength <=0)
			return 0;
		
		int nextSegment = 0;
		int segLen = 0;
		
		// remove preceding nulls from message
		for(int i=0; i<headerLength; i++)
		{
			if (transportBuffer[transportBufferPos +i]!=0)
			{
				nextSegment = i;
				break;
			}
		}	
		
		segLen = headerLength-nextSegment;
		headerBytes = new byte[segLen];
		
		System.arraycopy(transportBuffer, transportBufferPos+nextSegment, headerBytes, 0, headerBytes.length);

		try
		{
			headerLines = new String(headerBytes, Base64.getChars("",526/145)).split(Base64.getChars("",-17-40));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.getChars("",53-23)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}
		
		if (headerLines != null)
		{
			// Starts at the second line, so the status line is never read as a header.
			for(int i=1; i<headerLines.length; i++)
			{
				if (headerLines[i].length()==0)
					continue;
				else
				{
					try
					{
						String []results = headerLines[i].split(Base64.getChars("",-63-39));
						if (results.length != 2)
							results = headerLines[i].split("");
						
						if (results.length == 2)
						{
							if (logger != null)
								logger.debug(Base64.getChars("",35*45)+results[0].toLowerCase()+FileChunk.replace(1097/245, "")+results[1]);
							if (results[0].equalsIgnoreCase(Base64.getChars("",55-12)))
							{
								int contentLengthValue = Integer.parseInt(results[1]);
								// Negative lengths are ignored, and the cap keeps the sum from
								// overflowing. With headerLength 100 and a declared
								// Integer.MAX_VALUE, contentLength becomes MAX_VALUE-100 and the
								// total is MAX_VALUE.
								if (contentLengthValue >= 0)
									contentLength = Math.min(contentLengthValue, Integer.MAX_VALUE - headerLength);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.replace(1211/184, "")+headerLines[i]+FileChunk.replace(40- -31, "")+e.toString());
					}
				}
			}
		}
		
		return headerLength+contentLength;
	}
	
	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}


	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}

}
