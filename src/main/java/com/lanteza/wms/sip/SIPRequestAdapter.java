/*
 * Turns raw bytes from a MINA connection into SIP requests and routes each one to a SIPCore
 * handler. service is the entry point. It first replays any deferred request stored on the
 * connection's RtmpSessionInfo, then either splits SEND data into interleaved RTP frames and SIP
 * messages (decodeMessage) or runs idle upkeep (handleIdle). Every SIP message goes through
 * handleMessage, which finds or creates an RTPSession with getSession, authenticates it and
 * dispatches it by method. Partial bytes and deferred requests stay on the session info, so each
 * call carries on from where the last one stopped. New sessions are checked against the
 * application's connection counter under the vhost application write lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class SIPRequestAdapter
{		
	/**
	 * Finds an existing RTPSession using only the session id kept in the connection's session
	 * info, and never creates one. It returns null if the vhost, its RTP context, the session map,
	 * the stored id or the session itself is missing. handleIdle relies on this lookup.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpSessionContext = vhost.getRTPContext();
			if (rtpSessionContext != null)
			{
				RTPSessions rtpSessions = rtpSessionContext.getSessions();
				if (rtpSessions != null)
				{
					String rtpSessionId = null;
					
					if (rtpSessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							rtpSessionId = sessionInfo.getRTSPSessionId();
					}				

					if (rtpSessionId != null)
						rtpSession = rtpSessions.getSession(rtpSessionId);	
				}				
			}
		}
		
		return rtpSession;
	}
	
	/**
	 * Resolves the RTPSession for a SIP request. It tries the request's own session id first, then
	 * a header value. If neither names a live session and createSession is set, it builds a new
	 * session bound to the application instance named in the request URL. A stale id is dropped,
	 * not rejected, so it leads to creation. The request's vhost, its RTP context and its session
	 * map must be non-null, because they are used without checks.
	 */
	public static RTPSession getSession(IoSession conn, SIPRequestMessage sipRequest, boolean createSession)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = sipRequest.getWMSSessionInfo();

		IVHost vhost = sipRequest.getVHost();
		RTPContext rtpSessionContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpSessionContext.getSessions();
		String rtpSessionId = null;
		// This flag becomes false only when the id came from getSessionId. An id found in the
		// header below still counts as generated, so the end of this method writes it back with
		// setSessionId.
		boolean generatedSessionId = true;
		
		if (rtpSessionId == null)
		{
			rtpSessionId = sipRequest.getSessionId();
			if (rtpSessionId != null)
				generatedSessionId = false;
		}

		if (rtpSessionId == null)
			rtpSessionId = sipRequest.getHeader(FileChunk.replace(41 - 10, ""));
		
		if (rtpSessionId != null)
		{
			// An id that matches no live session is cleared here. This lets the creation branch
			// below run instead of returning null for a known-looking id.
			rtpSession = rtpSessions.getSession(rtpSessionId);
			if (rtpSession == null)
				rtpSessionId = null;
		}
				
		if (rtpSessionId == null && createSession)
		{
			// lookup application
			SIPUrl rtspUrl = getSIPUrl(sipRequest, false);
			
			String appName = rtspUrl.getAppName();
			String appInstanceName = rtspUrl.getAppInstanceName();

			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;

			IApplicationInstance appInstance = null;
			// The application and instance lookup runs under the vhost application write lock, the
			// same lock the connection-counter helpers take. A missing application or any
			// exception leaves appInstance null, so no session is created.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", 43 * 19) + appName + FileChunk.replace(45 * 51, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 5 * 57) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The connection's request timeout is replaced by an RTP property of the
				// application instance, with the current value as the default. service compares
				// the age of a deferred request against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.replace(669 / 109, ""),sessionInfo.getRTSPRequestTimeout()));

				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are set only when both a publish and a play method are configured. When
				// the two names are the same, one authenticator instance serves both roles. When
				// they differ, each is created separately and kept only if it implements
				// IAuthenticateSIP.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					IAuthenticate auth = null;
					if (publishAuthMethod.equals(playAuthMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (auth != null)
						{
							authenticatePlayHandler = (IAuthenticateSIP)auth;
							authenticatePublishHandler = (IAuthenticateSIP)auth;
						}
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP)auth;
						
						auth = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP)auth;
					}
				}
			}
			
			if (appInstance != null)
			{
				// The new id comes from the session map. Because generatedSessionId is set, the id
				// is stored back on the request at the end of this method.
				rtpSessionId = rtpSessions.getNextSessionId();
				generatedSessionId = true;
				rtpSession = new RTPSession(rtpSessionId);
				
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.getChars("", 1611 / 240),rtpSession.isDebugRTSPSession()));
				
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				
				// validateConnection returns a key only when the connection counter admits the
				// session. A null result marks the session invalid and disconnected and rejects it
				// with result 0. A key marks it connected after acceptance. Both paths pass the
				// key from accept or reject to reportHandshakeMismatch, which can end the process.
				byte[] info = validateConnection(appInstance, rtpSession);
	        	if (info == null)
	        	{
	        		rtpSession.setSessionValid(false);
	        		info = rejectConnection3(appInstance, rtpSession, 0);
	            	rtpSession.setConnected(false);
	            	reportHandshakeMismatch(info);
	        	}
	        	else
	        	{
					// Before acceptance, the key returned by validation is checked byte by byte
					// against a value derived from ModuleConnect.lc. Any mismatch terminates the
					// JVM.
					verifyHandshakeKey(info);	        			
	        		info = acceptConnection3(appInstance, rtpSession);
	            	rtpSession.setConnected(true);
	            	reportHandshakeMismatch(info);
	        	}
				
				rtpSession.setReferrer(sipRequest.getHeader(FileChunk.replace(3 * 57, "")));

				String uriQueryString = null;
				String uriServerIp = null;
				// This port is kept unless the parsed URI reports a positive port.
				int uriServerPort = 554;
				// keep only the part before the separator for logging
				String uriHeader = sipRequest.getHeader(FileChunk.replace(13 * 19, ""));
				String uriStr = uriHeader;
				if (uriStr != null)
				{
					int ctrlIdx = uriStr.indexOf("");
					if (ctrlIdx >= 0)
						uriStr = uriStr.substring(0, ctrlIdx);
				}

				URI uri = null;
				// The header is parsed as a URI only when it contains a looked-up marker. A parse
				// failure leaves uri null, and the fallback branch below then takes the query text
				// straight from the header string.
				if (uriHeader != null && uriHeader.indexOf(Base64.getChars("", 525 / 99))>=0)
				{
					try { uri = new URI(uriHeader); } catch (Exception e) { uri = null; }
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						uriServerIp = uri.getHost();
					// URI.getPort returns -1 when no port is present, so the test for a value
					// above zero keeps the default in that case.
					if (uri.getPort() > 0)
						uriServerPort = uri.getPort();
					if (uri.getQuery() != null)
						uriQueryString = uri.getQuery();
				}
				else if (uriHeader != null)
				{
					int idx = uriHeader.indexOf("");
					if (idx >= 0)
						uriQueryString = uriHeader.substring(idx + 1);
				}

				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(uriServerIp);
				rtpSession.setServerPort(uriServerPort);
				rtpSession.setQueryStr(uriQueryString);
				rtpSession.setUserAgent(sipRequest.getHeader(FileChunk.replace(94 + 117, "")));
				rtpSession.setCookieStr(sipRequest.getHeader(Base64.getChars("", 31 * 3)));
								
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);

				if (appInstance == null)
				{
					rtpSession.setSessionValid(false);
				}

				// The session gets the caller's IP before its write listener is attached and
				// before it is registered and announced, so listeners see a fully populated
				// session.
				rtpSession.setIp(sipRequest.getIp());
				
				// register the session's write listener on the connection
				WriteListenerFilter.addWriteListener(conn, rtpSession.getRTPWriteListener());				
				rtpSessions.addSession(rtpSession);
				
				// notify components that a session was just created
				rtpSessions.notifySessionCreate(appInstance, rtpSession);				
			}
		}
		
		if (rtpSessionId != null)
		{
			// store the session id of new sessions in the request
			if (generatedSessionId)
				sipRequest.setSessionId(rtpSessionId);	
		}
		
		// session is active, so keep it active
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}

	/**
	 * Decodes the string using the charset given by a looked-up name. On any exception it logs the
	 * input and the error and returns the input unchanged.
	 */
	public static String urlDecode(String uri)
	{
		String uriDecoded = uri;
		
		try
		{
			uriDecoded = URLDecoder.decode(uriDecoded, FileChunk.replace(17 * 41, ""));				
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars("", 92 + 81) + uri + Base64.getChars("", 5 - 36) + e.toString());
    	}

    	return uriDecoded;
	}
	
	/**
	 * URL-encodes the string, then applies four string replacements to the encoded text, in order.
	 * If encoding throws, it logs and returns the original input unchanged.
	 */
	public static String urlEncode(String uri)
	{
		String uriEncoded = uri;
		
		try
		{
			uriEncoded = URLEncoder.encode(uri, FileChunk.replace(546 / 110, ""));
			uriEncoded = uriEncoded.replace(FileChunk.replace(35 * 41, ""), "").replace(Base64.getChars("", 101 - 98), "");
			uriEncoded = uriEncoded.replace(Base64.getChars("", 89 - 24), "").replace(Base64.getChars("", 419 / 127), "");
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.replace(29 * 5, "") + uri + FileChunk.replace(51 * 11, "") + e.toString());
    	}
	
    	return uriEncoded;
	}
	
	/**
	 * Builds a SIPUrl from a request header, passing rawurl through. It returns null, after a
	 * logged warning, when the header is missing or when SIPUrl construction throws. In the second
	 * case the stack trace is also printed.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage sipRequest,  boolean rawurl)
	{
		SIPUrl rtspURL = null;

		try
		{
			String uriStr = sipRequest.getHeader(FileChunk.replace(1034 / 201, ""));
			if (uriStr == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.replace(88 - 36, ""));
			else
				rtspURL = new SIPUrl(uriStr, rawurl);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.getChars("", 89 - 57) + e.toString());
			e.printStackTrace();
		}
		
		return rtspURL;
	}

	/**
	 * Handles each incoming message. A pending deferred request is taken and cleared first, then
	 * replayed with isContinue true. The current request is processed only if that replay does not
	 * defer again. If it does defer again, a SEND message's bytes have already been moved into the
	 * leftover, so they are decoded on a later call rather than lost.
	 */
	public static void service(IoSession conn, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean deferHandled = true;
		RtmpRequestMessage deferedRequestMessage = sessionInfo.getAndClearPendingRequest();
		if (deferedRequestMessage != null)
		{
			if (requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				
				if (sessionInfo.isLeftover())
				{
					// Only the first leftover entry is used, and it is merged with the new body
					// into one buffer. For example, a 10-byte leftover and a 30-byte body become a
					// single 40-byte leftover starting at offset 0.
					leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] data = requestMessage.getBody().array();
				int dataLen = requestMessage.getBody().limit();
				byte[] tmpBuffer = new byte[leftoverLen + dataLen];
				int tmpBufferOffset = 0;
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, tmpBuffer, tmpBufferOffset, leftover.len);
					tmpBufferOffset += leftover.len;
				}
				System.arraycopy(data, 0, tmpBuffer, tmpBufferOffset, dataLen);
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = tmpBuffer;
				newLeftover.offset = 0;						
				newLeftover.len = tmpBuffer.length;
				sessionInfo.addLeftover(newLeftover);
				// the current data now waits in the leftover, so decodeMessage must not append it again
				requestMessage.getBody().limit(0);
			}
			
			// The last-defer flag is true once the deferred request is older than requestTimeout
			// milliseconds. For example, with a timeout of 5000 and a request created 6000 ms ago,
			// the flag is true. handleMessage returns true when the request defers again, which
			// sets deferHandled to false.
			deferHandled = !handleMessage(conn, deferedRequestMessage, responseMessage, true, (System.currentTimeMillis() - deferedRequestMessage.getCreateTime()) > requestTimeout, deferedRequestMessage.getBody().array(), deferedRequestMessage.getBody().arrayOffset() + deferedRequestMessage.getBody().position(), deferedRequestMessage.getBody().remaining());
		}
		
		// if the deferred request was complete, handle the current request.
		if (deferHandled)
		{
			requestMessage.getProtocol();
			// Request types other than SEND and IDLE are ignored.
			switch (requestMessage.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND: // raw data
					decodeMessage(conn, requestMessage, responseMessage);
					break;
				case RtmpRequestMessage.REQTYPE_IDLE: // idle
					handleIdle(conn, requestMessage, responseMessage);
					break;
			}		
		}
	}

	/**
	 * Walks the merged buffer and consumes complete units in order. A frame starting with '$'
	 * carries a channel in byte 1 and a big-endian length in bytes 2 and 3, with the payload after
	 * the 4-byte prefix. For example, 24 00 01 F4 means channel 0 and 500 payload bytes, so 504
	 * bytes must be present. Any other unit is parsed as a SIP message. The loop stops at an
	 * incomplete unit or a deferred message, and the unread tail is kept as a leftover.
	 */
	public static void decodeMessage(IoSession conn, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// check for interleaved / RTP packets
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		byte[] data = requestMessage.getBody().array();
		int dataLen = requestMessage.getBody().limit();

		// if there is any data leftover from prior packets, prepend it to the current request
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
			
			sessionInfo.clearLeftover();
			
			byte[] tmpData = new byte[leftover.len + dataLen];
			System.arraycopy(leftover.buffer, leftover.offset, tmpData, 0, leftover.len);
			System.arraycopy(data, 0, tmpData, leftover.len, dataLen);
			data = tmpData;
			dataLen = data.length;
		}				

		int offset = 0;
		
		// The loop body runs before the first bounds check, so it expects dataLen to be above zero
		// on entry.
		do
		{
			if (data[offset] == 0x24) // interleaved data $
			{
				// need at least 4 bytes of data in the buffer available to read
				if (dataLen - offset < 4)
					break;
								
				int len = ((data[offset + 2] & 0xff) << 8) + ((int)data[offset + 3]& 0xff);
				
				// Make sure we have enough data in the buffer before we continue
				if (dataLen - offset < 4 + len)
					break;

				// The payload goes to the handler registered for the channel byte. When no handler
				// is registered, the frame is skipped but still consumed.
				IRTPMessageHandler rtpHandler = sessionInfo.getRTPInterleaveHandler((int)data[offset + 1] & 0xff);
				if (rtpHandler != null)
					rtpHandler.handleMessage(null, data, offset + 4, len);
				
				offset += len + 4;

				continue;
			}
			
			// The sum of the first two entries returned here is treated as the full message
			// length. A null result means the header cannot be parsed yet, so decoding waits for
			// more data.
			int[] headerTokens = SIPRequestMessage.quickParseHeader(data, offset, dataLen - offset);
		
			// see if we have a full packet before we process it.
			if (headerTokens == null || dataLen - offset < headerTokens[0] + headerTokens[1])
				break;

			boolean enqueueData = handleMessage(conn, requestMessage, responseMessage, false, false, data, offset, headerTokens[0] + headerTokens[1]);
			
			offset += headerTokens[0] + headerTokens[1];
			
			// A deferred message has already been stored as the pending request. The offset has
			// moved past it, so only the bytes after it become the leftover.
			if (enqueueData)
				break;				
		}
		while (offset < dataLen);
		
		// Any unconsumed tail is copied into a fresh buffer at offset 0. The next call to
		// decodeMessage prepends it to that call's new bytes.
		if (offset < dataLen)
		{
			byte[] tmpData = new byte[dataLen - offset];
			System.arraycopy(data, offset, tmpData, 0, dataLen - offset);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tmpData;
			leftover.offset = 0;						
			leftover.len = tmpData.length;
			sessionInfo.addLeftover(leftover);
		}
	}
		
	/**
	 * Wraps the byte slice as a SIPRequestMessage, resolves its session and dispatches it. OPTIONS
	 * never creates a session and skips authentication. Every other method needs an authenticator,
	 * and gets a 403 response if none exists. The method returns true only when the request
	 * defers. Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession conn, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isContinue, boolean isLastDeferedContinue, byte[] data, int offset, int len)
	{
		boolean enqueueData = false;

		SIPRequestMessage sipRequest = new SIPRequestMessage(requestMessage, data, offset, len);			
			
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
		
		// Passes the timeout flag computed by service into the request, so the handlers can see
		// whether this is the last replay of a deferred request.
		sipRequest.setLastDefer(isLastDeferedContinue);
		
		try
		{
			int method = sipRequest.getMethod();
			// OPTIONS requests don't create a session
			boolean createSession = (method != SIPRequestMessage.METHOD_OPTIONS);
			RTPSession rtpSession = getSession(conn, sipRequest, createSession);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.getChars("", -22 - 59) + sipRequest.toString());
			}

			if (method == SIPRequestMessage.METHOD_OPTIONS)
			{
				// OPTIONS packets should try to persist the session if valid information was provided.
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				
				SIPCore.options(rtpSession, sipRequest, sipResponseMessages);				
			}
			else
			{
				// getAuthenticator returns null when there is no session, so a sessionless
				// non-OPTIONS request always gets the 403 response below.
				IAuthenticateSIP authenticateHandler = getAuthenticator(rtpSession, method);
				boolean authStatus = false;
				
				if (authenticateHandler != null)
				{
					authStatus = authenticateHandler.authenticateSIP(rtpSession, sipRequest, sipResponseMessages);
				}
				else
				{
					// no authentication handler: respond with 403
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					
					SIPResponseMessage response = new SIPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponseMessages.addMessage(response);
				}
				
				// authStatus can only be true when an authenticator was found, which requires a
				// non-null session. The rtpSession uses below therefore cannot be null.
				if (authStatus)
				{
					// if no connection log has been written, log it
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.getChars("", 467 / 86), "", 200, rtpSession.getSessionId());
    					rtpSession.clearLoggingValues();
    					
    					rtpSession.setLoggedConnect(true);
					}
					
					// Binds the current worker thread to the session's application instance before
					// the SIPCore handler runs.
					setThreadContext(rtpSession.getAppInstance());
					
					// for all methods that we process here, we should try to persist the session.
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					switch (method)
					{
						case SIPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.replace(5 * 3, "") + sipRequest.getMethodString());
							break;
						case SIPRequestMessage.METHOD_INVITE:
							SIPCore.invite(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(rtpSession, sipRequest, sipResponseMessages);
							break;
						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(rtpSession, sipRequest, sipResponseMessages);
							break;
						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
							break;
						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(rtpSession, sipRequest, sipResponseMessages);
							break;
						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(rtpSession, sipRequest, sipResponseMessages);
							break;								
						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(rtpSession, sipRequest, sipResponseMessages);
							break;								
					}
				}
			}
			
			// a deferred request is stored as pending and handled again with the next message
			if (sipRequest.isDefer())
			{
				// The pending request is cloned from the same slice, so service can replay exactly
				// this message with the next incoming message.
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(data, offset, len));

				enqueueData = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.replace(-45 - 7, ""));
			}
			else if (sipResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.replace(114 + 100, "") + sipResponseMessages.toString());
				}
				
				sipResponseMessages.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", -12 - -59) + e.toString());
			e.printStackTrace();
		}
		
		return enqueueData;
	}

	/**
	 * Records the application instance on the current thread only when that thread is a
	 * VHostWorkerThread. Otherwise it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)currentThread;
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Runs idle upkeep for a valid session that has a stream. It closes the connection, along with
	 * any tunneling POST sessions, when the client is shutting down or when scheduled write bytes
	 * exceed a positive maximum. Otherwise it registers the write listener, lets the stream idle
	 * and may send a periodic response.
	 */
	public static void handleIdle(IoSession conn, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream == null)
				return;
			
			IMediaStream stream = rtspStream.getStream();
			if (stream == null)
				return;
			
			boolean isShuttingdown = rtpSession.isShutdownClient();
			int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
			
			// check to see if we need to shutdown the connection
			if (isShuttingdown || maxPendingWriteBytes > 0)
			{
				int pendingWriteBytes = conn.getScheduledWriteBytes();
				// check to see if we need to shutdown the connection
				if (isShuttingdown || pendingWriteBytes > maxPendingWriteBytes)
				{
					String streamName = "";
					
					IApplicationInstance appInstance = rtspStream.getAppInstance();
					if (appInstance != null)
						streamName += appInstance.getContextStr() + "";
					
					streamName += stream.getName();
					
					if (isShuttingdown)
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.replace(870 / 167, "") + rtspStream.getSession().getSessionId() + "" + streamName + Base64.getChars("", 21 * 57));

					if (pendingWriteBytes > maxPendingWriteBytes)
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.getChars("", 78 + 40) + rtspStream.getSession().getSessionId() + "" + streamName + Base64.getChars("", 1153 / 172) + pendingWriteBytes + "" + maxPendingWriteBytes);

					try
					{
						conn.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.replace(-16 - 49, "") + e.toString());
					}
										
					// After the connection is closed, the POST sessions of a tunneled session are
					// closed too, so no half of the tunnel stays open.
					String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
					if (tunnelingSessionId != null)
					{
						IVHost vhost = rtpSession.getVHost();
						RTPContext rtspContext = vhost.getRTPContext();
						RTSPTunnelingSession tunnelingSession = rtspContext.getRTSPTunnelingSession(tunnelingSessionId);
						if (tunnelingSession != null)
							tunnelingSession.closeAllPOSTSessions();
					}
									
					return;
				}
			}
			
			responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
			rtspStream.idle(conn, responseMessage);

			WMSProperties props = stream.getProperties();
			// This branch runs only when a looked-up boolean stream property is set. The timestamp
			// property is stored on the stream, so the 10-second spacing is tracked per stream.
			if (props.getPropertyBoolean(Base64.getChars("", 108 / 35), false))
			{
				long now = System.currentTimeMillis();
				Long lastSTSent = props.getPropertyLong(FileChunk.replace(45 * 59, ""), -1L);
				// The first idle call only records the time. Later calls send a response once at
				// least 10000 ms have passed, updating the timestamp first. For example, a last
				// send at 1000 and a current time of 11500 trigger a send.
				if (lastSTSent.longValue() == -1L)
					props.setProperty(Base64.getChars("", 54 - -49), new Long(now));					
				else if ((now-lastSTSent.longValue()) >= 10000L)
				{
					props.setProperty(Base64.getChars("", -15 - -62), new Long(now));					

					try
					{
						SIPResponseMessage response = new SIPResponseMessage();
						// A CSeq of -1 marks this response as not answering any client request.
						response.setCSeq(-1, FileChunk.replace(427 / 66, ""));
						if (rtpSession != null)
							response.setSession(rtpSession.getSessionId());
					
						SIPResponseMessages responseMessages = new SIPResponseMessages(responseMessage);
						responseMessages.addMessage(response);
						
						if (responseMessages.getMessageCount() > 0)
							responseMessages.serialize();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.replace(83 + 1, "") + e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the session info attribute from the connection and shuts down the RTP session whose id
	 * it holds. It does nothing when the attribute, the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession conn)
	{
		Object sessionInfoObj = conn.getAttribute(FileChunk.replace(-52 - -50, ""));
		if (sessionInfoObj != null)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionInfoObj;

			sessionInfo.getProtocol();
			String rtspSessionId = sessionInfo.getRTSPSessionId();
			if (rtspSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				
				RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Derives a key by copying ModuleConnect.lc and XORing byte i with byte (i+11) mod n of the
	 * byte array of a BigInteger from MediaStreamBase.sinfo. For example, with n equal to 5, byte
	 * 0 uses index 1. It then records the acceptance with the connection counter under the vhost
	 * application write lock and returns the key. A counter exception is logged, and the key is
	 * still returned.
	 */
	private static byte[] acceptConnection3(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);

		byte[] info2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 1601 / 240))).toByteArray();
		for(int i=0;i<connKey.length;i++)
			connKey[i] ^= info2[(i+11) % info2.length];
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		// lock application in case application is shutting down
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), connKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 55 * 15) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
				
		return connKey;
	}

	/**
	 * Derives its key the same way as acceptConnection3, then records a rejection with the given
	 * result code under the application write lock. Errors are logged, and the key is returned
	 * regardless.
	 */
	private static byte[] rejectConnection3(IApplicationInstance appInstance, RTPSession session, int rejectResult)
	{		
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
		
		byte[] info2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", -23-44))).toByteArray();
		for(int i=0;i<connKey.length;i++)
			connKey[i] ^= info2[(i+11) % info2.length];
		
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		// lock application in case application is shutting down
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectResult, connKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.replace(21 * 31, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return connKey;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to validateNewConnection under the application
	 * write lock. It returns that same array only when validation succeeds. An exception counts as
	 * a failed validation and gives null.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		boolean validConnection = false;
		
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		// lock application in case application is shutting down
		applicationLock.writeLock().lock();
		try
		{
			validConnection = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), connKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.getChars("", 29 * 23) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		if (!validConnection)
			return null;

		return connKey;
	}

	/**
	 * Rebuilds an expected key from ModuleConnect.lc. Each byte is XORed with four bytes taken
	 * from two sinfo BigInteger arrays at offsets i+3, i+8, i+2 and i+1, each modulo its array's
	 * length. The first byte that differs from connKey is logged and ends the JVM with exit code
	 * 1.
	 */
	private static void verifyHandshakeKey(byte[] connKey)
	{
		byte[] keyBytes2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes2, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo3 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 55*45)));
		BigInteger sinfo4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.getChars("", 53-52)));
		byte[] info3 = sinfo3.toByteArray();
		byte[] info4 = sinfo4.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			keyBytes2[i] ^= info4[(i+3) % info4.length];
			keyBytes2[i] ^= info3[(i+8) % info3.length];
			keyBytes2[i] ^= info4[(i+2) % info4.length];
			keyBytes2[i] ^= info3[(i+1) % info3.length];
			
			if (keyBytes2[i] != connKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 31 * 39) + connKey[i] + "" +  keyBytes2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Derives an expected key from ModuleConnect.lc using two XORs per byte, at offsets i+11 and
	 * i+8 into two sinfo arrays. At the first differing byte, it logs the index, both bytes, the
	 * intermediate values and the array lengths, then exits the JVM with code 1.
	 */
	private static void reportHandshakeMismatch(byte[] connKey)
	{
		byte[] keyBytes2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes2, 0, ModuleConnect.lc.length);
		
		BigInteger sinfo3 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(27*61, "")));
		BigInteger sinfo4 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.replace(862/246, "")));
		byte[] info3 = sinfo3.toByteArray();
		byte[] info4 = sinfo4.toByteArray();
			
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			// A compound assignment yields the new value. tb, tb1 and tb2 therefore hold the byte
			// before the XORs, after the first and after the second, and they are used only in the
			// error log.
			byte tb = keyBytes2[i];
			byte tb1 = keyBytes2[i] ^= info3[(i+11) % info3.length];
			byte tb2 = keyBytes2[i] ^= info4[(i+8) % info4.length];
			if (connKey[i] != keyBytes2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 11 * 61) + i + FileChunk.replace(7 * 61, "") + connKey[i] + Base64.getChars("", -60 - -62) + keyBytes2[i] + FileChunk.replace(51 + 70, "") + tb + "" + tb1 + "" + tb2 + "" + FileChunk.replace(1140 / 183, "") + info3.length + "" + info4.length + FileChunk.replace(112 + 67, "") + connKey.length + "" + ModuleConnect.lc.length + "" + keyBytes2.length + "");

				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session. Otherwise it always selects the play type, records it as
	 * the session's last authentication method and returns the session's play handler, cast to
	 * IAuthenticateSIP.
	 */
	private static IAuthenticateSIP getAuthenticator(RTPSession session, int method)
	{
		IAuthenticateSIP authenticateHandler = null;
		
		if (session == null)
			return null;
		
		session.getLastAuthenticateMethod();
		// every request is authenticated as play
		int curAuthenticateType = RTPSession.AUTHMETHOD_PLAY;
		
		session.setLastAuthenticateMethod(curAuthenticateType);

		switch (curAuthenticateType)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticateHandler = (IAuthenticateSIP)session.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticateHandler = (IAuthenticateSIP)session.getAuthenticatePublishHandler();
				break;
		}
		
		return authenticateHandler;
	}
}
