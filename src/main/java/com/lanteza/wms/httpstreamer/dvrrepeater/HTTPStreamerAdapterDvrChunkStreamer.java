/*
 * Serves requests for ranges of DVR chunks by reading them from a stream store and writing them
 * back as one serialized response body. service receives every request on an IoSession. Type 3
 * messages retry a pending request or close idle and stalled connections; other messages go to
 * serviceMsg, which records the close-on-idle choice and sends matching paths to onDvrChunk.
 * onDvrChunk resolves the application, HTTP session, stream manager and chunk range, and then
 * passes a fixed series of checks, answering 403 at the first refusal; canRepeat and collectChunks
 * inspect the stream store and gather the chunks. State shared across calls lives in sessionIdMap,
 * which holds one HTTP session id per application context, and in the RtmpSessionInfo attribute on
 * the IoSession, which holds the pending request and write-progress tracking.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * The adapter also acts as the session factory: onDvrChunk passes this to getOrCreateSession, and
 * createHTTPSessionInstance supplies the session type.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set once in init from the logger's debug level, so each request tests a field instead of
	 * asking the logger.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum number of milliseconds between license checks in onDvrChunk; a
	 * lastHTTPOriginLicenseCheck below zero forces the first check.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Compared with the age of a request that is still pending after a retry in service. With the
	 * 8000 default, a request created at 1000 and still pending at 9001 is cleared and answered
	 * with 404.
	 */
	protected int requestTimeout = 8000; // time in milliseconds the let RTMP requests timeout
	/**
	 * Applies only when the last request asked for close-on-idle and nothing is queued for
	 * writing.
	 */
	protected int tcpTimeToLive = 500;  // time in milliseconds to keep idle connections alive
	/**
	 * Serves two limits in service: idle time for connections without close-on-idle, and how long
	 * the queued write size may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
    /**
     * Value sent in a response header with every chunk body; init may replace it from the adapter
     * properties.
     */
    protected String chunkMimeType = Base64.getChars("", 21 * 25);
	
	/**
	 * Maps an application context string to the id of the HTTP session created for it. Each newly
	 * created session overwrites the entry, and nothing in this class removes entries.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String,String>();

	/**
	 * super.init runs first so that getProperties is ready. Each property that is absent keeps the
	 * field's current value as its default.
	 */
	public void init() {
		super.init();

		this.setSessionProtocol(5);
		
		chunkMimeType = getProperties().getPropertyStr(FileChunk.replace(37 * 25, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.getChars("", 14 - 29), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars("", 75 - 19), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.replace(617 / 151, ""), tcpKeepAliveTimeout);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		if (logger.isDebugEnabled())
			debugLog = true;
	}

	/**
	 * The request is cut at a marker before matching. It is accepted when the base class accepts
	 * it, or otherwise when it contains a fixed substring.
	 */
	public boolean canHandle(String request) {
		int cutOffset = request.indexOf("");
		if (cutOffset >= 0)
			request = request.substring(0, cutOffset);

		boolean canHandle = super.canHandle(request);
		if (!canHandle)
			canHandle = request.indexOf(Base64.getChars("", 464 / 95)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(-58 - 47, "") + request + Base64.getChars("", 18 + 23) + canHandle);
		
		return canHandle;
	}

	/**
	 * curTime is taken once and passed down, so every timeout comparison within one call uses the
	 * same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long curTime = System.currentTimeMillis();
		
		// For type 3 messages the stored pending request, if there is one, is retried; otherwise
		// the connection is checked for idleness or stalled writes.
		if (rtmpRequest.getType() == 3) {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(-24 - -6, ""));
			// The request is removed before it is retried, so serviceMsg must store it again for
			// it to remain pending.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null) {
				serviceMsg(curTime, session, pendingRequest, rtmpResponse);
				// Still pending after the retry means it was stored again. It is given up only
				// once it is older than requestTimeout.
				if(rtmpSessionInfo.isPendingRequest()) {
					if ((curTime - pendingRequest.getCreateTime()) > requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 115 / 36)+requestTimeout);
						// Clearing it here stops the request from being retried on the next type 3
						// message.
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}				
			} else {
				boolean isSessionClosed = false;
				
				// Idle time is measured from the last I/O on the IoSession, whether read or write.
				long timeIdle = curTime - session.getLastIoTime();
				
				// Bytes queued in the IoSession but not yet written to the socket.
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				if (bytesToWriteBytes <= 0) {
					// Resetting to -1 means the next non-empty queue starts a fresh stall timer
					// rather than being compared with an old size.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// A close-on-idle connection uses the shorter tcpTimeToLive (500 ms by
					// default). Other connections use tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle()) {
						if (timeIdle >= tcpTimeToLive) {
							session.close();
						}
					}
					else {
						if (timeIdle >= tcpKeepAliveTimeout) {
							session.close();
							isSessionClosed = true;
						}
					}
				}
				else {
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// A change in the queued size counts as write progress and restarts the timer.
					// Example: 4096 bytes queued at t=0 and still 4096 at t=5001 exceeds 5000, so
					// the connection is closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWriteBytes ) {
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}
					else {
						if ((curTime - lastBytesToWriteTimecode) > tcpKeepAliveTimeout) {
							session.close();
							isSessionClosed = true;
						}
					}
				}

				// While the connection stays open, every HTTP session attached to it is touched so
				// it keeps counting as in use.
				if (!isSessionClosed) {
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(curTime);
				}
			}
		}
		else {
			// Any type other than 3 is handled straight away as a new request.
			serviceMsg(curTime, session, rtmpRequest, rtmpResponse);
		}
	}
	
	/**
	 * Exceptions are caught and logged here, so a failure leaves the response code as it was
	 * instead of escaping to the caller.
	 */
	public void  serviceMsg(long curTime,IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(17 * 15, ""));
			String requestPath = rtmpRequest.getPath();
			// Removes one trailing character when the path ends with the given suffix.
			if (requestPath.endsWith(Base64.getChars("", 53 + 115)))
				requestPath = requestPath.substring(0, requestPath.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(27 * 29, "") + requestPath);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();
			
			boolean closeOnIdle = false;
			
			// Recomputed on every request, so a later request without the matching header value
			// turns close-on-idle off again.
			String headerValue = request.getHeader(FileChunk.replace(56 + 18, ""));
			if (headerValue != null && headerValue.equalsIgnoreCase(Base64.getChars("", 47 * 17))) {
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
            int cutOffset = requestPath.indexOf("");
            if(cutOffset>=0)
            	requestPath = requestPath.substring(0, cutOffset);
  
            // Only paths with this ending reach onDvrChunk; for other paths this method sets no
            // response code.
            if(requestPath.endsWith(Base64.getChars("", 74 - 60)))
            	onDvrChunk(curTime, session, vhost, request, response);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 25 * 63)+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Every branch either sets handledRequest after choosing a response or leaves it false. When
	 * it is false, the tail of the method stores the request as pending if doPend is set, and
	 * otherwise answers 404.
	 */
	public void onDvrChunk(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
		boolean handledRequest = false;
		boolean doPend = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(17 * 39, ""));
		String query = null;
		
		int writtenBytes = 0;
		
		try {
			// The stream URL is read from a request header rather than the request path, and it is
			// URL-decoded before DvrStreamingURL parses it.
			query = httpRequest.getHeader(Base64.getChars("", 29 * 25));
			
			if (query != null) {
            	query = HTTPStreamerUtils.urlDecode(query);
	            
	            if (debugLog)
	            	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(9 * 19, ""),Base64.getChars("", 109 - 48),query)); 
	            
	            DvrStreamingURL streamUrl = new DvrStreamingURL(query,2);
	            String appName = streamUrl.getAppName();
	            String appInstance = streamUrl.getAppInstanceName();
	            String streamName = streamUrl.getStreamName();
	            // The version part is stripped for name resolution and the stream domain, while
	            // the full streamName is still used to look up the stream manager and the store.
	            String streamNameResolve = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
	            String streamQueryStr = streamUrl.getQueryStr();
	            
                String adapterName = getAdapterName();
                
				// The context is created on demand. If it is still null, only a warning is logged
				// and the method falls through to the 404 at the end.
				IHTTPStreamerApplicationContext httpStreamerApplicationContext = getHTTPStreamerAppContext(vhost, appName, appInstance, adapterName, true);
				if (httpStreamerApplicationContext == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 59 * 59),Base64.getChars("", 7 + 43),query,adapterName));
				} 
				else {
		    		IApplicationInstance applicationInstance = httpStreamerApplicationContext.getAppInstance();
		    		
		    		// Binds the current thread to the application instance before any session or
		    		// stream lookup is made.
		    		setThreadContext(applicationInstance);
		    		
		    		String streamDomain = getStreamDomainStr(applicationInstance, streamNameResolve);
		    		
		    		// Fixed to true here; it steers determineDvrId and the validation in
		    		// markSessionValid.
		    		boolean isVersionedStream = true;
		    		boolean isRepeater = isRepeater(applicationInstance);
		    		String dvrId = determineDvrId(isVersionedStream, isRepeater);

		    		DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(query);
		    		
		    		// Reuses the session id last created for this application context, so requests
		    		// on the same context share one HTTP session.
		    		String httpSessionId = sessionIdMap.get(applicationInstance.getContextStr());
		    		
		    		boolean httpOriginOn  = httpStreamerApplicationContext.isHTTPOriginOn();
		    		// Checked only when HTTP origin is on and either no check has run or more than
		    		// CROSSDOMAIN_READ_FREQUENCY has passed. Example: with a last check at 10000,
		    		// a request at 14000 skips the check and one at 15001 runs it.
		    		if (httpOriginOn
		    			&& 
		    			(this.lastHTTPOriginLicenseCheck < 0 || (curTime-this.lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY)) {
	
		    			// The time is recorded before the check runs, so even a failing check
		    			// waits another full interval before running again.
		    			this.lastHTTPOriginLicenseCheck = curTime;
	
		    			// validate license
		    			try {
		    				// Decodes stored values from MediaStreamBase.sinfo and requires the
		    				// result to contain one of two expected substrings; otherwise
		    				// LicensingException is thrown.
		    				String key =(String) MediaStreamBase.sinfo.get("");
		    				byte[] cryEnc = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
		    				String test = RTMPRequestAdapter.fS(cryEnc, key);
		    				if 
		    					(
		    					test.indexOf(FileChunk.replace(49 * 17, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
		    					&&
		    					test.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.replace(8 - -2, ""))+
		    					""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
		    					)
		    					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		    			
		    			} catch (Exception e) { 
		    				// Any failure inside the check, such as a missing value or a failed
		    				// cast, is turned into the same LicensingException.
		    				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		    			}
		    		}
		    		
					// this is passed as the session factory; didCreate tells whether a new session
					// was made for this request.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerApplicationContext, httpSessionId, streamDomain, httpOriginOn, curTime); 
					IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean isNewSession = httpSessionGetResponse.didCreate;

					if (isNewSession) {
						// Stores the new session id so that later requests on this context find it
						// in sessionIdMap.
						sessionIdMap.put(applicationInstance.getContextStr(), httpStreamerSession.getSessionId());
					}
					
					// find the stream name
	    			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, applicationInstance, isRepeater, streamNameResolve);
					// The resolved base name and extension feed markSessionValid and the session's
					// stream bookkeeping.
					String streamNameBase = streamNameParts.resolvedName;
					String streamBaseExt = streamNameParts.streamExt;
					
					boolean isValidated = false;
					boolean isActiveSession = false;
					
					// When there is no session, isValidated stays false and the request is refused
					// with 403 below.
					if (httpStreamerSession != null) {
						HTTPStreamerSessionValid streamerSessionValid = markSessionValid(applicationInstance, streamNameBase, streamBaseExt, streamQueryStr, Base64.getChars("", 6 - 49), httpStreamerSession, httpRequest.getRemoteAddr(), curTime, isVersionedStream, false);
						isValidated = streamerSessionValid.isValidated;
						isActiveSession = streamerSessionValid.isActive;
						// Attaching the session to the connection lets service touch it on later
						// type 3 messages.
						rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					}
					
					// The checks run in order: validation, active session, stream domain, accept,
					// redirect, stream manager, canRepeat, collected chunks, serialization. Each
					// refusal sets 403 and handledRequest so the 404 fallback is skipped.
					if (!isValidated) {
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(27 - -62, ""));
                        httpResponse.setResponseCode(403);	// give up here
						handledRequest = true;
					}
					else if (!isActiveSession) {
                        httpResponse.setResponseCode(403);	// give up here
						handledRequest = true;
					}
					else {
 	            		// notify of new session
						if (isNewSession)
		            		notifySessionCreate(httpStreamerSession, applicationInstance);
						
						// A domain mismatch is refused only when stream domain protection is
						// active for this context.
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomain) && httpStreamerApplicationContext.isStreamDomainProtectionActive()) {
	    					if (debugLog)
	    		            	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(47 * 51, ""),Base64.getChars("", 706 / 208),query,streamDomain)); 
	
	                        httpResponse.setResponseCode(403);	// give up here
	    				
	    					handledRequest = true;
	    				}
	    				else if (isValidated && isActiveSession) {
	    		    		if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession()) {
	    		    			if (debugLog)
	    		    				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(39 - -35, ""),FileChunk.replace(38 - 17, ""),query)); 
	
	    	                    httpResponse.setResponseCode(403);	// give up here
	    		    			
	    		    			handledRequest = true;
	    		    		}
	    		    		else if (httpStreamerSession.isRedirectSession()) {
	    		    			WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(21 * 49, "")+query+FileChunk.replace(37 - 63, "")+httpStreamerSession.getSessionId()+FileChunk.replace(-34 - -43, "")+httpStreamerSession.getRedirectSessionURL());
	    		    			httpStreamerSession.doSessionRedirect(httpResponse);
	    		    			
	    		    			handledRequest = true;
	    		    		}
	    		    		else {
	    		    			IDvrStreamManager streamManager = getStreamManager(applicationInstance, dvrId, streamName);
	    		    			
	    		    			if (streamManager == null) {
	    		    				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 112 + 75),FileChunk.replace(3 * 53, ""),query,streamName));
	    		    		    	httpResponse.setResponseCode(403);	// give up here
	    		    			
	    		    		    	handledRequest = true;	    		    				
	    		    			}
	    		    			else {
	    		    				
	    		    				// get types and indexes
	    		    				ArrayList<Integer> types = fragmentId.getTypes();
	    		    				// start and end form an inclusive range of chunk indexes from
	    		    				// the fragment id in the URL.
	    		    				int start = fragmentId.getStartIndex();
	    		    				int end = fragmentId.getEndIndex();
	    		    				
	    		    				if (!canRepeat(streamManager, streamName, types, start, end)) {
	    		    					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 64 + 102),Base64.getChars("", -19 - -3),query,streamName));
	    				    			httpResponse.setResponseCode(403);	// give up here
	    				    			
	    				    			handledRequest = true;
	    		    				}
	    		    				else {
	    		    					// collectChunks skips missing chunks. If none of the
	    		    					// requested chunks exists, the holder is empty and the
	    		    					// request gets 403.
	    		    					DvrRawChunksHolder rawHolder = collectChunks(streamManager, streamName, types, start, end);
	    		    					if(rawHolder == null || rawHolder.getNumberChunks() <= 0) {
	    		    						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(400 / 60, ""),Base64.getChars("", 118 + 32),query,streamName,start,end));
	    	    			    			httpResponse.setResponseCode(403);	// give up here
	    	    			    			
	    	    			    			handledRequest = true;
	    		    					}
	    		    					else {
	    		    						
	    		    						// checkAndSetPlayLogged makes the play entry be logged
	    		    						// once per session, not once per chunk request.
	    		    						if (!httpStreamerSession.checkAndSetPlayLogged())
	    		    							WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), FileChunk.replace(5 * 15, ""), "", 200, httpStreamerSession.getStreamName());

	    		    						// return data
		    		    					httpResponse.setHeader(FileChunk.replace(59 * 59, ""),chunkMimeType);
		    		    					// Assumes the context is the DVR chunk streamer type;
		    		    					// any other type throws ClassCastException, which the
		    		    					// outer catch logs before the 404 fallback.
		    		    					httpResponse.setHeader(Base64.getChars("", 765 / 183), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerApplicationContext).getCacheControl());

		    								httpResponse.setHeader(Base64.getChars("", 58 + 26), getHTTPDate());
	    		    						
		    		    					OutputStream outputStream = httpResponse.getOutputStream();
		    		    					IFasterByteArrayWriteReference outputStreamRef = null;
		    		    					// Uses the output stream's own write interface when it
		    		    					// provides one, and otherwise the plain OutputStream
		    		    					// write.
		    		    					if (outputStream instanceof IFasterByteArrayWriteReference)
		    		    						outputStreamRef = (IFasterByteArrayWriteReference)outputStream;
		    		    					
		    		    					byte[] serializedData = rawHolder.serialize(); 
		    		    					if (serializedData == null) {
		    		    	    		    	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(1053 / 230, ""),Base64.getChars("", 24 - 33),query,streamName,start,end));
		    		    			    		httpResponse.setResponseCode(403);	// give up here
		    		    			    			
		    		    			    		handledRequest = true;
		    		    					}
		    		    					else {
		    		    						int len = serializedData.length;
		    		    						if (outputStreamRef != null)
		    		    							outputStreamRef.write(serializedData, 0, len, true);
		    		    						else
		    		    							outputStream.write(serializedData, 0, len);
		    									// writtenBytes counts only the body. The session
		    									// counter below adds the header size, while the
		    									// media stream counter does not.
		    									writtenBytes += len;

		    									if (httpStreamerSession != null) {
		    										IMediaStream mediaStream = httpStreamerSession.getStream();
		    										if (mediaStream != null)
		    											mediaStream.getMediaIOPerformance().incrementMessagesOut(writtenBytes, 1);
		    										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writtenBytes + httpResponse.getHeaderSize(), 1);
		    									}
		    	    									
		    									handledRequest = true;
		    								}   
	    		    					}
	    		    				}

	    		    			}
	    		    		
	    		    		}
	    		    	}
					}
				}
			}			
		} catch (Exception e) {
			// handledRequest is still false on this path unless it was set before the exception,
			// so the request normally ends with 404.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 300 / 75)+e.toString());

			e.printStackTrace();
		}
		
		// if the request was not satisfied or we are allowed to pend, do the appropriate action
		if (!handledRequest) {
			if (doPend) {
				HTTPStreamerRequest httpReq = (HTTPStreamerRequest)httpRequest;
				rtmpSessionInfo.setPendingRequest(httpReq.getRTMPRequest());
			}
			else {
				// if it isn't pendable or it is old and would take too long, fail it.
    			httpResponse.setResponseCode(404);	// give up here
			}
		}
        
	}

	/**
	 * streamNameBase is not used: every stream in an application instance shares one domain, built
	 * from the vhost name and the context string.
	 */
	public String getStreamDomainStr(IApplicationInstance applicationInstance, String streamNameBase) {
		return applicationInstance.getVHost().getName()+""+applicationInstance.getContextStr();
	}
	
	/**
	 * types, start and end are only logged. The request is refused when the store is missing, or
	 * when the store is encrypted and the manager has no shared secret.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int start, int end) {
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 117 + 51),Base64.getChars("", 2 + 34),streamManager.getContextStr()+""+streamName,start,end));
		
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
    	if (streamStore == null) {
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 99 + 75),Base64.getChars("", 57 * 19),streamManager.getContextStr()+""+streamName));
    		return false;
    	}
    	
    	if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret())) {
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 27 * 3),Base64.getChars("", -41 - -22),streamStore.getContextStr()));
    		return false;
    	}
    	
    	return true;
	}

	/**
	 * The outer loop runs over indexes and the inner one over types, so types [1,2] with start 3
	 * and end 4 append (1,3), (2,3), (1,4), (2,4). When start is greater than end, the holder
	 * comes back empty.
	 */
	final private DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int start, int end) {
		if (streamManager == null)
			return null;

		DvrChunk chunk = null;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(556 / 101, ""),FileChunk.replace(27 + 103, ""),streamManager.getContextStr()+""+streamName,start,end));
		
		IDvrStreamStore streamStore = null;
		streamStore = streamManager.getStreamStore(streamName);
    	if (streamStore == null) {
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(113 + 76, ""),Base64.getChars("", 48 + 37),streamManager.getContextStr()+""+streamName));
    		return null;
    	}
    	
    	DvrRawChunksHolder rawChunkHolder = new DvrRawChunksHolder();
		try {
			int startIndex = start;
			int endIndex = end;
			for (int chunkIndex = startIndex; chunkIndex <= endIndex; chunkIndex++) {
				for (int chunkType : types) {
					chunk = streamStore.getDvrChunkByIndex(chunkType, chunkIndex);
					// A missing chunk is logged and skipped, so the holder may contain fewer
					// blocks than the range asks for.
					if (chunk == null) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(8 - 57, ""),FileChunk.replace(-32 - 26, ""),streamStore.getContextStr(),chunkType,chunkIndex));
						continue;
					}
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 695 / 154),Base64.getChars("", 17 * 37),chunkType,chunkIndex));
					
					appendChunk(rawChunkHolder, chunkType, chunkIndex, chunk);
				}
			}						
		} catch (Exception e) {
			// An exception stops the loops, but the chunks collected so far are still returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 69 - 21),FileChunk.replace(9 * 25, ""),streamStore.getContextStr(),e.getMessage()), e);

			e.printStackTrace();
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", -21 - -2)+rawChunkHolder+FileChunk.replace(3 * 5, "")+rawChunkHolder.getNumberChunks());
		
		return rawChunkHolder;
	}

	final private IDvrStreamManager getStreamManager(IApplicationInstance applicationInstance, String dvrId, String streamName) {
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(115 + 86, ""),Base64.getChars("", 43 * 3),applicationInstance.getContextStr()+""+streamName));
		
		// Looks the manager up by application instance, dvrId and the full stream name rather than
		// the version-stripped one.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(applicationInstance,dvrId, streamName, true);
		return streamManager;
	}
	
	/**
	 * Each chunk is wrapped with its type and index, so that serialize can record where each block
	 * came from.
	 */
	final private void appendChunk(DvrRawChunksHolder rawChunksHolder, int chunkType, int index, DvrChunk chunk) {
    	rawChunksHolder.addChunk(new DvrRawChunkBlock(chunkType, index, chunk));  	
	}

	/**
	 * Returns a new DVR chunk session on each call; getOrCreateSession is given this adapter as
	 * the factory.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionDvrChunk();
	}
}
