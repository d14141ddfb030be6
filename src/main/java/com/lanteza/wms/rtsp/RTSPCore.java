/*
 * Handles each RTSP method for one RTP session through static handlers. Most handlers call the
 * session's matching on* hook first and abort with 403 if the hook marked the session invalid.
 * They then act on the session's RTPStream and build one RTSPResponseMessage that echoes the
 * request CSeq, which is appended to rsresps. Describe, announce and setup create streams through
 * createRTSPStream, which resolves the URL and play alias and registers the stream on the session.
 * Pause, play and record only use the stream the session already holds. In describe, announce and
 * setup, a bad RTPRequestStatus invalidates and shuts down the session and marks rsresps as
 * closing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no state of its own; everything a request changes lives in the RTPSession, RTPStream,
 * RTPRequestStatus and response list passed to each handler.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION 		= "";
	public static final String HEADER_CONTEXT 		= "";
	public static final String HEADER_PUBLIC 		= "";
	public static final String HEADER_USERAGENT 	= "";
	public static final String HEADER_TRANSPORT 	= "";


	/**
	 * Returns the new stream, or null if an exception occurs before it is built. Alias failures
	 * set 404 on rs and invalidate the session, but the stream is still returned, already
	 * registered on the session. With a null sdpBuff a bare RTPStream is made; otherwise the
	 * stream is decoded from SDP text, as announce does. clientSetup is only passed through to
	 * getRTPUrl.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus rs, RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps, int streamMode, String sdpBuff, boolean clientSetup)
	{
		RTPStream rtspStream = null;
    	try
    	{
    		// The URL id becomes the stream id; setup later uses the same id to find a stream
    		// cached by announce.
    		RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rsreq, clientSetup);
    		String streamId = rtpUrl.getUrlId();

    		RTPContext rtpContext = rsreq.getVHost().getRTPContext();
    		
        	if (sdpBuff == null)
	    	{
	        	rtspStream = new RTPStream(rtpContext, streamId);
	    	}
	    	else
	    	{
	        	// Stream metadata such as host comes from the SDP here, so the URL host below is
	        	// only a fallback.
	        	rtspStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, streamId, sdpBuff);
	    	}
    		
        	String peerIP = rsreq.getWMSSessionInfo().getIpAddress();
        	
        	rtspStream.setRTSP(true);
        	rtspStream.setMode(streamMode);
        	rtspStream.setOutHost(peerIP);
        	        	
        	// The stream is attached to the session before the name is resolved, so later handlers
        	// find it even when resolution fails.
        	rtpSession.addRTSPStream(rtspStream);
        	if (rtspStream.getHost() == null)
        		rtspStream.setHost(rtpUrl.getHost());
        
    		rtspStream.setAppName(rtpUrl.getAppName());
    		rtspStream.setAppInstanceName(rtpUrl.getAppInstanceName());
    		
    		String queryStr = rtpUrl.getQueryStr();

    		String streamName = rtpUrl.getStreamName();

    		// Separator passed to decodeStreamExtension below to split the resolved name from its
    		// extension.
    		String streamExtSep = FileChunk.replace(27-23, "");
    		// The cast is needed because internalResolvePlayAlias is called on ApplicationInstance
    		// rather than on the interface; a null result means the name could not be resolved and
    		// leads to 404.
    		String streamResolved = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
    		
    		if (streamResolved == null)
			{
    			RTSPStatics.setStatus(rs, 404);
				rtpSession.setSessionValid(false);
			}
    		else
    		{
    			// Index 0 is the name with the extension removed and index 1 is the extension; the
    			// stripped name is used both for the stream and for logging.
    			String[] streamNames = ModuleUtils.decodeStreamExtension(streamResolved, streamExtSep);
    			String streamNameStrip = streamNames[0];
    			String streamExt = streamNames[1];
    			
    			rtspStream.setStreamName(streamNameStrip);
    			rtspStream.setStreamNameLogging(streamNameStrip);
    			rtspStream.setStreamExt(streamExt);
    			rtspStream.setStreamQueryStr(queryStr);
    			
    			// createStream reports any failure through rs, which the calling handler checks
    			// afterwards.
    			rtspStream.createStream(rs);
    			
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(677/130, "")+e.toString());
			e.printStackTrace();
    	}

    	return rtspStream;
	}
	
	
	/**
	 * lockRepeaterStreams takes a list, so the single stream name is wrapped in one.
	 */
	private static void lockStreamSource(RTPStream rtspStream)
	{
		List<String> streamNames =  new ArrayList<String>();
		streamNames.add(rtspStream.getStreamName());
		rtspStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Returns SDP for a play request, or defers the reply. A stream left on the session by an
	 * earlier, deferred DESCRIBE is reused; otherwise a play-mode stream is created without SDP.
	 * There are three outcomes: a redirect response built inside the block, no response with the
	 * request marked deferred, or a normal response carrying the SDP body.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{
	    	String sdpBuff = null;
			IApplicationInstance rtpApp = null;
			RTPStream rtspStream = null;
			
	    	boolean isDefer = false;
	    	boolean isRedirect = false;
	    	RTPRequestStatus status = new RTPRequestStatus();
	        
	        // Read once here and used later both for the redirect log line and to derive a header
	        // in the normal response.
	        String sessionTypeHeader = rsreq.getHeader(Base64.getChars("", 16-5));
	        
	    	rtspStream = rtpSession.getRTSPStream();
	       	if (rtspStream == null)
	       		rtspStream = createRTSPStream(status, rtpSession, rsreq, rsresps, RTPStream.MODE_PLAY, null, false);

	       	// The labeled block lets the 403 and redirect exits skip the stream work and still
	       	// reach the shared status check below.
	       	describeBlock:
	       	{
		       	if (rtpSession != null)
				{
		       		rtpSession.onDescribe(rsreq, rsresps);
		       		if (!rtpSession.isSessionValid())
		    		{
		       			RTSPStatics.setStatus(status, 403);
		       			break describeBlock;
		    		}
					else if (rtpSession.isRedirectSession())
					{
						// The session's own redirect code becomes the status, so the isGood check
						// after the block can also shut the session down for this code.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage resp = new RTSPResponseMessage();
						resp.setResponseCode(status.getResponseCode());
						String redirectMessage = rtpSession.getRedirectSessionMessage();
						if (redirectMessage != null)
							resp.setResponseMessage(redirectMessage);
						resp.setCSeq(rsreq.getCSeq());
						resp.setHeader(Base64.getChars("", 7*17), "");
						String redirectURI = rtpSession.getRedirectSessionURL();
						if (redirectURI != null)
							resp.setHeader(FileChunk.replace(575/186, ""), redirectURI);
						// isRedirect set below makes the normal response path skip, so exactly one
						// response is queued for a redirect.
						if (rtpSession != null)
							resp.setSession(rtpSession.getSessionId());
						rsresps.addMessage(resp);
						isRedirect = true;

						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.getChars("", 79-55)+sessionTypeHeader+Base64.getChars("", -24+31)+redirectMessage+""+rtpSession.getRedirectSessionCode()+FileChunk.replace(1501/251, "")+redirectURI);

						break describeBlock;
					}
				}
	      		// The source stream is locked before the application instance is read and before
	      		// describe is called.
	      		lockStreamSource(rtspStream);

	    		rtpApp = rtspStream.getAppInstance();
		       	if (rtpApp == null)
		       	{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.replace(53+50, "")+rtspStream.getAppName()+Base64.getChars("", 584/125));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
		       	}
		       	else
		       	{
					if (rtpSession != null)
			        	rtpSession.setDescribe(true);

					// reply later unless this is the last deferral or the published stream is ready
					if (rsreq.isLastDefer() || rtspStream.isPublishStreamReady())
		        	{
			        	// The returned SDP text becomes the response body; it is null when
			        	// describe fails.
			        	sdpBuff = rtspStream.describe(rtpSession, status);
			        	if (sdpBuff != null && rtpSession.isDebugRTSPSession())
			        		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.replace(22+3, "")+sdpBuff);
			       	}
		        	else
		        	{
		        		// No response is sent now; setDefer below asks for the request to be
		        		// handled again, and on the last deferral the stream is described whether
		        		// or not it is ready.
		        		isDefer = true;
		        	}
		       	}
	       	}
	       	
			// On failure the SDP is dropped so the error response goes out without a body.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				rsresps.setIsDidClose(true);
				sdpBuff = null;
			}

        	if (isDefer)
        	{
                rsreq.setDefer(true);
        	}
        	else if (!isRedirect)
        	{
        		RTSPResponseMessage resp = new RTSPResponseMessage();
            	resp.setResponseCode(status.getResponseCode());
    			resp.setResponseMessage(status.getResponseMessage());
            	resp.setCSeq(rsreq.getCSeq());
        		resp.setHeader(FileChunk.replace(846/185, ""), "");
        		
           		Date dt = new Date();
    			// One timestamp, formatted with the server's default time zone and locale, is
    			// written to two headers.
    			String dateStr = FastDateFormat.getInstance(FileChunk.replace(49*47, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dt);
    			resp.setHeader(FileChunk.replace(95, ""), dateStr);
    			resp.setHeader(Base64.getChars("", 37*13), dateStr);
        		resp.setHeader(Base64.getChars("", 903/232), "");

        		String serverStr = null;
        		// A header value is echoed back only when the request header read at the start
        		// contains the marker; it is trimmed and cut at the separator before being set.
        		if (sessionTypeHeader != null && sessionTypeHeader.indexOf(FileChunk.replace(62+37, "")) >= 0)
        		{
        			serverStr = sessionTypeHeader.trim();
        			int sepIdx = serverStr.indexOf("");
        			if (sepIdx >= 0)
        				serverStr = serverStr.substring(0, sepIdx);
        			if (!serverStr.endsWith(""))
        				serverStr += "";
        		}
        		
        		if (serverStr != null)
        			resp.setHeader(Base64.getChars("", 660/188), serverStr);

        		if (rtpSession != null)
    				resp.setSession(rtpSession.getSessionId());

        		if (sdpBuff != null)
        		{
        			try
        			{
        				// getBytes uses the platform default charset; a write failure is logged
        				// and the response is still queued, without a body.
        				resp.getOutputStream().write(sdpBuff.getBytes());
					}
        			catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 9*43)+e.toString());
					}
        		}

        		rsresps.addMessage(resp);

        		// Only requests that leave the session valid are written to the application's
        		// access log, tagged with code 200.
        		if (rtpSession.isSessionValid())
    			{
    				rtpSession.updateLoggingValues();
    				WMSLoggerFactory.getLoggerObj(rtpApp).info(null, null, Base64.getChars("", 40+36), "", 200, rtpSession.getSessionId());
    				rtpSession.clearLoggingValues();
    			}        		
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 37*35)+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Creates a publish-mode stream from the SDP in the request body and announces it. With no
	 * session, the stream is cached in the RTP context by URL id so that setup can pick it up
	 * later with uncacheRTPStream. A response with the final status is always queued, including
	 * after a 403 from the hook.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{
	    	RTPStream rtspStream = null;
	    	IApplicationInstance rtpApp = null;
	        
	    	RTPRequestStatus status = new RTPRequestStatus();

	    	announceBlock:
	    	{
		    	if (rtpSession != null)
				{
		    		rtpSession.onAnnounce(rsreq, rsresps);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break announceBlock;
					}
				}
	       		RTPContext rtpContext = rsreq.getVHost().getRTPContext();
		    	
	            // The body is the SDP offer; createRTSPStream decodes it when it is non-null.
	            String sdpBuff = rsreq.getBodyAsString();
	            if (sdpBuff != null && rtpSession.isDebugRTSPSession())
	    			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.replace(47*29, "")+sdpBuff);

		       	rtspStream = createRTSPStream(status, rtpSession, rsreq, rsresps, RTPStream.MODE_PUBLISH, sdpBuff, false);

		       	if (rtpSession == null)
		       		rtpContext.cacheRTPStream(rtspStream);
	        	
		    		       	
	       		rtpApp = rtspStream.getAppInstance();
		       	if (rtpApp == null)
		       	{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.replace(713/186, "")+rtspStream.getAppName()+FileChunk.replace(-42+51, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
		       	}
		       	else
		       	{		
					if (rtpSession != null)
			        	rtpSession.setAnnounce(true);

		    		// The stream's announce step reports any failure through status, which is
		    		// checked once the block ends.
		    		rtspStream.announce(status);

	    			if (rtpSession.isSessionValid())
	    			{
	    				rtpSession.updateLoggingValues();
	    				WMSLoggerFactory.getLoggerObj(rtpApp).info(null, null, FileChunk.replace(15+61, ""), "", 200, rtpSession.getSessionId());
	    				rtpSession.clearLoggingValues();
	    			}        		

				}
	    	}

			// A failed announce invalidates and shuts down the session, and the response list is
			// flagged so the connection closes after this reply.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				rsresps.setIsDidClose(true);
			}

    		RTSPResponseMessage resp = new RTSPResponseMessage();
        	resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
        	resp.setCSeq(rsreq.getCSeq());
    		resp.setHeader(FileChunk.replace(115-69, ""), "");
    		if (rtpSession != null)
				resp.setSession(rtpSession.getSessionId());
    		
    		rsresps.addMessage(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 11-53)+e.toString());
			e.printStackTrace();
		}

	}

	
	

	/**
	 * Answers with an empty success after the session hook runs. When the hook invalidates the
	 * session, the method returns before a response is queued, and the 403 stays in the local
	 * status only.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(rsreq, rsresps);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}


			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(FileChunk.replace(56-23, ""), "");		
			if (rtpSession != null)
				resp.setSession(rtpSession.getSessionId());
			rsresps.addMessage(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(449/112, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Same shape as getParameter: run the hook, then reply with CSeq, one fixed header and the
	 * session id, with no body and no stream action.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
	       	if (rtpSession != null)
			{
				rtpSession.onSetParameter(rsreq, rsresps);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(Base64.getChars("", -51+46), "");		
			if (rtpSession != null)
				resp.setSession(rtpSession.getSessionId());
			rsresps.addMessage(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(63*15, "")+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Replies with CSeq and fixed capability headers set in this order; the session header is
	 * added only when a session exists.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

	       	if (rtpSession != null)
			{
				rtpSession.onOptions(rsreq, rsresps);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(FileChunk.replace(1014/163, ""), "");			
			if (rtpSession != null)
				resp.setSession(rtpSession.getSessionId());
			resp.setHeader(FileChunk.replace(38-12, ""), "");			

			resp.setHeader(FileChunk.replace(-26+61, ""), "");			

			rsresps.addMessage(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 67-38)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the session's current stream; a missing stream is only logged, and the reply still
	 * goes out with the status left at its default. The response is always queued, even after a
	 * 403 from the hook, and the log entry is written only while the session remains valid.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{	
	    	String trackId = rsreq.getTrackId();

	    	RTPStream rtspStream = null;
	    	IApplicationInstance rtpApp = null;
	        
	    	RTPRequestStatus status = new RTPRequestStatus();

	    	pauseBlock:
	    	{
		    	if (rtpSession != null)
				{
		    		rtpSession.onPause(rsreq, rsresps);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break pauseBlock;
					}
				}

				rtspStream = rtpSession.getRTSPStream();
			    	
	        	if (rtspStream == null)
	        	{
					String sessionTypeHeader = rsreq.getHeader(FileChunk.replace(1193/182, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", -3-2)+sessionTypeHeader);
	        	}
	        	else
	        	{
	        		rtpApp = rtspStream.getAppInstance();
	        		// The stream's pause writes its outcome into status, which supplies the reply
	        		// code and message.
	        		rtspStream.pause(status);
	        	}
	    	}

    		RTSPResponseMessage resp = new RTSPResponseMessage();
           	resp.setResponseCode(status.getResponseCode());
    		resp.setResponseMessage(status.getResponseMessage());
           	resp.setCSeq(rsreq.getCSeq());
           	resp.setHeader(Base64.getChars("", 45*29), "");
    		resp.setSession(rtpSession.getSessionId());
    		rsresps.addMessage(resp);

    		if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpApp).info(null, null, Base64.getChars("", 429/114), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}        		

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 402/86)+e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Starts delivery of the session's stream over an optional range. A value of -1 marks an unset
	 * range bound. The stream's play result can replace both bounds, and those values decide the
	 * range header in the reply. RTP-Info comes from the play result when present.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{	
	    	String trackId = rsreq.getTrackId();

	    	RTPStream rtspStream = null;
	    	IApplicationInstance rtpApp = null;
	        
	    	RTPStreamPlayResult streamPlayResult = null;
	    	RTPRequestStatus status = new RTPRequestStatus();

	    	double rangeStart = -1;
	    	double rangeEnd = -1;

	    	playBlock:
	    	{
		    	if (rtpSession != null)
				{
		    		rtpSession.onPlay(rsreq, rsresps);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break playBlock;
					}
				}

				rtspStream = rtpSession.getRTSPStream();
			    	
	        	if (rtspStream == null)
	        	{
					String sessionTypeHeader = rsreq.getHeader(Base64.getChars("", 122-100));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(47*29, "")+sessionTypeHeader);
	        	}
	        	else
	        	{
	 				String headerRange = rsreq.getHeader(FileChunk.replace(89-53, ""));
					if (headerRange != null)
					{
						// decodeRangeHeader yields {start, end}; a negative end means open-ended
						// and is replaced by the stream duration. For example, a header decoding
						// to {10.0, -1} on a 60-second stream is passed to play as 10.0 to 60.0.
						double[] pos = RTPUtils.decodeRangeHeader(headerRange);
						rangeStart = pos[0];
						rangeEnd = pos[1];
						if (rangeEnd < 0)
						{
							rangeEnd = rtspStream.getDuration();
						}
					}

	    			streamPlayResult = rtspStream.play(status, rangeStart, rangeEnd);
	    			// The stream may adjust the requested range, so the response reports what play
	    			// returned, not what was asked.
	    			rangeStart = streamPlayResult.getRangeStart();
	    			rangeEnd = streamPlayResult.getRangeStop();
	    			
	        		// Attaching to the WMS session ties the stream to the connection's session
	        		// info; teardown detaches it again.
	        		rtspStream.attachToWMSSession(rsreq.getWMSSessionInfo());
	        		
	        		rtpApp = rtspStream.getAppInstance();
	        	}
	    	}

    		RTSPResponseMessage resp = new RTSPResponseMessage();

           	resp.setResponseCode(status.getResponseCode());
    		resp.setResponseMessage(status.getResponseMessage());
           	
    		resp.setCSeq(rsreq.getCSeq());
    		resp.setHeader(FileChunk.replace(137/36, ""), "");
        	resp.setSession(rtpSession.getSessionId());
        	
        	if (rtspStream != null)
        	{
	           	// Live streams get a fixed range header; other streams report start and end only
	           	// when both are non-negative, or just the start when only the start is known.
	           	if (rtspStream.isLive())
	           	{
	    			resp.setHeader(FileChunk.replace(65+123, ""), "");
	           	}
	           	else if (rangeStart >= 0 && rangeEnd >= 0)
	           	{
	               	resp.setHeader(Base64.getChars("", 35*15), Base64.getChars("", 37*9)+rangeStart+""+rangeEnd);
	           	}
	           	else if (rangeStart >= 0)
	           	{
	               	resp.setHeader(FileChunk.replace(120+93, ""), FileChunk.replace(-17-27, "")+rangeStart+"");
	           	}
        	}

        	if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
        		resp.setHeader(FileChunk.replace(937/212, ""), streamPlayResult.getRTPInfo());

        	rsresps.addMessage(resp);

    		if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpApp).info(null, null, FileChunk.replace(5*3, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}        		

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 34+23)+e.toString());
			e.printStackTrace();
		}

	}

	
	
	/**
	 * Same flow as play but calls record on the stream: the range is decoded, a missing end is
	 * filled from the duration, and the response carries the range the stream returns plus any
	 * RTP-Info.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{
			String trackId = rsreq.getTrackId();

			RTPStream rtspStream = null;
			IApplicationInstance rtpApp = null;

			RTPStreamPlayResult streamPlayResult = null;
			RTPRequestStatus status = new RTPRequestStatus();
			double rangeStart = -1;
			double rangeEnd = -1;

			recordBlock:
			{
				if (rtpSession != null)
				{
		    		rtpSession.onRecord(rsreq, rsresps);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break recordBlock;
					}
				}

				rtspStream = rtpSession.getRTSPStream();

				if (rtspStream == null)
				{
					String sessionTypeHeader = rsreq.getHeader(Base64.getChars("", 116-32));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 126-98)+sessionTypeHeader);
				}
				else
				{
					String headerRange = rsreq.getHeader(Base64.getChars("", -28-62));
					if (headerRange != null)
					{
						double[] pos = RTPUtils.decodeRangeHeader(headerRange);
						rangeStart = pos[0];
						rangeEnd = pos[1];
						if (rangeEnd < 0)
						{
							rangeEnd = rtspStream.getDuration();
						}
					}

					// The range adjusted by record is what goes into the response, not the
					// requested one.
					streamPlayResult = rtspStream.record(status, rangeStart, rangeEnd);
					rangeStart = streamPlayResult.getRangeStart();
					rangeEnd = streamPlayResult.getRangeStop();

					rtspStream.attachToWMSSession(rsreq.getWMSSessionInfo());

					rtpApp = rtspStream.getAppInstance();
				}
			}

			RTSPResponseMessage resp = new RTSPResponseMessage();

			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());

			resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(FileChunk.replace(858/127, ""), "");
			resp.setSession(rtpSession.getSessionId());

			if (rtspStream != null)
			{
				if (rtspStream.isLive())
				{
					resp.setHeader(Base64.getChars("", 88-54), "");
				}
				else if (rangeStart >= 0 && rangeEnd >= 0)
				{
					resp.setHeader(Base64.getChars("", 29*47), FileChunk.replace(72+72, "")+rangeStart+""+rangeEnd);
				}
				else if (rangeStart >= 0)
				{
					resp.setHeader(Base64.getChars("", 11*59), Base64.getChars("", 21-17)+rangeStart+"");
				}
			}

			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				resp.setHeader(Base64.getChars("", 5*63), streamPlayResult.getRTPInfo());

			rsresps.addMessage(resp);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpApp).info(null, null, FileChunk.replace(35*3, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(407/99, "")+e.toString());
			e.printStackTrace();
		}

	}

	
	
	/**
	 * Acknowledges the request after the hook with CSeq, one fixed header and the session id; the
	 * stream is not touched here.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

	       	if (rtpSession != null)
			{
				rtpSession.onRedirect(rsreq, rsresps);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(FileChunk.replace(61*51, ""), "");			
			if (rtpSession != null)
				resp.setSession(rtpSession.getSessionId());
			rsresps.addMessage(resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", -15+8)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Picks play or publish from a transport header, defaulting to play for a null header or when
	 * no match is found. The header is split in two levels, and each piece is lowercased, trimmed
	 * and stripped of spaces. A piece starting with the key is tested after its separator for the
	 * play marker first, then the publish marker.
	 */
	private static int parseStreamMode(String transportHeader)
	{
		int streamMode = RTPStream.MODE_PLAY;
		
		if (transportHeader != null)
		{
			String[] parts = transportHeader.split(FileChunk.replace(710/151, ""));
			for (int i = 0; i < parts.length; i++)
			{
				String[] parts2 = parts[i].split(Base64.getChars("", 43*25));
				for (int ii = 0; ii < parts2.length; ii++)
				{
					String part3 = parts2[ii].toLowerCase().trim();
					if (part3.length() > 0)
					{
						part3 = part3.replace(" ", "");
						if (part3.startsWith(Base64.getChars("", 24+58)))
						{
					        int idEq = part3.indexOf("");
					        if (idEq >= 0)
					        {
								part3 = part3.substring(idEq+1);
								if (part3.contains(FileChunk.replace(71+124, "")))
								{
									streamMode = RTPStream.MODE_PLAY;
									// This break leaves only the inner loop, so a later outer part
									// can still change the mode; the last matching part wins.
									break;
								}
								else if (part3.contains(FileChunk.replace(963/249, "")))
								{
									streamMode = RTPStream.MODE_PUBLISH;
									break;
								}
					        }
						}
					}
				}
			}
		}
		
		return streamMode;
	}
	
	/**
	 * Sets up one track of the session's stream. With no stream on the session, a stream cached by
	 * a session-less announce is taken first. Otherwise a new stream is created in the mode read
	 * from the transport header, and describe or announce is done here. Transport and date headers
	 * are added to the reply only when the status stays good.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{
	    	RTPRequestStatus rs = new RTPRequestStatus();
	    	
	    	String transportStr = null;
	    	boolean needsStreamStart = false;
	        
	    	setupBlock:
	    	{
		    	if (rtpSession != null)
				{
		    		rtpSession.onSetup(rsreq, rsresps);
		    		if (!rtpSession.isSessionValid())
		    		{
		    			RTSPStatics.setStatus(rs, 403);
		    			break setupBlock;
		    		}
				}

		    	RTPStream rtspStream = rtpSession.getRTSPStream();

	       		// Without this header no track is set up; the reply then carries the default
	       		// status and no transport header.
	       		transportStr = rsreq.getHeader(Base64.getChars("", 103+49));

	       		if (transportStr == null)
		        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(59*37, ""));
		       	else
		       	{
			       	// This header value is stored on the target track as its setup URL.
			       	String session = rsreq.getHeader(FileChunk.replace(1116/238, ""));
	
			       	if (rtspStream == null)
        			{
	       				// Taking the stream out of the cache removes it there, so only one SETUP
	       				// can claim a stream announced without a session.
	       				rtspStream = rsreq.getVHost().getRTPContext().uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(rsreq, true).getUrlId());

	       				if (rtspStream == null)
			       		{
			       			int streamMode = parseStreamMode(transportStr);
			       			
			       			rtspStream = createRTSPStream(rs, rtpSession, rsreq, rsresps, streamMode, null, true);
			       			if (rtspStream != null)
			       			{
			       				// Performs the describe or announce step that a client skipping
			       				// straight to SETUP never sent, so the track lookup below has
			       				// tracks to find.
			       				switch (streamMode)
			       				{
				       				case RTPStream.MODE_PLAY:
				       				{
										lockStreamSource(rtspStream);

										rtpSession.setDescribe(true);
				       					rtspStream.describe(rtpSession, rs);
				       					break;
				       				}
				       				case RTPStream.MODE_PUBLISH:
				       				{
			       						rtpSession.setAnnounce(true);
			       						rtspStream.announce(rs);
			       						break;
				       				}
			       				}
			       			}
			       		}
	        			if (rtspStream != null)
	        			{
	        				rtpSession.addRTSPStream(rtspStream);
	        			}
        			}

        			if (rtspStream == null)
			       	{
			        	String sessionTypeHeader = rsreq.getHeader(FileChunk.replace(797/171, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 827/158)+sessionTypeHeader);
    	        	}
		        	else
		        	{
			        	RTPTrack targetTrack = null;
		        		
						String trackId = null;
						// A track id is read only when the session has done describe or announce;
						// otherwise trackId stays null and the MPEG-TS path below is taken.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = rsreq.getTrackId();
		
						if (trackId == null)
						{
			        		// With no track id the stream is switched to MPEG-TS output and its
			        		// single stream track is used; needsStreamStart makes this SETUP also
			        		// start playback.
			        		rtspStream.setMPEGTSOut(true);
			        		rtspStream.switchSetupToMPEGTS();
			        		targetTrack = rtspStream.getStreamTrack();
			        		needsStreamStart = true;
						}
						else
						{
							// A track id equal to the stream name means the whole stream; if no
							// stream track exists yet it is created by switching to MPEG-TS,
							// unless MPEG-TS output is already on.
							if (trackId.equals(rtspStream.getStreamName()))
							{
				        		targetTrack = rtspStream.getStreamTrack();
				        		if (targetTrack == null && !rtspStream.isMPEGTSOut())
				        		{
					        		rtspStream.setMPEGTSOut(true);
					        		rtspStream.switchSetupToMPEGTS();
					        		targetTrack = rtspStream.getStreamTrack();
				        		}
							}
							else
							{
								// An exact track lookup is tried first, then the looser
								// sloppyGetTrack, then a fixed default id below.
								targetTrack = rtspStream.getTrack(trackId);
								if (targetTrack == null)
				        			targetTrack = rtspStream.sloppyGetTrack(trackId);
							}
						}
		
		        		if (targetTrack == null)
			        		targetTrack = rtspStream.getTrack(Base64.getChars("", 51*45));

		        		if (targetTrack == null)
		        		{
				        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 53-3)+trackId);
		        		}
		        		else
		        		{
			        		// A stream taken from the cache or created without a successful
			        		// createStream is given a stream here before its track is set up.
			        		if (!rtspStream.streamExists())
			        			rtspStream.createStream(rs);
			
			        		// Ports left from an earlier setup of this track are cleared before
			        		// the new transport is applied.
			        		targetTrack.clearPorts();
		
			        		targetTrack.setRTSPSetupURL(session);
			        		
			        		targetTrack.setup(rs, transportStr);
			        		// On success the client's transport string is replaced by the track's
			        		// answer, which is sent back in the reply.
			        		if (rs.isGood())
			        			transportStr = targetTrack.getTransportStr(transportStr);
		
			        		// The track starts in the stream's mode; the false argument is passed
			        		// unchanged to the track's play or record.
			        		if (rtspStream.getMode() == RTPStream.MODE_PLAY)
			        			targetTrack.play(rs, false);
			        		else
			        			targetTrack.record(rs, false);
			
			        		if (needsStreamStart)
			        		{
			        			// On the MPEG-TS path the whole stream starts here and is attached
			        			// to the WMS session, as play() does.
			        			rtspStream.play(rs);
				        		rtspStream.attachToWMSSession(rsreq.getWMSSessionInfo());
			        		}
		        		}
    	        	}
		       	}
	    	}

			// Any failed step invalidates and shuts down the session and marks the response list
			// as closing; a reply with the error code is still queued.
			if (!rs.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rs);
				rsresps.setIsDidClose(true);
			}

    		RTSPResponseMessage resp = new RTSPResponseMessage();
           	resp.setResponseCode(rs.getResponseCode());
			resp.setResponseMessage(rs.getResponseMessage());
           	resp.setCSeq(rsreq.getCSeq());
			resp.setHeader(Base64.getChars("", 111-57), "");
			resp.setSession(rtpSession.getSessionId());
			
			if (rs.isGood())
			{
		   		Date dt = new Date();
				resp.setHeader(FileChunk.replace(1228/208, ""), transportStr);
				String dateStr = FastDateFormat.getInstance(FileChunk.replace(3*5, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dt);
				resp.setHeader(FileChunk.replace(55*51, ""), dateStr);
				resp.setHeader(Base64.getChars("", 13*13), dateStr);
			}

			rsresps.addMessage(resp);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.replace(41*25, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends the session: the hook runs but its verdict is not checked, the stream is detached from
	 * the WMS session, and the session is shut down. The response list is always flagged as
	 * closing, and the reply uses the status that shutdown leaves in the new status object.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage rsreq, RTSPResponseMessages rsresps)
	{	
		try
		{   
			if (rtpSession != null)
				rtpSession.onTeardown(rsreq, rsresps);

			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
				rtspStream.detachFromWMSSession(rsreq.getWMSSessionInfo());

			if (rtpSession != null)
			{
				rtpSession.shutdown(status);
			}
			rsresps.setIsDidClose(true);

    		RTSPResponseMessage resp = new RTSPResponseMessage();
           	resp.setResponseCode(status.getResponseCode());
    		resp.setResponseMessage(status.getResponseMessage());
           	resp.setCSeq(rsreq.getCSeq());
    		resp.setHeader(Base64.getChars("", 294/80), "");
    		if (rtpSession != null)
    			resp.setSession(rtpSession.getSessionId());
    		rsresps.addMessage(resp);
       		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", -39-13)+e.toString());
			e.printStackTrace();
		}
	}
}
