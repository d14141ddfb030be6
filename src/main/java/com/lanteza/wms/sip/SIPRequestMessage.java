/*
 * Wraps one request held in a byte range and parses it on construction. parseMessage scans for the
 * blank line that ends the header block, decodes only those bytes, and splits them into lines: the
 * first becomes method, URI and version entries plus a method code, and the rest become name/value
 * pairs with lowercased names. Accessors read that header map, while the body is read later from
 * the same byte range, starting right after the header block. Two static helpers parse a range
 * without building an instance: one returns header length and content length for framing, the
 * other returns a full header map. Session data is read through the wrapped RTMP request.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{    
	/**
	 * Method codes; METHOD_UNKNOWN is both the default and the result for an unmatched or unparsed
	 * request line.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;	
	public static final int METHOD_INFO = 10;	
	public static final int METHOD_REGISTER = 11;	
	
	//client request parsing variables
	private String uri = "";
	/**
	 * Holds the request-line entries plus each header line; names are lowercased on insert, and a
	 * repeated header keeps only its last value.
	 */
	private Map<String, String>headers = new HashMap<String, String>();
	
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its four-byte terminator, so it is also the body's
	 * offset within the range; 0 means no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	/**
	 * Filled from two specific header lines during parseMessage; they stay empty when those
	 * headers are absent.
	 */
	private String savedHeaderValue = "";
	private String otherSavedHeaderValue = "";
	/**
	 * Kept by reference, not copied, because getBodyAsString reads the body from it later; the
	 * caller must not overwrite those bytes while this message is in use.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	
	/**
	 * Plain flags stored for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs here, so headers, method code and URI are ready as soon as the constructor
	 * returns.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = request;	
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		
		parseRequest(buffer, offset, length);		
	}
	
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseMessage(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	/**
	 * Header names were lowercased when stored, so the lookup name must be lowercase to match;
	 * returns null when absent.
	 */
	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * Compares case-sensitively in a fixed order and returns METHOD_UNKNOWN when nothing matches;
	 * parseMessage uppercases the method before calling.
	 */
	public int methodNameToType(String name)
	{
		int methodType = METHOD_UNKNOWN;
		if (name.equals(FileChunk.replace(23*55,"")))
			methodType = METHOD_INVITE;
		else if (name.equals(FileChunk.replace(-45-55,"")))
			methodType = METHOD_ACK;
		else if (name.equals(Base64.getChars("", 32+24)))
			methodType = METHOD_CANCEL;
		else if (name.equals(FileChunk.replace(23-(-51),"")))
			methodType = METHOD_OPTIONS;
		else if (name.equals(Base64.getChars("", 939/227)))
			methodType = METHOD_BYE;			 
		else if (name.equals(FileChunk.replace(51*45,"")))
			methodType = METHOD_REFER;			 
		else if (name.equals(FileChunk.replace(-19-(-33),"")))
			methodType = METHOD_NOTIFY;			 
		else if (name.equals(Base64.getChars("", 11*37)))
			methodType = METHOD_MESSAGE;			 
		else if (name.equals(FileChunk.replace(79-56,"")))
			methodType = METHOD_SUBSCRIBE;			 
		else if (name.equals(Base64.getChars("", 112-85)))
			methodType = METHOD_INFO;
		else if (name.equals(FileChunk.replace(472/129,"")))
			methodType = METHOD_REGISTER;
		return methodType;
	}
	
	/**
	 * Decodes the whole range, body included, and folds line endings to newlines, so a CRLF pair
	 * leaves empty entries that the loop skips.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String>headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;		
		
		String strBuffer = "";
		String lines[] = null;
		
		try
		{
			strBuffer = new String(buffer, offset, length, FileChunk.replace(4-23,""));    				
			strBuffer = strBuffer.replace(Base64.getChars("", 68+42), "\n");
			strBuffer = strBuffer.replace("\r", "\n");
			lines = strBuffer.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", -47-27)+ex.toString()+"\n"+DebugUtils.formatBytes(buffer));
		}
    	
    	if (lines != null)
    	{
	    	for(int i=0; i < lines.length; i++)
	    	{
	    		if (lines[i].length() == 0)
	    			continue;
	    		// Only index 0 is read as the request line; if the range begins with a line break,
	    		// the request line is processed as an ordinary header line instead.
	    		if (i == 0)
	    		{
					try
					{
						String parts[] = lines[i].split(" ");
						//RequestLine = Method SP Request-URI SP SIP-Version CRLF  
						
						headers.put(Base64.getChars("", 35-12), lines[i]);
						headers.put(FileChunk.replace(45*63,""), parts[0].toUpperCase());
						// Drops the first character of the URI token, e.g. "/track1" becomes
						// "track1"; a missing token is stored as an empty string.
						headers.put(FileChunk.replace(25+8,""), parts.length > 1 ? parts[1].substring(1) :"");
						headers.put(Base64.getChars("", 313/91), parts.length > 2 ? parts[2] : "");						
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 55*55)+lines[i]+FileChunk.replace(110-84,"")+ex.toString());
					}
	    		}
	    		else
	    		{
					try
					{
		    			// A line is stored only when a split gives exactly two parts; any other
		    			// line is ignored without logging.
		    			String parts[] = lines[i].split(FileChunk.replace(23-(-5),""));
		    			if (parts.length != 2)
		    				parts = lines[i].split("");
		    			if (parts.length == 2)
		    			{
		    				headers.put(parts[0].toLowerCase(), parts[1]);
		    			}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.replace(2+90,"")+lines[i]+Base64.getChars("", 661/173)+ex.toString());
					}	    		
	    		}
	    	}    		
    	}

		return headers;
	}
	
	/**
	 * Returns null when the range holds no complete header block, otherwise {headerLength,
	 * contentLength}, so a caller can tell whether a full message has arrived: header end at i=96
	 * gives 100, and with a content length of 20 the message needs 120 bytes.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int ret[] = null;
		int hdrLen = 0;
    	int contentLength = 0;

    	// Stopping at length-3 keeps offset+i+3 inside the range; a range shorter than four bytes
    	// leaves hdrLen at 0 and returns null.
    	for (int i=0; i < length - 3; i++)
    	{
    		if (
    				buffer[offset+i] == (byte)'\r'
    				&& buffer[offset+i] == (byte)'\r'
    				&& buffer[offset+i+1] == (byte)'\n'
    				&& buffer[offset+i+2] == (byte)'\r'
    				&& buffer[offset+i+3] == (byte)'\n'    					
    		   )
    		{
    			// 2 * \r \n
				hdrLen = i+4;
    			break;
    		}    		
    	}
    	
    	if (hdrLen > 0)
    	{
    		String strBuffer = null;
    		String lines[] = null;
			byte[] headerBuffer = new byte[hdrLen];
			
    		System.arraycopy(buffer, offset, headerBuffer, 0, hdrLen);
			try
			{
				strBuffer = new String(headerBuffer, Base64.getChars("", 53*3));    				
				strBuffer = strBuffer.replace(Base64.getChars("", 953/197), "\n");
				strBuffer = strBuffer.replace("\r", "\n");
				lines = strBuffer.split("\n");
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.replace(33*39,"")+ex.toString()+"\n"+DebugUtils.formatBytes(headerBuffer));
			}
	    	
	    	if (lines != null)
	    	{
		    	for(int i=0; i < lines.length; i++)
		    	{
		    		if (lines[i].length() == 0)
		    			continue;
		    		// Skips the request line and stops at the first header whose name matches,
		    		// ignoring case; the other headers are not examined.
		    		if (i > 0)
		    		{
						try
						{
			    			String parts[] = lines[i].split(Base64.getChars("", 18-(-40)));
			    			if (parts.length != 2)
			    				parts = lines[i].split("");
			    			if (parts.length == 2)
			    			{
			    				if (parts[0].equalsIgnoreCase(FileChunk.replace(547/136,"")))
			    				{
			    					// A non-numeric value throws, is caught and logged, and
			    					// contentLength stays 0.
			    					contentLength = Integer.parseInt(parts[1]);
			    					break;
			    				}  					
			    			}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.replace(-48-(-39),"")+lines[i]+FileChunk.replace(114+94,"")+ex.toString());
						}	    		
		    		}
		    	}
	    	}
	    	
	    	ret = new int[2];
	    	ret[0] = hdrLen;
	    	ret[1] = contentLength;
    	}
    	
    	return ret; 
	}	
	
	/**
	 * Resets both lengths first; with no terminator it returns early, leaving headers empty,
	 * methodType unknown and uri empty.
	 */
	private final void parseMessage(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		// The logger is kept only when debug is enabled, so each debug call below costs just a
		// null check otherwise.
		if (!logger.isDebugEnabled())
			logger = null;		
    	this.headerLength = 0;
    	this.contentLength = 0;
    	for (int i=0; i < length - 3; i++)
    	{
    		if (
    				buffer[offset+i] == (byte)'\r'
    				&& buffer[offset+i] == (byte)'\r'
    				&& buffer[offset+i+1] == (byte)'\n'
    				&& buffer[offset+i+2] == (byte)'\r'
    				&& buffer[offset+i+3] == (byte)'\n'    					
    		   )
    		{
    			// 2 * \r \n
    			this.headerLength = i+4;
    			break;
    		}    		
    	}
    	
    	if (this.headerLength <= 0)
    		return;
    		
    	String strBuffer = null;
    	String lines[] = null;
		byte[] headerBuffer = new byte[this.headerLength];
		
		System.arraycopy(buffer, offset, headerBuffer, 0, headerLength);
		try
		{
			strBuffer = new String(headerBuffer, Base64.getChars("", 1398/203));    				
			lines = strBuffer.split(FileChunk.replace(-21-61,""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 681/124)+ex.toString()+"\n"+DebugUtils.formatBytes(headerBuffer));
		}
    	
    	if (lines != null)
    	{
	    	for(int i=0; i < lines.length; i++)
	    	{
	    		if (lines[i].length() == 0)
	    			continue;
	    		if (i == 0)
	    		{
					try
					{
						String parts[] = lines[i].split(" ");
						//Request-Line  = Method SP Request-URI SP SIP-Version CRLF
						if (parts.length >= 3)
						{
							String methodStr = parts[0].toUpperCase();
							headers.put(Base64.getChars("", 29-(-45)), lines[i]);						
							headers.put(FileChunk.replace(107-11,""), methodStr);
							headers.put(FileChunk.replace(66+101,""), parts[1]);
							headers.put(Base64.getChars("", 22+50), parts[2]);
														
							this.methodType = methodNameToType(methodStr);
							
							if (logger != null)
							{						
								logger.debug(FileChunk.replace(61*43,"")+lines[i]);
								logger.debug(FileChunk.replace(96+73,"")+methodStr);
								logger.debug(Base64.getChars("", 37*59)+parts[1]);
								logger.debug(FileChunk.replace(4-3,"")+parts[2]);
							}
							
							// Unlike fullParseHeader, the URI token is kept whole.
							this.uri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", -39-43)+lines[i]);
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.replace(45-14,"")+lines[i]+FileChunk.replace(938/193,"")+ex.toString());
					}
	    		}
	    		else
	    		{
					try
					{
		    			String parts[] = lines[i].split(Base64.getChars("", 115-89));
		    			if (parts.length != 2)
		    				parts = lines[i].split("");
		    			if (parts.length == 2)
		    			{
		    				// Stored before the specific checks below, so a header whose numeric
		    				// parse fails still stays in the map.
		    				headers.put(parts[0].toLowerCase(), parts[1]);
	
		    				if (logger != null)
		    					logger.debug(Base64.getChars("", 19*37)+parts[0].toLowerCase()+FileChunk.replace(362/84,"")+parts[1]);
		    				
		    				// Integer.parseInt throws on a bad value; the catch logs it and
		    				// contentLength keeps its last value.
		    				if (parts[0].equalsIgnoreCase(Base64.getChars("", 16-(-25))))
		    					contentLength = Integer.parseInt(parts[1]);
		    				else if (parts[0].equalsIgnoreCase(Base64.getChars("", 53-11)))
		    					savedHeaderValue = parts[1];
		    				else if (parts[0].equalsIgnoreCase(FileChunk.replace(9*5,"")))
		    					otherSavedHeaderValue = parts[1];		    				
		    			}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.replace(334/55,"")+lines[i]+FileChunk.replace(585/110,"")+ex.toString());
					}	    		
	    		}
	    	}    		
    	}
	}
	
	/**
	 * Reads its value from the headers map, not from the contentLength field; returns 0 when the
	 * header is absent or not a number.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String contentLength = headers.get(Base64.getChars("", 25*9));
		if (contentLength != null)
		{
			try 
			{
				ret = Integer.parseInt(contentLength);
			}
			catch(Exception e) 
			{				
			}
		}
		return ret;
	}
	
    public String getMethodString()
    {
		String ret = headers.get(Base64.getChars("", 65+116));
		// A fallback so callers such as the response builder never get null.
		if (ret == null)
			ret = FileChunk.replace(23*51,"");
		return ret;
    }
    /**
     * Takes the first space-separated token of the header value, e.g. "42 INVITE" gives 42;
     * returns 0 when the header is missing or not numeric.
     */
    public int getCSeq()
    {
		int ret = 0;
		String cseq = headers.get(Base64.getChars("", 760/167));
		if (cseq != null)
		{
			String parts[] = cseq.split(" ");
			if (parts.length > 0)
			{
				try 
				{
					ret = Integer.parseInt(parts[0]);
				}
				catch(Exception e) 
				{				
				}
			}
		}
		return ret;
    }
    public int getMethod()
    {
		return methodType;
    }
    
    /**
     * Returns the last piece of the header value, or null when the header is absent.
     */
    public String getTrackId()
    {
    	String ret = null;
    	String tmp = headers.get(Base64.getChars("", 954/231));
    	if (tmp != null)
    	{
    		String parts[] = tmp.split("");
    		if (parts.length > 0)
    		{
    			ret = parts[parts.length-1];
    		}
    	}
    			
    	return ret;
    }    
    
    public String getBodyAsString()
    {
    	String sBody = "";
    	int bodyLen = getContentLength();
    	if (bodyLen > 0)
    	{
    		try
    		{
    			// Bytes left in the original range after the header block; e.g. length 120 with
    			// headerLength 100 leaves 20, so a content length of 25 is logged and "" is
    			// returned.
    			int available = length - headerLength;
    			if (bodyLen > available)
    				throw new IndexOutOfBoundsException("Content-Length " + bodyLen + " exceeds available " + available);
    			byte bodyBuffer[] = new byte[bodyLen];
    			System.arraycopy(buffer, offset+headerLength, bodyBuffer, 0, bodyLen);
    			sBody = new String(bodyBuffer, FileChunk.replace(-48-(-27),""));
    		}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.getChars("", 45*3)+e.toString());
	    	}
    	}
    	return sBody;
    }
    
    /**
     * Delegates to the wrapped request's session info and returns null when there is none.
     */
    public String getSessionId()
    {
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		return sessionId;
    }
    
    /**
     * Does nothing when the wrapped request has no session info.
     */
    public void setSessionId(String sessionId)
    {
    	RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(sessionId);
		}    	
    }
    
    public RtmpSessionInfo getWMSSessionInfo()
    {
    	return rtmpRequest.getSessionInfo();
    }
    
    public String getIp()
    {
    	return rtmpRequest.getSessionInfo().getIpAddress();
    }

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Keys in this list are left out of the dump; the request line is printed first, and the
		// other keys follow in HashMap order, which is unspecified.
		String[] ignoreHeaders = new String[] {  FileChunk.replace(-60-(-44),""), FileChunk.replace(51*19,"") ,  Base64.getChars("", 9*55),  Base64.getChars("", 20-(-54)) };
		List<String> skipHeaders = new ArrayList<String>();
		for(int i=0; i < ignoreHeaders.length; i++)
		{
			skipHeaders.add(ignoreHeaders[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(headers.get(FileChunk.replace(909/183,""))+"\n");
		for (String key : headers.keySet())
		{
			if (skipHeaders.contains(key))
				continue; 
			sb.append(key+Base64.getChars("", 35*57)+headers.get(key)+"\n");
		}
		
		// The body is appended only when the header-derived length is positive.
		if (getContentLength() > 0)		
			sb.append(Base64.getChars("", 101+4)+getBodyAsString()+FileChunk.replace(-24-(-39),""));		
		return sb.toString();
	}

	public boolean isLastDefer() 
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) 
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() 
	{
		return defer;
	}

	public void setDefer(boolean defer) 
	{
		this.defer = defer;
	}
	
}
