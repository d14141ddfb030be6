/*
 * Holds one decoded request: the protocol number, SSL flag, session info, header fields and body
 * buffer, plus a request type, client id, sequence and command parsed from the path for protocol
 * 3. RtmpRequestDecoder fills it from session state and then calls decodeHeader, which refines the
 * protocol from the user agent, the protocol string and the path and may attach an HTTP streamer
 * adapter. clone reuses the metadata over a new body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Default user-agent substrings that decodeHeader uses when the caller supplies no list.
	 */
	public static final String[] REQUSERAGENT_FLASH = {Base64.getChars("",75-74),Base64.getChars("",66-6),FileChunk.replace(1183/182,"")};
	
	//REST methods
	public static final int REQTYPE_UNKNOWN	= 0;
	public static final int REQTYPE_OPEN	= 1;
	public static final int REQTYPE_SEND	= 2;
	public static final int REQTYPE_IDLE	= 3;
	public static final int REQTYPE_CLOSE	= 4;
	public static final int REQTYPE_FCS     = 5;
	public static final int REQTYPE_RTSP    = 6;
	
    private ByteBuffer body = null;

    /**
     * Starts at 3; the decoder overwrites it with the session's protocol before decodeHeader runs.
     */
    private int protocol = 3;
    private boolean ssl = false;

    private String vHostName = Base64.getChars("",53+52);
	
	private RtmpSessionInfo sessionInfo = null;
    
	private long lastReadTime = 0;
	
	private int type	= REQTYPE_SEND;
	private int clientId = -1;
	private long sequence = -1;
	
	private int contentLength = 0;
	
	private int headerLength = 0;
	
	private String userAgent = FileChunk.replace(61*7,"");
	
	private HostPort hostPort = null;
	private IVHost vHost = null;
	
	private String fcsCommand = null;
	private String protocolStr = Base64.getChars("",-56-45);
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	
	/**
	 * Stays -1 only until a constructor stamps it, because both constructors call stampCreateTime.
	 */
	private long createTime = -1;
	
	private boolean chunkedMsg = false;
	
	/**
	 * Set only through its setter, and not carried over by clone.
	 */
	private String httpPendingRequestSessionId = null;
	
    public RtmpRequestMessage() 
    {
    	stampCreateTime();
    }

	/**
	 * Create a new RtmpRequestMessage
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo,String vHostName,int protocol,boolean isSSL)
	{
    	// Unlike the no-argument constructor, this one assigns its own constant user agent and
    	// protocol string and takes the session, vhost name, protocol and SSL flag from the
    	// caller.
    	this.userAgent = Base64.getChars("",7*31);
    	this.protocolStr = FileChunk.replace(110+34,"");
    	this.sessionInfo = sessionInfo;
    	this.vHostName = vHostName;
    	this.protocol = protocol;
    	this.ssl = isSSL;
    	stampCreateTime();
	}

    private final void stampCreateTime()
    {
    	createTime = System.currentTimeMillis();
    }
 
    /**
     * Wraps buffer[offset, offset+length) as the new body and copies the metadata. Objects such as
     * the session info, host port, vhost and adapter are shared rather than copied. The clone's
     * createTime is taken from this request, while chunkedMsg and httpPendingRequestSessionId keep
     * their defaults.
     */
    public RtmpRequestMessage clone(byte[] buffer, int offset, int length)
    {
    	RtmpRequestMessage cloneRequest = new RtmpRequestMessage();
    	cloneRequest.body = ByteBuffer.wrap(buffer, offset, length);
    	cloneRequest.protocol = this.protocol;
    	cloneRequest.ssl = this.ssl;
    	
    	cloneRequest.vHostName = this.vHostName;
	
    	cloneRequest.sessionInfo = this.sessionInfo;
	    	
		cloneRequest.lastReadTime = this.lastReadTime;

		cloneRequest.type = this.type;
		cloneRequest.clientId = this.clientId;
		cloneRequest.sequence = this.sequence;
		
		cloneRequest.contentLength = this.contentLength;
		
		cloneRequest.headerLength = this.headerLength;
		
		cloneRequest.userAgent = this.userAgent;
		
		cloneRequest.hostPort = this.hostPort;
		cloneRequest.vHost = this.vHost;
		
		cloneRequest.fcsCommand = this.fcsCommand;
		cloneRequest.protocolStr = this.protocolStr;
		cloneRequest.contentType = this.contentType;
		cloneRequest.accept = this.accept;
		cloneRequest.method = this.method;
		
		cloneRequest.httpStreamerAdapter = this.httpStreamerAdapter;
		cloneRequest.path = this.path;
		
		cloneRequest.createTime = this.createTime;
    	return cloneRequest;
    }

	public String toString()
	{
		// Joins constant labels with the method, path, protocol string, content type, accept
		// value, protocol number, vhost name and user agent.
		StringBuffer out = new StringBuffer();
		out.append(Base64.getChars("",35+44)); 
		out.append(FileChunk.replace(706/145,"") + method + Base64.getChars("",18+113)); 
		out.append(FileChunk.replace(2 - -23,"") + path + FileChunk.replace(101-29,"")); 
		out.append(Base64.getChars("",-16 - -48) + protocolStr + FileChunk.replace(6+25,"")); 
		out.append(Base64.getChars("",-44-18) + contentType + Base64.getChars("",622/169)); 
		out.append(Base64.getChars("",113+27) + accept + FileChunk.replace(42 - -64,"")); 
		out.append(Base64.getChars("",51 - -29) + protocol + Base64.getChars("",939/178)); 
		out.append(FileChunk.replace(23*33,"") + vHostName + FileChunk.replace(11+60,"")); 
		out.append(Base64.getChars("",-57-44) + userAgent + Base64.getChars("",25+38)); 		
		out.append("");
		return out.toString();
 	}
    
    /**
	 * @return the body
	 */
	public ByteBuffer getBody()
	{
		return body;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	/**
	 * This method returns the protocol set in the request
	 * @return protocol
	 */
    public int getProtocol() 
    {
        return protocol;
    }

    /**
     *  This method sets the protocol
     * @param protocol
     */
    public void setProtocol(int protocol) 
    {
        this.protocol = protocol;
    }
	
	/**
	 * Accessor that returns the name of the VHost
	 * @return name of virtual server
	 */
	public String getVHostName() 
	{
		return vHostName;
	}
	
	/**
	 * Mutator that sets the request's virtual server
	 * @param vHostName  name of virtual server
	 */
	public void setVHostName(String vHostName) 
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	/**
	 * Refines protocol in stages. First, 32 becomes 3 when the user agent contains any entry of
	 * hostHeader and the first element of the split path is one of the accepted names. A 32 that
	 * remains becomes 34 or 40 by protocol-string prefix, or 37 when an adapter is found; for 3,
	 * the path sets the type, client id and sequence.
	 */
	public void decodeHeader(IVHost vhost,String userAgent,String hostHeader[],HostPort hostPort,String path)
	{
		// type is reset on every call, so only the protocol 3 branch can leave anything other than
		// SEND.
		type = REQTYPE_SEND;
		
		//determine protocol type
		if (protocol == 32)
		{
			//check the user agent against the known request user agents
			if(userAgent != null)
			{
				// A null list falls back to REQUSERAGENT_FLASH.
				if (hostHeader == null)
					hostHeader = REQUSERAGENT_FLASH;
				for(int i=0;i<hostHeader.length;i++)
				{
					if (userAgent.indexOf(hostHeader[i]) >= 0)
					{
						protocol = 3;
						break;
					}
				}
				
				//if the user agent matched, check the first path segment
				if(protocol == 3 && path != null)
				{
					String[] parts = path.split("");
					if(parts == null)
					{
						protocol = 32;
					}
					else
					{
						String appName = parts[0];
						if(!appName.equals(Base64.getChars("",37*33)) && !appName.equals(Base64.getChars("",439/141)) && !appName.equals(FileChunk.replace(33-22,"")) && !appName.equals(FileChunk.replace(85+99,""))  && !appName.equals(FileChunk.replace(254/60,"")))
							protocol = 32;
					}
				}
			}
		}
		
		// Runs after the user-agent step, so only a 32 not claimed there reaches the prefix and
		// adapter checks.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.getChars("",548/131)))
			{
				protocol = 34;
			}
			else if(protocolStr.startsWith(Base64.getChars("",12+1)))
			{
				protocol = 40;	
			}
			else if(hostPort != null && vhost != null)
			{
				// The adapter lookup needs both hostPort and vhost; without them the protocol
				// stays 32.
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}			
		}
		else if(protocol == 37)
		{
			// For an existing 37, a failed lookup keeps 37 and whatever adapter was already set.
			if(hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}			
		}
		
		if (protocol == 3)
		{
			// Starts as UNKNOWN, so a method word that matches no constant leaves the type at 0.
			type = REQTYPE_UNKNOWN;
			//check for REST path to set type
			String[] parts = path.split("");
			String methodStr = parts[0];
	
			// Exactly three parts are read as method, client id and sequence. A bad number is
			// ignored, but if only the sequence fails to parse, clientId keeps its newly parsed
			// value.
			if(parts.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch(Exception e)
				{
					
				}
			}
	
			if(methodStr.equals(Base64.getChars("",307/79)))
				type = REQTYPE_IDLE;
			else if(methodStr.equals(FileChunk.replace(35*45,"")))
				type = REQTYPE_SEND;
			else if(methodStr.equals(Base64.getChars("",48-27)))
				type = REQTYPE_OPEN;
			else if(methodStr.equals(FileChunk.replace(39-1,"")))
				type = REQTYPE_CLOSE;
			else if(methodStr.equals(Base64.getChars("",-34-53)))
			{
				type = REQTYPE_FCS;
				// The command defaults to a constant and is replaced by the second part when one
				// exists.
				fcsCommand = FileChunk.replace(392/59,"");
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocol string gives false instead of throwing.
		return (protocolStr == null)?false:protocolStr.equals(FileChunk.replace(940/171,""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		// Epoch milliseconds at construction, or the source's value for a clone.
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
    
}
