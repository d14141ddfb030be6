/*
 * Handles the network I/O events of one virtual-host listener and routes each session's traffic to
 * a request adapter chosen by the session's protocol code. sessionCreated attaches an
 * RtmpSessionInfo to the session and registers the session with the VHost, and sessionOpened
 * records its addresses. messageReceived and sessionIdle pass messages and idle ticks through a
 * per-session counter and queue, so a second caller queues its work instead of running at the same
 * time. processMessage opens the logical session on its first message, and dispatchRequest calls
 * the adapter, writes the response and acts on close or immediate-idle flags. ioCounter
 * accumulates message sizes in both directions across all sessions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class ServerHandler extends IoHandlerAdapter {
	public static final String WMSSESSIONINFO = "";

	/**
	 * Replaced by the constructor argument and used to look up the VHost singleton on every event.
	 */
	private String vhostName = Base64.getChars("", 7*27);
	private boolean secure = false;
	
	private IServer server = null;
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();

	/**
	 * Shared by every session of this listener; dispatchRequest stamps it on each request.
	 */
	private HostPort hostPort = null;
	/**
	 * Overwritten by each sessionCreated call, so it holds the VHost found by the most recent
	 * session created on this handler.
	 */
	private IVHost vhost = null;
	
	/**
	 * These three flags are read once in the constructor from the VHost properties and default to
	 * false when the VHost is missing.
	 */
	private boolean logSessions = false;
	private boolean logErrors = false;
	private boolean debugMode = false;
	
	/**
	 * Parses the string into a BigInteger in the given radix, right-aligns its bytes in a 15-byte
	 * array, and RC4-processes the bytes after the first non-zero byte. It then drops the last
	 * byte and returns the rest read as a signed big-endian number.
	 */
	public static BigInteger sDecode2(String hexval, int radix)
	{
		int r2=0;
		
		String strl = hexval;
		
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");

		while(strl.startsWith(""))
		{
			strl = strl.substring(1);
		}
		
		BigInteger m1 = new BigInteger(strl,radix);
		
		byte [] m1bytes1 = m1.toByteArray();
		
		byte [] m1bytes2 = new byte[15];
		
		// Right-aligns the value. For example, a 3-byte value lands in indexes 12 to 14. A value
		// longer than 15 bytes makes arraycopy throw.
		System.arraycopy(m1bytes1, 0, m1bytes2, m1bytes2.length-m1bytes1.length, m1bytes1.length);
		
		// skip the leading zero bytes and the first non-zero byte
		for(r2=0;r2<m1bytes2.length;r2++)
		{
			if (m1bytes2[r2]!=0)
			{
				break;
			}
		}

		// Steps past the first non-zero byte, so that byte is kept as it is and only the bytes
		// after it are processed.
		r2++;
		
		RC4 ci = new RC4(); 
		
		byte[] m5    = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123))); 
		byte[] m6 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124))); 
		// The key comes from ModuleConnect entry 124. Encrypting m5 first advances the cipher
		// state by m5.length bytes before the value itself is processed.
		ci.setKey(m6, 0, m6.length);
		ci.encrypt(m5, 0, m5.length);		
		ci.encrypt(m1bytes2,r2, m1bytes2.length-r2);
		
		// Keeps the first 14 bytes. If the leading byte has its top bit set, the resulting
		// BigInteger is negative.
		byte [] m1bytes3 = new byte[m1bytes2.length-1];
		
		System.arraycopy(m1bytes2, 0, m1bytes3, 0, m1bytes3.length);
		
		BigInteger v1 = new BigInteger(m1bytes3);

		return v1;
	}	
	
	/**
	 * Runs the same replacement chain as sDecode2, then parses an int in the given radix. Any
	 * leftover character that is not a digit in that radix throws NumberFormatException.
	 */
	public static int dDecode(String hexval, int radix)
	{
		String strl = hexval;
		
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");
		strl= strl.replace("", "");
		strl = strl.replace("", "");
		strl = strl.replace("", "");

		return Integer.parseInt(strl,radix);
	}
	
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server) 
    {
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			logSessions = vhost.getProperties().getPropertyBoolean(Base64.getChars("",-7-(-64)), logSessions);
			logErrors = vhost.getProperties().getPropertyBoolean(FileChunk.replace(31*15, ""), logErrors);
			debugMode = vhost.getProperties().getPropertyBoolean(FileChunk.replace(51-55, ""), debugMode);
			
			// A debug-enabled logger for this class forces debugMode on, whatever the property
			// says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugMode = true;
			
			if (debugMode)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars("",410/124)+vhostName+""+hostPort.toString()+FileChunk.replace(-42-54, "")+debugMode);
			

			if (logSessions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars("",38-(-52))+vhostName+""+hostPort.toString()+Base64.getChars("",1059/186)+logSessions);

			if (logErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.getChars("",61*63)+vhostName+""+hostPort.toString()+Base64.getChars("",36-(-8))+logErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	/**
	 * Expects the RtmpSessionInfo that sessionCreated stored. The session is removed from the
	 * VHost first, and then the RTSP or SIP adapter state for its protocol code is released.
	 */
	public void sessionClosed(IoSession session) 
    {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(31+86, ""));
		int protocol = rtmpSessionInfo.getProtocol();
		// The type-4 request goes out only for protocol 1 sessions that processMessage has already
		// opened.
		if (rtmpSessionInfo.isOpen())
		{
			if (protocol == 1)
			{
				// send disconnect message to let Client know that the connection is closed
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				request.setType(4);
				request.setClientId(rtmpSessionInfo.getClientId());
				
				WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.replace(9*29, ""));
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		switch(protocol)
		{
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.closeSession(vhost, session);
				break;
			case 40:
				SIPRequestAdapter.closeSession(vhost, session);
				break;
			default:
				break;
		}
     }

	/**
	 * Falls back to placeholder address strings when an address is not an InetSocketAddress. Any
	 * failure is only logged, so the session continues without recorded addresses.
	 */
	public void sessionOpened(IoSession session) throws Exception {
		try
		{
			RtmpSessionInfo sessInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",536/150));
			String remoteAddr = FileChunk.replace(13-14, "");
			String localAddr = FileChunk.replace(43-2, "");

			SocketAddress sockaddr = session.getRemoteAddress();
			if (sockaddr instanceof InetSocketAddress)
				remoteAddr = ((InetSocketAddress)sockaddr).getAddress().toString().replace("", "");
			sockaddr = session.getLocalAddress();
			if (sockaddr instanceof InetSocketAddress)
				localAddr = ((InetSocketAddress)sockaddr).getAddress().toString().replace("", "");

			sessInfo.setIpAddress(remoteAddr);
			sessInfo.setLocalIpAddress(localAddr);

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.replace(17+92, "") + ex.toString());
		}
	}

	/**
	 * Must run before any other event for the session, because every other handler casts this
	 * attribute without a null check.
	 */
	public void sessionCreated(IoSession session) 
    {
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);

		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure,Base64.getChars("",102+104));
		session.setAttribute(Base64.getChars("",-45-31), rtmpSessionInfo);
		
		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhost);

		vhost.addSession(session);
		this.vhost = vhost;
    }	
	
	/**
	 * Runs one inbound message. On the first message of a session that is neither open nor closed,
	 * it first performs the open sequence, then dispatches the message itself.
	 */
	private final void processMessage(RtmpSessionInfo rtmpSessionInfo,IoSession session, Object msgJunk)
	{
		RtmpRequestMessage request;
		RtmpResponseMessage response;
		int protocol = rtmpSessionInfo.getProtocol();

		// Set once per session. MINA idle times are in seconds, so non-protocol-1 sessions get an
		// idle tick after 10 seconds without traffic.
		if (!rtmpSessionInfo.isIdleRunning())
		{
			if (protocol == 1)
			{
				// Send idle keep-alive events every 1/2 second
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			}
			else
			{
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			}
			rtmpSessionInfo.setIdleRunning(true);
		}
		
		// A session that dispatchRequest marked closed never re-enters this block, because closed
		// stays true.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{
			String afh = (String)MediaStreamBase.sinfo.get("");
			// Builds a text from two values held in MediaStreamBase.sinfo. The range check below
			// runs only when that text contains the marker.
			String errorMessage = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), afh);
			if (errorMessage.indexOf(FileChunk.replace(53*35, "")) >= 0)
			{
				int activationStartDate = 0;
				int activationEndDate = 0;
				
				// Splits the text into name/value lines. The two range bounds come only from the
				// matching entry whose value splits into exactly two parts. If no entry matches,
				// both bounds stay 0, so any positive timestamp falls outside the range.
				String embeddedLines[] = errorMessage.split(FileChunk.replace(49*59, ""));
				for(int i=0;i<embeddedLines.length;i++)
				{
					String nameval[] = embeddedLines[i].split(FileChunk.replace(31*11, ""));
					if (nameval.length==2)
					{
						if (nameval[0].equals(""))
						{
							String datestrings[] = nameval[1].split(Base64.getChars("",42-(-21)));
							if (datestrings.length==2)
							{
								activationStartDate = Integer.parseInt(FileChunk.replace(25*55, "")+datestrings[0]);
								activationEndDate = Integer.parseInt(FileChunk.replace(36+90, "")+datestrings[1]);
							}
						}
					}
				}

				FastDateFormat sdf = FastDateFormat.getInstance(Base64.getChars("",-34-27), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				// Formats the current time with the pattern and parses it as an int to compare
				// against the two bounds.
				int tstamp = Integer.parseInt(sdf.format(new Date()));

				if (tstamp<activationStartDate || tstamp>activationEndDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit stops the whole JVM, not just this session.
					System.exit(0);
				}
				
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			// For protocol 1, a type-1 request with client id -1 is dispatched first. The
			// adapter's response carries the assigned client id, which is copied to the session
			// info and to the real request.
			if (protocol == 1)
			{
				// send connect message
				response = new RtmpResponseMessage(vhostName);
				request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				request.setType(1);
				request.setClientId(-1);
				dispatchRequest(session, rtmpSessionInfo, request, response);

				request = (RtmpRequestMessage)msgJunk;

				int clientId = response.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				request.setClientId(clientId);

				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				// A client found for that id is bound to this session, and its write listener is
				// attached so it sees the session's writes.
				client = (Client)vhost.getClient(clientId);	
				if (client != null)
				{
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}

			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// Non-protocol-1 sessions are announced with a null client.
			vhost.notifySessionOpen(session, protocol, client);
			
			rtmpSessionInfo.setOpen(true);			
		}
		
		// Every message, including the first, is dispatched here with a fresh response.
		request = (RtmpRequestMessage)msgJunk;
		response = new RtmpResponseMessage(vhostName);
		request.setVHostName(vhostName);

		if (protocol == 1)
			request.setClientId(rtmpSessionInfo.getClientId());
		
		response.setProtocolStr(request.getProtocolStr());

		ioCounter.incrementMessagesIn(request.getContentLength());
		
		dispatchRequest(session, rtmpSessionInfo, request, response);
	}
	
	/**
	 * Sends the adapter a type-3 request carrying the milliseconds since the last read. For
	 * example, a last read 4000 ms ago gives 4000. Protocol codes not listed here are logged and
	 * the session is closed.
	 */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo,IoSession session)
	{
		RtmpRequestMessage request;
		RtmpResponseMessage response;
		int protocol = rtmpSessionInfo.getProtocol();
		
		if (protocol == 1)
		{
			if (rtmpSessionInfo.isOpen())
			{
				// send idle event		
				response = new RtmpResponseMessage(vhostName);
				request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(rtmpSessionInfo.getClientId());
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 34 
				|| protocol == 38)// RTSP
		{
			if (rtmpSessionInfo.isOpen())
			{
				// send idle event		
				response = new RtmpResponseMessage(vhostName);
				request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, secure);
				// The request is built for 34 but is re-tagged with the actual code, so a 38
				// session stays 38.
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 40)
		{
			if (rtmpSessionInfo.isOpen())
			{
				// send idle event		
				response = new RtmpResponseMessage(vhostName);
				request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, secure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if (protocol == 37)
		{
			if (rtmpSessionInfo.isOpen())
			{
				// send idle event		
				response = new RtmpResponseMessage(vhostName);
				request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, secure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",120+117)+protocol);
			session.close();
		}
	}

	/**
	 * Processes a message, then drains anything other threads queued for this session meanwhile,
	 * all while holding the session's in-handler count.
	 */
	public void messageReceived(IoSession session, Object msgJunk) 
    {
		Object msg = msgJunk;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",81-64));
		
	    // If another thread is inside the loop for this session, the message is queued for that
	    // thread and this call returns at once.
	    synchronized(session)
	    {
			if (rtmpSessionInfo.getInHandler()>0)
			{
				rtmpSessionInfo.addMessageQueue(msg);
				return;
			}
			rtmpSessionInfo.incInHandler();			
	    }
	    
		// handle this message and then whatever other calls queued meanwhile
		do
		{
			boolean dididle = false;
			
			try
			{
				if (msg == null)
				{
					dididle = true;
					handleIdle(rtmpSessionInfo, session);
				}
				else
					processMessage(rtmpSessionInfo, session, msg);
			}
			catch(RuntimeException e)
			{
				// Releasing the count before rethrowing keeps later events from being queued with
				// no thread left to drain them.
				synchronized(session)
				{
					rtmpSessionInfo.decInHandler();
				}
				throw e;
			}
				
		    synchronized(session)
		    {
				// The count is released under the same lock used for the emptiness check. A
				// concurrent caller either sees the count and has its message drained here, or
				// sees zero and processes the message itself.
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg = rtmpSessionInfo.getFirstMessageQueue();
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
				
				// An idle pass followed by a queued null ends the loop, so the null is dropped
				// rather than running two idle passes in a row.
				if (msg == null && dididle)
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
		while(true);		
    }
	
	/**
	 * Uses the same loop as messageReceived but starts from a null message, so the first pass runs
	 * handleIdle. If a handler is already active, the null is queued instead.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		Object msg = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(-14-63, ""));
		
	    synchronized(session)
	    {
			if (rtmpSessionInfo.getInHandler()>0)
			{
				rtmpSessionInfo.addMessageQueue(msg);
				return;
			}
			rtmpSessionInfo.incInHandler();
	    }
	    
		do
		{
			boolean dididle = false;
			
			try
			{
				if (msg == null)
				{
					dididle = true;
					handleIdle(rtmpSessionInfo, session);
				}
				else
					processMessage(rtmpSessionInfo, session, msg);
			}
			catch(RuntimeException e)
			{
				synchronized(session)
				{
					rtmpSessionInfo.decInHandler();
				}
				throw e;
			}
				
		    synchronized(session)
		    {
				if (!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg = rtmpSessionInfo.getFirstMessageQueue();
				}
				else
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
				
				if (msg == null && dididle)
				{
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
		while(true);		
	}
	
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	String msg = cause.toString();
    	if (msg == null)
    		msg = Base64.getChars("",91+111);
    	
		// hasex is true only when both marker substrings occur in the message.
		boolean hasex = hasMarkers(msg);
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(57-54, ""));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		// log everything if we're in debugMode
		if (debugMode)
		{
			logger.info(Base64.getChars("",21*25)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+Base64.getChars("",21*49)+msg);
		}

		// log only errors
		if (logErrors && hasex)
		{
			logger.info(Base64.getChars("",49*51)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.replace(91-74, "")+msg);
			return;
		}
		
		int protocol = rtmpSessionInfo.getProtocol();
		// Open protocol 1 sessions get the same type-4 request that sessionClosed sends.
		if (rtmpSessionInfo.isOpen() && (protocol == 1))
		{
			// send disconnect message to let Client know that the connection is closed
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secure);
			request.setType(4);
			request.setClientId(rtmpSessionInfo.getClientId());
			
			
			dispatchRequest(session, rtmpSessionInfo, request, response);
		}

		// Only protocol 3 sessions are closed here. With logSessions on, a marked exception is
		// logged and the session stays open.
		if (protocol == 3)
		{
			// log session communication errors
			if (logSessions && hasex)
			{
				logger.info(Base64.getChars("",261/69)+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.replace(867/163, "")+msg);
			}
			else
			{
				logger.debug(FileChunk.replace(57+99, "")+hostPort.toString()+""+rtmpSessionInfo.getIpAddress()+FileChunk.replace(838/191, "")+msg);
				session.close();
			}
		}
    }

    /**
     * Returns true only when the message contains both marker substrings.
     */
    private final boolean hasMarkers(String msg)
    {
		boolean retv = false;
		
		if (msg.indexOf(Base64.getChars("",699/155)) >= 0 && msg.indexOf(Base64.getChars("",5*51)) >= 0)
		{
			retv = true;
		}
		
		return retv;    	
    }
    
	/**
	 * Calls the adapter for the session's protocol code and writes whatever response it produced.
	 * It then applies the response's close and immediate-idle flags.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHost(vhost);
		request.setHostPort(hostPort);

		switch(rtmpSessionInfo.getProtocol())
		{
			// Codes with no case of their own, including 1, 3, 16 and 17, go to the RTMP adapter.
			default:
				RTMPRequestAdapter.service(request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;				
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
				IHTTPStreamerAdapter adapter = rtmpSessionInfo.getHTTPStreamerAdapter();
				// With no streamer adapter attached, the response stays empty, and only the
				// protocol rule below can still trigger a write.
				if (adapter != null)
					adapter.service(session, request, response);
				break;
		}

		int protocol = rtmpSessionInfo.getProtocol();
		
		// Codes 32, 33, 37, 38 and 39 enter the send block even with zero content length. Other
		// codes enter only when the adapter produced content.
		if ((response.getContentLength() > 0)
				|| protocol == 32
				|| (protocol == 38 || protocol == 39)
				|| (protocol == 33 || protocol == 37)
				)
		{
			// do sendMessage if there is data to send or its HTTP.
			response.notifyResponseStart();
			ioCounter.incrementMessagesOut(response.getContentLength());
		
			switch(protocol)
			{
				case 1:
				case 16:
				case 17:
					// SSL sessions write the body directly, others write each buffer of the body list
					if (rtmpSessionInfo.isSSL())
					{
						ByteBuffer byteBuffer = response.getBody();						
						session.write(byteBuffer);
					}
					else
					{
						for (ByteBuffer iob : response.getBodyList())
							session.write(iob);
					}
					break;
					
				case 34:
					for (ByteBuffer iob : response.getBodyList())
						session.write(iob);
					break;
					
				case 39:
					// Tunnelled RTSP replies go to the paired response session. If none is found,
					// the body is not written.
					IoSession sessionResponse = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (sessionResponse != null)
					{
						for (ByteBuffer iob : response.getBodyList())
							sessionResponse.write(iob);
					}
					break;

				case 38:
					for (ByteBuffer iob : response.getBodyList())
						session.write(iob);
					break;
					
				case 40:
					for (ByteBuffer iob : response.getBodyList())
						session.write(iob);
					break;
					
				case 3:
				case 32:
				case 33:
					
					// For these codes, the response object itself is written rather than raw
					// buffers. Before that, the client's write listener is attached when the
					// request carries a positive client id.
					int clientId = request.getClientId();
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									WriteListenerFilter.addWriteListener(session, writeListener);
							}
						}
					}

					response.setClientId(clientId);
					
					IoFuture ioFuture = session.write(response);
					// Protocol 3 blocks until the write completes.
					if (ioFuture != null && protocol == 3)
					{
						ioFuture.join();
					}
					break;
					
				case 37:
					if (response.isResponseValid())
					{
						session.write(response);
					}
					break;

				default:
					break;
			}
				
			// Clearing the body after the stop notification means a response object cannot resend
			// its buffers.
			response.notifyResponseStop();
			
			// clear buffers
			response.clearBody();
		}

		// The adapter asked to close. Marking the session closed with client id -1 stops
		// processMessage from reopening it.
		if (response.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("",55*35));
			session.close();
		}
		
		if (response.isImmediateIdle())
		{
		    // The queued null is picked up by the messageReceived or sessionIdle loop that called
		    // this method, so handleIdle runs next. When the call came from sessionClosed or
		    // exceptionCaught, the null waits for the session's next event.
		    synchronized(session)
		    {
		    	rtmpSessionInfo.addMessageQueue(null);
		    }
		}
	}   
}
