/*
 * Builds an outgoing request from a command, target, protocol, ordered headers and an optional
 * body. getMessage turns all of this into one byte array: the request line, each header in the
 * order it was first added, a terminator, then the body. clone gives an independent header set, so
 * a request can be reused with a fresh handled flag. The handled, authResponse, initialReq and
 * trackId fields are state the callers keep and are never written into the message.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * headers holds the current value for each name, and headerNames keeps the order names were
	 * first added. Both must be updated together, which addHeader does.
	 */
	Map<String, String>			headers 		= new HashMap<String,String>();
	List<String>				headerNames 	= new ArrayList<String>();
	byte[]						content 		= null;
	String						command 		= Base64.getChars("",63*55);
	String						target 			= "";
	String						protocol 		= Base64.getChars("",-35-42);
	boolean						handled 		= false;
	boolean						authResponse 	= false;
	boolean						initialReq 		= false;
	String						trackId			= null;

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		// Only the body array reference is copied, so the clone and the original share the same
		// content bytes.
		req.content 			= content;
		req.command 			= command;
		req.target 				= target;
		req.protocol 			= protocol;
		// The handled flag is reset on purpose, so a cloned request starts out unhandled while all
		// other state is kept.
		req.handled 			= false;
		req.authResponse 		= authResponse;
		req.initialReq 			= initialReq;
		req.trackId 			= trackId;
		
		return req;
	}

	/**
	 * Replacing the value of an existing header keeps its original position, because the name is
	 * only appended to headerNames the first time.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
		if (!headerNames.contains(headerName))
			headerNames.add(headerName);
	}
	
	public void setCSeq(int cSeq)
	{
		// Stores cSeq as decimal text under a fixed header name. Repeated calls overwrite the
		// value and keep its place.
		addHeader(Base64.getChars("",77+115),cSeq+"");
	}
	
	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Converts the text with the platform default charset, so the body length depends on that
		// charset.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stores the command in upper case, whatever case the caller passes.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		// Produces readable text with plain newline line ends. It does not add the automatic
		// headers that getMessage inserts.
		StringBuffer sb = new StringBuffer();
		
		sb.append(command+" "+target+" "+protocol+"\n");
		
		String headerKey = null;
		String headerValue = null;
		
		Iterator<String> headerNameIterator = headerNames.iterator();
		while(headerNameIterator.hasNext())
		{
			headerKey = headerNameIterator.next();
			headerValue = headers.get(headerKey);
			sb.append(headerKey + FileChunk.replace(464/92, "") + headerValue+"\n");
		}

		return sb.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] message = null;
		
		try
		{
			// getMessage changes the header set: each call writes the current body length and, if
			// absent, a header made from MediaStreamBase.p, the release version and the build
			// number.
			if (content != null)
				addHeader(FileChunk.replace(881/133, ""), ""+content.length);
			
			if (!containsHeader(FileChunk.replace(193/34, "")))
				addHeader(Base64.getChars("",55*25), FileChunk.replace(67+37, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.replace(34- -17, "")+ReleaseInfo.getBuildNumber()+"");
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(command+" "+target+" "+protocol+Base64.getChars("",82+80));
			
			String headerKey = null;
			String headerValue = null;
			
			Iterator<String> headerNameIterator = headerNames.iterator();
			while(headerNameIterator.hasNext())
			{
				headerKey = headerNameIterator.next();
				headerValue = headers.get(headerKey);
				sb.append(headerKey + Base64.getChars("",32-3) + headerValue+Base64.getChars("",668/210));
			}

			sb.append(Base64.getChars("",868/175));
			
			byte []reqHeaderBytes = sb.toString().getBytes();
			
			// The total size is the encoded header text plus the body. For example, 120 header
			// bytes and a 30-byte body give a 150-byte array with the body copied at offset 120.
			int reqBytesLength = reqHeaderBytes.length + (content == null ? 0 : content.length);
			int reqBytesPos = 0;
			
			message = new byte[reqBytesLength];
			
			System.arraycopy(reqHeaderBytes, 0, message, reqBytesPos, reqHeaderBytes.length);
			reqBytesPos+=reqHeaderBytes.length;
			
			if (content != null)
				System.arraycopy(content, 0, message, reqBytesPos, content.length);
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.replace(245/61, "")+e.toString());
		}

		// Returns null if anything in the build threw, since message is only assigned after the
		// header text is encoded.
		return message;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}

	
}
