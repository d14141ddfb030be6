/*
 * Joins one long-lived response connection with any number of request connections, keyed by
 * IoSession, into a single tunnelled RTSP session. handleMessage takes each request body, joins it
 * with bytes left over from that connection, and decodes it with Base64 in groups of four
 * characters. It passes each complete RTSP message to RTSPRequestAdapter on the response
 * connection. Every piece of mutable state is guarded by one lock object, which static helpers
 * also take through getLock. The RTSP session id learned from the response side is later used by
 * closeSessionGET to shut down the matching RTP session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * This is the single monitor for all fields below. Outside code that reads the response
	 * session through getLock must use this same object.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private String rtspSessionId = null;
	/**
	 * The connection that carries replies; it stays null until setResponseSession is called, and
	 * returns to null after closeSessionGET or shutdown. handleMessage and handleIdle do nothing
	 * while it is null.
	 */
	private IoSession responseSession = null;
	/**
	 * Holds one entry per request connection, created lazily on its first message and removed by
	 * closeSessionPOST. Each entry keeps that connection's undecoded leftover bytes.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds the wall-clock
	 * millisecond time of that detach.
	 */
	private long closeTime = -1L;
	
	/**
	 * Follows a chain of lookups: the session-info attribute, then its tunnelling id, then the
	 * context's tunnelling session, then its response session. It returns null as soon as any step
	 * is missing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(15*27, ""));
		if (rtmpSessionInfo !=  null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext ctx = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = ctx.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}
		
		return responseSession;
	}
	
	/**
	 * Builds a lookup key from the remote IP text followed by the request's Session header. It
	 * returns null when the body has no parsable header or the header has no Session value.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String remoteIP = Base64.getChars("", 862/241);
		
		SocketAddress socketAddr = session.getRemoteAddress();
		// For non-IP transports the fixed default string above stays as the address part of the
		// key.
		if (socketAddr instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddr = (InetSocketAddress)socketAddr;
			InetAddress inetAddr = inetSocketAddr.getAddress();
			remoteIP = inetAddr.toString().replace("", "");
		}
		
		String rtspSessionId = null;
		byte[] headerAndDataBuffer = request.getBody().array();
		if (headerAndDataBuffer != null)
		{
			int[] headerInfo = RTSPRequestMessage.quickParseHeader(headerAndDataBuffer, 0, headerAndDataBuffer.length);
			// A header length of zero or less is treated as no header, so the full header parse is
			// skipped.
			if (headerInfo != null && headerInfo[0] > 0)
			{
				Map<String, String> headers = RTSPRequestMessage.fullParseHeader(headerAndDataBuffer, 0, headerInfo[0]);
				if (headers != null)
				{
					String sessionHeader = headers.get(FileChunk.replace(27*39, ""));
					if (sessionHeader != null)
    					rtspSessionId = sessionHeader;
				}
			}
		}
		
		if (rtspSessionId == null)
			return null;
		
		return remoteIP + "" + rtspSessionId;
	}
	
	public RTSPTunnelingSession(RTPContext ctx, String rtspTunnelingSessionId)
	{
		rtpContext = ctx;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	
	/**
	 * The log call happens outside the lock. Replacing an existing response session does not close
	 * the old one.
	 */
	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(77+111, "") + rtspTunnelingSessionId + "");
		
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	/**
	 * Each call decodes as much of one request connection's stream as forms whole RTSP messages.
	 * It keeps the rest in that connection's RequestSession for the next call, so bodies split
	 * across requests are still reassembled.
	 */
	public void handleMessage(IoSession requestSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean checkHeaders)
	{
		synchronized(lock)
		{
			RequestSession rs = this.requestSessions.get(requestSession);
			if (rs == null)
			{
				rs = new RequestSession(requestSession);
				this.requestSessions.put(requestSession, rs);
				WMSLoggerFactory.getLogger(null).info(FileChunk.replace(36+82, "") + rtspTunnelingSessionId + "");
			}
			
			// Without a response connection the message is dropped, although the request
			// connection has already been registered above.
			if (responseSession != null)
			{
				byte[] headerAndDataBuffer = request.getBody().array();
				int dataLen = 0;
				int bodyLen = request.getContentLength();
				int headerLen = 0;
				
				// When checkHeaders is set, the outer header is skipped and its length is taken
				// off the content length, so only the encoded payload is decoded.
				if (checkHeaders)
				{
					int[] headerInfo = RTSPRequestMessage.quickParseHeader(headerAndDataBuffer, 0, headerAndDataBuffer.length);
					if (headerInfo != null)
    					headerLen = headerInfo[0];
    				bodyLen -= headerLen;
				}
				
				// The length is clamped so that the copies below never read past the received
				// buffer; a negative result skips all processing.
				if (bodyLen > headerAndDataBuffer.length - headerLen)
					bodyLen = headerAndDataBuffer.length - headerLen;
				
				if (bodyLen >= 0)
				{
    				// Leftover bytes go first, and the new body is appended after them. The merged
    				// buffer then starts at offset 0, so headerLen is reset.
    				if (rs.pendingBytes != null)
    				{
    					int totalLen = bodyLen + rs.pendingBytes.length;
    					byte[] dataBuffer = new byte[totalLen];
    					int pos = 0;
    					System.arraycopy(rs.pendingBytes, 0, dataBuffer, pos, rs.pendingBytes.length);
    					pos += rs.pendingBytes.length;
    					System.arraycopy(headerAndDataBuffer, headerLen, dataBuffer, pos, bodyLen);
    					bodyLen = pos+bodyLen;
    					
    					headerAndDataBuffer = dataBuffer;
    					headerLen = 0;
    					
    					rs.pendingBytes = null;
    				}
    				
    				if (bodyLen > 0)
    				{
    					// Only whole groups of four characters are decoded. For example, bodyLen
    					// 27 gives padding 3 and decodes 24 bytes.
    					int padding = bodyLen%4;
    					int newBodyLen = bodyLen-padding;
    					
    					// With fewer than four characters available (bodyLen 1 to 3), everything
    					// is kept pending below.
    					if (newBodyLen > 0)
    					{
        					byte[] decodedBytes = null;
        					try
    						{
        	                    String tmp = new String(headerAndDataBuffer, headerLen, newBodyLen);
        	                    decodedBytes = Base64.decode(tmp);
    						}
    						catch (Exception e)
    						{
    							WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 25-20) + rtspTunnelingSessionId + FileChunk.replace(-5-  -30, "") + e.toString());
    						}  						
    					
        					if (decodedBytes != null)
        					{
    	    					dataLen = decodedBytes.length;
    	    					
    	    					int[] headerInfo = RTSPRequestMessage.quickParseHeader(decodedBytes, 0, dataLen);
    	    					boolean headerComplete = true;
    	    					// The message is complete only when the decoded bytes cover the
    	    					// header plus the content length that quickParseHeader reports. If
    	    					// so, dataLen is cut to exactly that message.
    	    					if (headerInfo == null || dataLen < headerInfo[0]+headerInfo[1])
    	    					{
    	    						headerComplete = false;
    	    					}
    	    					else
    	    						dataLen = headerInfo[0]+headerInfo[1];
    	    						    	    						
    	    					// All encoded input is kept as-is, so the next call re-decodes it
    	    					// together with the new bytes.
    	    					if (!headerComplete)
    	    					{
    	    						System.out.println(Base64.getChars("", 63*11) + bodyLen);
    	    						rs.pendingBytes = new byte[bodyLen];
    	    						System.arraycopy(headerAndDataBuffer, headerLen, rs.pendingBytes, 0, rs.pendingBytes.length);
    	    					}
    	    					else
    	    					{
	    	    					// This is the number of encoded characters that produce
	    	    					// dataLen decoded bytes. For dataLen 10 it is (10/3)*4 + 4 =
	    	    					// 16, so with bodyLen 24 the last 8 characters become pending.
	    	    					int destBufLen = ((dataLen/3)<<2)+(dataLen%3 > 0?4:0);
	    	    					if (destBufLen < bodyLen)
	    	    					{
	    	    						rs.pendingBytes = new byte[bodyLen-destBufLen];
	    	    						System.arraycopy(headerAndDataBuffer, headerLen+destBufLen, rs.pendingBytes, 0, rs.pendingBytes.length);
	    	    					}
	    	    					
	    	    					try
	    	    					{
	    								IVHost vhost = rtpContext.getVHost();
	    	    						// The tunnelled message is built against the response
	    	    						// connection's session info, so replies go out on that
	    	    						// connection and not on the request connection.
	    	    						RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.getChars("",  -2-19));
	    	    						RtmpRequestMessage tunnelRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
	    	    						tunnelRequest.setVHost(vhost);
	    	    						tunnelRequest.setBody(ByteBuffer.wrap(decodedBytes, 0, dataLen));
	    	    						
	    	    						RTSPRequestAdapter.decodeMessage(responseSession, tunnelRequest, response);
	    	    						
	    	    						// Only the first RTSP session id seen is kept;
	    	    						// closeSessionGET later uses it to find the RTP session.
	    	    						String respRTSPSessionId = sessionInfo.getRTSPSessionId();
	    	    						if (rtspSessionId == null && respRTSPSessionId != null)
	    	    						{
	    	    							rtspSessionId = respRTSPSessionId;
	    	    						}
	    	    					}
	    	    					catch (Exception e)
	    	    					{
	    	    						WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(630/163, "") + rtspTunnelingSessionId + FileChunk.replace(875/166, "") + e.toString());
	    	    					}
    	    					}
        					}
    					}
    					else
    					{
    						// A short tail that is not a whole group of four is stored for the
    						// next call, which prepends it to the new body.
    						rs.pendingBytes = new byte[bodyLen];
    						System.arraycopy(headerAndDataBuffer, headerLen, rs.pendingBytes, 0, bodyLen);
    					}
    				}
				}
			}
		}
	}
	
	/**
	 * Idle handling is forwarded to the response connection only, and only while one is attached.
	 */
	public void handleIdle(IoSession request, RtmpRequestMessage idleRequest, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, idleRequest, response);
			}
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return this.closeTime;
		}
	}
	
	/**
	 * This acts only when the given connection is the current response connection. The RTP session
	 * is looked up inside the lock but shut down after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession requestSession)
	{
		boolean res = false;
		RTPContext ctx = null;
		RTPSessions s = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (responseSession == requestSession)
			{
				if (rtspSessionId != null)
				{
					ctx = this.rtpContext;
					s = ctx.getSessions();
					rtpSession = s.getSession(rtspSessionId);
				}
				this.responseSession = null;
				this.closeTime  = System.currentTimeMillis();
				res = true;
			}
		}
		
		try
		{
			// s is non-null only when rtspSessionId was known inside the lock, so nothing is shut
			// down for a tunnel that never learned an id.
			if (s != null && rtpSession !=  null && rtpSession.isConnected())
			{
				ctx.shutdownRTPSession(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 6-  -4) + rtspTunnelingSessionId + FileChunk.replace(-47- 6, "") + e.toString());
		}
		
		// res is logged as true only when the given connection was the attached response
		// connection.
		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(11*7, "") + rtspTunnelingSessionId + FileChunk.replace(63*3, "") + res);
	}
	
	/**
	 * Removes only the buffer entry for this connection. Any pending bytes it held are discarded,
	 * and the connection itself is not closed here.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession requestSession)
	{
		RequestSession rs = null;
		synchronized(lock)
		{
			rs = this.requestSessions.remove(requestSession);
		}
	    WMSLoggerFactory.getLogger(null).info(FileChunk.replace(53*41, "") + rtspTunnelingSessionId + FileChunk.replace(43*19, "") + (rs != null));
	}
	
	public void closeAllPOSTSessions()
	{
		List<RequestSession> tmp = new ArrayList<RequestSession>();
		// Copying the values under the lock lets each close run without holding it and without
		// iterating the live map.
		synchronized(lock)
		{
			tmp.addAll(requestSessions.values());
		}
		
		// A failure closing one connection is logged and does not stop the remaining closes.
		for(RequestSession rs : tmp)
		{
			try
			{
				rs.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 13-  -15) + rtspTunnelingSessionId + Base64.getChars("", 3 * 33) + e.toString());
			}
		}
	}
	
	/**
	 * Drops all references while holding the lock but closes no connection, so
	 * closeAllPOSTSessions must run first if the connections should be closed.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			this.requestSessions.clear();
			this.responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 21*9) + rtspTunnelingSessionId + "");
	}
	
	/**
	 * Holds the per-connection state for handleMessage. pendingBytes holds encoded characters not
	 * yet decoded, or null when there are none.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingBytes = null;
		
		public RequestSession(IoSession s)
		{
			this.session = s;
		}
	}
}
