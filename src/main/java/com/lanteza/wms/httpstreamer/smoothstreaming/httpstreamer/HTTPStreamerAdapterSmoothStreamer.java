/*
 * Serves Smooth Streaming over HTTP on top of MINA sessions that carry RTMP-style request
 * messages. service handles request type 3 as a poll: it re-runs any request parked on the
 * connection's RtmpSessionInfo and otherwise checks whether the socket is idle or stalled.
 * serviceMsg sends other requests by path suffix to handlers for the client manifest, media
 * fragments, data fragments, the client access policy and publishing. The media handlers share one
 * pattern: resolve the application context and stream from the decoded URI, get or create an HTTP
 * streamer session, validate it, and build output from a VOD index, DVR stores or live
 * packetizers. When the data is not ready yet, a handler writes nothing and parks the request for
 * the next poll; otherwise it answers 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * One adapter instance handles requests for many connections, so the per-request state lives in
 * locals, the RtmpSessionInfo and the HTTP sessions. It passes itself to getOrCreateSession as the
 * IHTTPSessionFactory, so new sessions come from createHTTPSessionInfo's sibling
 * createHTTPSessionInstance and are of the Smooth Streaming session type that the handlers cast
 * to.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{ 
 	static private final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class; 
 	
	/**
	 * Global debug switch. When true, canHandle logs its decision and the manifest, fragment and
	 * publish handlers print the request URI, the generated manifest or the byte count written.
	 */
	public static boolean doDebug = false;

	// client access policy
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 1000 * 5;
	/**
	 * Default policy path. init may replace it from properties, and getClientAccessPolicyFile
	 * expands its variables in place once a vhost is known.
	 */
	protected String clientAccessPolicyPath = FileChunk.replace(61 - -20, "");
	/**
	 * Set once the variables in clientAccessPolicyPath have been expanded, so the expansion runs
	 * at most once and later calls reuse the expanded path.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last reread attempt of an existing policy file; -1 until the first one. It is
	 * compared with the nowMillis passed in by the caller.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text. Null means no successful read yet, and null or empty makes
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Age limit in milliseconds for a parked request, measured from its creation time. service
	 * drops an older one with 404 on the next poll.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle limit in milliseconds for connections marked close-on-idle, applied only while no bytes
	 * are waiting to be written.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for other connections. It is also how long the count of waiting
	 * write bytes may stay unchanged before service treats the socket as stuck and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug record of fragment requests, keyed by session id. Null turns off all debug tracking in
	 * the fragment handlers and in dumpDebugRequests. Every access synchronizes on the map itself.
	 */
	private Map<String,DebugSession> debugSessions = null;
	/**
	 * Thread that calls dumpDebugRequests once a second while debug tracking is on.
	 */
	private DebugThread debugThread = null;

	/**
	 * Name of the query parameter that overrides the play start. onManifest removes it from the
	 * query that is forwarded into the manifest and writes the name into the output; the fragment
	 * handlers read it without removing it.
	 */
	protected String playStartQueryParameter = FileChunk.replace(-22 - 27, "");
	/**
	 * Name of the query parameter that overrides the play duration, handled the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.replace(31 * 23, "");
	
	/**
	 * The debug thread is started only when debugSessions is non-null at construction time.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
    {
    	super();    	
    	if (debugSessions != null)
    		debugThread.start();
    }
    
	/**
	 * super.init runs first so that properties is loaded before the overrides below read it. Each
	 * property read falls back to the field's current value, so a missing property keeps the
	 * default set at the declaration.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(0); 
		// The handlers later cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming to build
		// manifests and fetch fragments, so this assignment has to happen before any request is
		// served.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Only the raw path is stored here; variable expansion waits for
		// getClientAccessPolicyFile, because the vhost may not be set yet during init.
		this.clientAccessPolicyPath = this.properties.getPropertyStr(FileChunk.replace(-62 - -19, ""), clientAccessPolicyPath);
		this.requestTimeout = getProperties().getPropertyInt(Base64.getChars("", 71 + 55), requestTimeout);
						
		this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.replace(113 - 16, ""), tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.replace(29 * 19, ""), tcpKeepAliveTimeout);

		this.playStartQueryParameter = getProperties().getPropertyStr(Base64.getChars("", -65 - -63), playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 33 - -2), playDurationQueryParameter);
		
	}	
	
	/**
	 * The query portion is cut off before the decision, so query parameters cannot change whether
	 * this adapter takes the request.
	 */
	@Override
	public boolean canHandle(String requestPath)
	{
		// chop off the query parameters
		int qpIndex=requestPath.indexOf("");
		if (qpIndex >= 0)
			requestPath = requestPath.substring(0, qpIndex);
		
		// The decision itself is left to the base class and made on the trimmed path; this method
		// only adds debug logging.
		boolean canHandle = super.canHandle(requestPath);
		
		if (doDebug)		
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(290 / 62, "")+requestPath+Base64.getChars("", 17 + 76)+canHandle);
			
		return canHandle;
	}
	
	/**
	 * Prints one line for every debug request still recorded, across all sessions. The fragment
	 * handlers remove an entry after its fragment has been written, so the lines printed are
	 * requests that have not been answered yet.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.replace(-42 - -31, ""));
		// Locking the same map the fragment handlers lock keeps the iteration from running into a
		// concurrent put or remove.
		synchronized(debugSessions)
		{
			for(String sessionId:debugSessions.keySet())
			{
				DebugSession dbgSession = debugSessions.get(sessionId);
				// Skips a key whose value is missing instead of failing the whole dump.
				if (dbgSession == null)
					continue;
				for(String startTimecode:dbgSession.requests.keySet())
				{
					DebugRequest dbgRequest = dbgSession.requests.get(startTimecode);
					sb.append(Base64.getChars("", 77 + 77)+sessionId+""+startTimecode+""+dbgRequest.fragmentType+"\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
	}
	
    /**
     * Entry point for each message on a connection. Request type 3 is treated as a poll: a parked
     * request is retried first, and only when none is parked does the socket health check run. Any
     * other type is handled straight away by serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
    {
    	// One timestamp is taken per pass and handed down, so the timeout checks and the session
    	// touches all compare against the same instant.
    	long nowMillis=System.currentTimeMillis();
    	if (request.getType() == 3)
    	{
        	// Expects the connection to already carry its RtmpSessionInfo under this attribute;
        	// the handlers read the same attribute.
        	RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(96 + 126, ""));
        	// The request is cleared before it is re-run, so a handler that still finds no data
        	// can park it again with setPendingRequest; isPendingRequest afterwards tells whether
        	// that happened.
        	RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
    	    if (pendingRequest != null)
    	    {
    	    	serviceMsg(nowMillis, session, pendingRequest, response);
    	        
    	    	// check for request timeout if still pending
    	    	if (rtmpSession.isPendingRequest())
    	    	{
        	    	// The age is measured from the original request's creation time, not from this
        	    	// retry. With the default 12000 ms, a request created at time 1000 that is
        	    	// still parked at time 14000 is 13000 ms old, so it is dropped and answered
        	    	// with 404.
        	    	long requestDuration=nowMillis-pendingRequest.getCreateTime();
        	    	if (requestDuration > requestTimeout)
        	    	{
        	        	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(-9 - -8, "")+requestTimeout);
        	        	// Clears the parked request so later polls stop retrying it.
        	        	rtmpSession.getAndClearPendingRequest();
        	    		response.setResponseCode(404);
        	    	}
    	    	} 
				// After a retry the socket check is skipped for this poll; it runs only on polls
				// that find nothing parked.
				return;    	    

    	    }	    
    	    
    	    // check for a stuck socket
	    	boolean closed=false;
    		// Time since the last read or write on the socket, used by both idle rules below.
    		long inactiveSessionTime=nowMillis-session.getLastIoTime();
			long byteswaiting=session.getScheduledWriteBytes();
    		// Nothing is queued for writing, so only idleness can close the socket. The
    		// write-progress marker is reset to -1 so the stall check starts over once bytes are
    		// queued again.
    		if (byteswaiting <= 0) 
    	    {
    			rtmpSession.setLastBytesToWriteBytes(-1);
    			// Connections marked close-on-idle by the last request use the shorter
    			// tcpTimeToLive (500 ms by default); all others use tcpKeepAliveTimeout (5000 ms
    			// by default).
    			if (rtmpSession.isCloseOnIdle())
    			{
    				if (inactiveSessionTime>=tcpTimeToLive)
    				{
						session.close();
    				}
    			}
    			else
    			{
    				if (inactiveSessionTime>=tcpKeepAliveTimeout)
    				{
    					session.close();
    					closed=true;
    				}
    			}
    			
    	    }
    	    else
    	    {
    	        // Bytes are waiting. If the count is the same as the one recorded on an earlier
    	        // poll, no progress has been made since that poll's time. For example, 2048 bytes
    	        // first seen at time 0 and still 2048 at time 5001 exceed the 5000 ms default, and
    	        // the socket is closed.
    	        long last=rtmpSession.getLastBytesToWriteBytes();
    	        long ts=rtmpSession.getLastBytesToWriteTimecode();
    	        if (last != -1 && last == byteswaiting)
    	        {
    	        	long dif=nowMillis-ts;
    	        	if (dif>tcpKeepAliveTimeout)
    	        	{
    					session.close();
    					closed=true;
    	        	}
    	        }
    	        else
    	        {
    	        	// A different count means writing moved on, so the new count and the current
    	        	// time become the baseline for the next comparison.
    	        	rtmpSession.setLastBytesToWriteBytes(byteswaiting);
    	        	rtmpSession.setLastBytesToWriteTimecode(nowMillis);
    	        }
    	    }
    		
			// While the connection stays open, each HTTP session attached to it is touched, so
			// sessions fed over a live connection are kept marked as recently used.
			if (!closed)
			{	
				Set<IHTTPStreamerSession> httpSessions=rtmpSession.getHTTPSession();
				for(IHTTPStreamerSession httpSession: httpSessions)
				{
					httpSession.touch(nowMillis);
				}
			}
    	}
    	else
    	{
    		serviceMsg(nowMillis, session, request, response);
    	}
    }
    
    /**
     * Handles one request. Chunked publish messages go to onPublishChunked as raw messages; all
     * others are wrapped as HTTP request and response objects and routed by path. Any exception is
     * logged and swallowed, so a failing request leaves its response as the handler left it and
     * does not propagate into service.
     */
    public void serviceMsg(long nowMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response) 
    {
		try
		{
			// The connection's RtmpSessionInfo is fetched here because the close-on-idle flag
			// below is stored on it.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(29 * 37, ""));
    		
    		if (request.isChunkedMsg()) 
			{
				onPublishChunked(nowMillis, session, request.getVHost(), request, response);
			}
			else
			{
	    		String path = request.getPath();  
	    		
				// chop off the query parameters if present
				int qpIndex = path.indexOf("");
				if (qpIndex >= 0)
					path = path.substring(0, qpIndex);
				
	    		// The wrappers give the handlers the IHTTPRequest and IHTTPResponse view. The
	    		// handlers cast req back to HTTPStreamerRequest to get the raw message for
	    		// parking, so they must always receive this wrapper type.
	    		HTTPStreamerRequest msRequest = new HTTPStreamerRequest(request);
	    		HTTPStreamerResponse msResponse = new HTTPStreamerResponse(response);
	    		IVHost vhost = request.getVHost();
	    		
	    		// A request header compared case-insensitively against one value decides whether
	    		// the connection is closed as soon as it goes idle.
	    		String headerValue=msRequest.getHeader(Base64.getChars("", 29 * 5));
	    		boolean doClose=false;
				if (headerValue!=null && headerValue.equalsIgnoreCase(Base64.getChars("", -57 - 3))) 
				{
					doClose=true;
				}				
				// Set on every request, so the idle rule in service always follows the most recent
				// request on the connection.
				rtmpSession.setCloseOnIdle(doClose);
				
				// Suffix tests run in order and the first match wins. A path that matches none of
				// them reaches no handler and gets no response code here. The last test also
				// accepts a path that merely contains a marker.
				if (path.endsWith(FileChunk.replace(37 + 40, "")))
					onManifest(nowMillis, session, vhost, msRequest, msResponse);
				else if (path.endsWith(Base64.getChars("", 69 + 42)) || path.endsWith(Base64.getChars("", 58 - 25)) )
					onISMVData(nowMillis, session, vhost, msRequest, msResponse);
				else if (path.endsWith(FileChunk.replace(41 * 31, "")))
					onISMDData(nowMillis, session, vhost, msRequest, msResponse);
				else if (path.endsWith(Base64.getChars("", 22 - 61)))
					onClientAccessPolicy(nowMillis, session, vhost, msRequest, msResponse);
				else if (path.endsWith(Base64.getChars("", 78 - 7)) || path.indexOf(Base64.getChars("", 19 + 117)) >= 0)
					onPublish(nowMillis, session, vhost, msRequest, msResponse);
			}

		} 
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 568 / 117)+ex.toString());
    		ex.printStackTrace();
		}
    }
    
	/**
	 * Returns the policy file. The first call made with a vhost available expands variables in the
	 * stored path using the vhost name and home path, and saves the result. Calls made while vhost
	 * is null return the unexpanded path and try the expansion again next time.
	 */
	public File getClientAccessPolicyFile()
	{
		if (this.clientAccessPolicyResolved == false && this.vhost != null)
		{
			// expand the variables in the client access policy path
			Map<String, String> localStreamPropsMap = new HashMap<String, String>();
			localStreamPropsMap.put(Base64.getChars("", 43 * 59), this.vhost.getName());
			localStreamPropsMap.put(Base64.getChars("", 19 + 78), this.vhost.getHomePath());
			this.clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(this.clientAccessPolicyPath, localStreamPropsMap);
			this.clientAccessPolicyResolved = true;
		}
		
		// A new File is built on each call; the caller checks whether it exists.
		return new File(this.clientAccessPolicyPath);
	}
	
	/**
	 * Serves the client access policy from a cache that is refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds. The text is sent as-is with fixed headers,
	 * or 404 when there is none. Errors are logged and never thrown to serviceMsg.
	 */
	public void onClientAccessPolicy(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			
			// The cache is reread when it has never been filled or when more than five seconds
			// have passed since the last reread of an existing file.
			if (clientAccessPolicyStr == null || ((nowMillis-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY))
			{
				File file = getClientAccessPolicyFile();
				// A missing file changes neither the cache nor the timestamp. A policy loaded
				// earlier keeps being served, and while no policy has ever been loaded the check
				// runs again on every request.
				if (file.exists())
				{
					BufferedReader bR = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						bR = new BufferedReader(new FileReader(file));
						String line=null;
						while((line = bR.readLine()) != null)
						{
							// Lines are rejoined with a newline after each one, so any original
							// line endings are normalized and the text always ends with a newline.
							sb.append(line+"\n");
						}
						// The cache is replaced only after the whole file has been read, so a read
						// failure partway through leaves the previous text in place.
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception bRe)
					{
					}
					finally
					{
						// The reader is closed on every path, and a failure while closing is
						// ignored.
						if (bR != null)
						{
							try
							{
								bR.close();
							}
							catch(Exception e)
							{}
						}
					}
					lastClientAccessPolicyRead = nowMillis;
				}
			}
			
			// Null or empty text leads to 404 instead of an empty body.
			boolean writeFile = true;
			
			if (clientAccessPolicyStr == null)
				writeFile = false;
			else if (clientAccessPolicyStr.length() == 0)
				writeFile = false;
			
			try
			{
				if (writeFile)
				{
					resp.setHeader(FileChunk.replace(35 * 39, ""), "");
					resp.setHeader(FileChunk.replace(45 - -13, ""), "");
					resp.setHeader(Base64.getChars("", 652 / 103), "");
					// getBytes uses the platform's default charset to encode the policy.
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch(Exception e3)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 123 - 58)+e3.toString());
			}

		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 942 / 231)+e.toString());			
	    	e.printStackTrace();
		}
	}
	
	/**
	 * Returns the session it is given, or a new throwaway Smooth Streaming session filled from the
	 * request when that is null. The new session is not stored or registered here; it only gives
	 * resolveStreamName a session to work with before, or without, a real one.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession pSession = httpSession;
		if (pSession == null)
		{
			pSession = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				pSession.extractHTTPRequestInfo(req);
		}
		return pSession;
	}
	
	/**
	 * Builds and writes the client manifest. The labelled block process lets any step jump to the
	 * end. There, if nothing was written, the request is parked on the connection when sentRetry
	 * was set, or answered with 404. The steps run in order: parse the URI, find the app context,
	 * check the license, get or create a session, resolve the stream, check that the data is
	 * ready, validate the session, generate the manifest, substitute placeholders, then write the
	 * headers and body.
	 */
	public void onManifest(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        // doneWritingResponse marks that a final answer (data, 403 or redirect) was produced;
        // sentRetry marks that the data is expected soon, so the request should be parked rather
        // than refused.
        boolean doneWritingResponse=false;
        boolean sentRetry=false;
        RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 961 / 172));

        process:
        {
        try
        {
			// The request URI comes from a header; without it nothing happens and the request ends
			// in 404.
			String uriStr = req.getHeader(FileChunk.replace(35 + 52, ""));
			if (uriStr != null)
			{
				// The URI is URL-decoded before SmoothStreamingURL splits it into application,
				// instance, stream name and query string.
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);
				
				if (doDebug)
					System.out.println(Base64.getChars("", 29 * 63)+uriStr);

				SmoothStreamingURL ssURL = new SmoothStreamingURL(uriStr,true);
				String appName = ssURL.getAppName();
				String appInstance = ssURL.getAppInstanceName();
				String streamName= ssURL.getStreamName();
				String streamQueryPrms = ssURL.getQueryStr();
				Map<String,String> streamQueryParams = HTTPUtils.splitQueryStr(streamQueryPrms);
					
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				
				// Without an application context only a warning is logged; doneWritingResponse
				// stays false, so the request ends in 404.
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 55 - 49)+uriStr+FileChunk.replace(87 - 60, "")+appName+""+appInstance); 
				}
				else
				{
					// Null when the context is not the Smooth Streaming type; in this method it is
					// used only to read the minimum live start duration.
					HTTPStreamerApplicationContextSmoothStreamer appCtxLiveSmoothStreamer = appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;

					IApplicationInstance appInst = appCtx.getAppInstance();
	
					// Sets the thread context for this application instance before any stream
					// lookups are made.
					setThreadContext(appInst);
					
					String streamDomainStr = getStreamDomainStr(appInst, streamName);
					
					boolean live = isLive(appInst);
					boolean repeater = isRepeater(appInst);
					// dvr is tested before live in the branches below, so an instance that is both
					// is served as DVR.
					boolean dvr = isDvr(appInst, streamQueryParams);
					String dvrProvider = null;
					DvrSessionInfo dvrSessionInfo = null;
					Map<String,String> dvrStreamVersionMap = new HashMap<String,String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment playlistAlignment = null;
					
					dvrProvider = determineDvrId(dvr, repeater);
					
					// The manifest request has no session id; getOrCreateSession is called with
					// null, and fragment requests later bring their id back in the URL.
					String sessionId = null;  
					
					boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
					
					// check license at most every five seconds
					if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || ((nowMillis-lastHTTPOriginLicenseCheck) > 5000)))
					{
						lastHTTPOriginLicenseCheck = nowMillis;
						try
						{
							String sinfoSID = (String)MediaStreamBase.sinfo.get("");
							String sinfoENCStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoSID);
							if (sinfoENCStr.indexOf(Base64.getChars("", 68 - 66) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& sinfoENCStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(15 * 27, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}					
					
					// Passing this as the factory means a session created here is a Smooth
					// Streaming session, which the casts further down rely on.
					HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, nowMillis);					
					IHTTPStreamerSession httpStreamerSession = httpSessionResp.httpStreamerSession;
					
					// didCreate controls the one-time setup below: the stream fields, the DVR
					// session info and notifySessionCreate.
					boolean isNewSession = httpSessionResp.didCreate;
					
					// resolve the stream name
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInst, repeater, streamName);
					
					// An unresolved name skips everything and ends in 404.
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						
						boolean isPlaylist = false;
						
						if (dvr)
						{
							// A media reader content type of 2 is what this code treats as a
							// playlist of several renditions; anything else is a single stream.
							isPlaylist = appInst.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							if (isPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
								// A playlist that cannot be parsed is logged and answered with
								// 404, not parked.
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 78 + 62)+uriStr);
									break process;
								}
								else
								{
									// Every rendition is checked before the request is accepted. A
									// missing stream manager or stream store marks the pack as not
									// ready (a retry for repeaters, a warning otherwise), but the
									// loop continues so that every repeater is started. A
									// rendition whose name cannot be resolved stops the loop
									// early.
									boolean streamPackNotReady = false;
									List<String> bitrates = livePlaylist.getBitrates();
									// The numeric bitrates are kept for the multi-bitrate
									// alignment computed once every rendition's store has been
									// found.
									List<Long> bitratesNum = bitratesToLongs(bitrates);
									Iterator<String> bitratesIter = bitrates.iterator(); 
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									while(bitratesIter.hasNext())
									{
										SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(bitratesIter.next());
										HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInst, repeater, playlistRendition.getStreamName());
										
										if (tempStreamNameParts.resolvedName == null)
											break;
										
										if (repeater)
											startDvrRepeat(appCtx, tempStreamNameParts.repeaterName);
										
										String streamName0 = tempStreamNameParts.resolvedName;	
    									// The final true is passed to getStreamManager for each
    									// rendition, as for the single-stream case below.
    									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
    									if (dvrStreamManager == null)
    									{
    										if (repeater)
    											sentRetry = true;
    										else
    											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 55 - 60), FileChunk.replace(-42 - 16, ""), uriStr, streamName0));
    										streamPackNotReady = true;
    										continue;
    									}
    									
    									// The shared dvrStreamVersionMap is passed in on each
    									// call; it is later stored in the DvrSessionInfo of a new
    									// session.
    									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, streamName0);
				    					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				    					if (dvrStreamStore == null)
				    					{
				    						if (repeater)
    											sentRetry = true;
				    						else
				    							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-8 - 49, ""), FileChunk.replace(23 * 11, ""), uriStr, dvrStreamVersion != null ? dvrStreamVersion : streamName0));
				    						streamPackNotReady = true;
				    						continue;
				    					}				    					
				    					// Only stores that were found are collected, and the
				    					// collection is used only when every rendition passed.
				    					dvrStreamStores.add(dvrStreamStore);
									}
									
									if (streamPackNotReady)
										break process;
									
									// The playlist request is built from all rendition stores and
									// the query parameters before the readiness test that depends
									// on it.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStores, streamQueryParams);
				    					
					    			// test playlist range
					    			if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
					    			{
					    				sentRetry = true;
					    				streamPackNotReady=true;
					    			}
									
									if (streamPackNotReady)
										break process;
									
	    							// Alignment across bitrates is computed only after every store
	    							// is ready; its id goes into the new session's DvrSessionInfo
	    							// and is passed to getMultibitratePlaylist.
	    							if (playlistAlignment == null)
	    								playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, bitratesNum, dvrStreamStores);
								}								
							}
							else
							{	
								if (streamNameParts.resolvedName == null)
									break process;
								
					    		// Single-stream DVR follows the same checks for one stream: for a
					    		// repeater a missing manager or store parks the request, and
					    		// otherwise it is logged and answered with 404.
					    		if (repeater)
									startDvrRepeat(appCtx, streamNameParts.repeaterName);
								
								String streamName0 = streamNameParts.resolvedName;	
    							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
    							if (dvrStreamManager == null)
    							{
    								if (repeater)
    								{
    									sentRetry = true;
    									break process;
    								}
    								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(78 - 53, ""), FileChunk.replace(-74 + 101, ""), uriStr, streamName0));
									break process;
    							}
    									
    							String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, streamName0);
    							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				    		 	if (dvrStreamStore == null)
				    		 	{
				    		 		if (repeater)
				    		 		{
    									sentRetry = true;
    									break process;
				    		 		}
				    		 		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-38 - 4, ""), Base64.getChars("", -34 - -41), uriStr, dvrStreamVersion));
    								break process;
				    		 	}				    		 	
				    		 	
							 	if (dvrPlaylistRequest == null)
				    				dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, streamQueryParams);
							 	
				    			// test playlist range
				    			if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
				    			{
				    				sentRetry = true;
    								break process;
				    			}											
							}
						}
						else if (live)
						{
							MediaStreamMap mapMediaStreams = appInst.getStreams();
							isPlaylist = appInst.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							
							// Minimum amount of buffered live data required before the manifest is
							// served, taken from the context or 20000 when the context is not the
							// Smooth Streaming type. Each packetizer's testPlaylistDuration must
							// pass.
							int livePlaylistStartMinDuration = appCtxLiveSmoothStreamer != null ? appCtxLiveSmoothStreamer.getMinPlaylistStartDuration() : 20000;												
							if (isPlaylist)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(41 * 29, "")+uriStr);
									break process;
								}
								else
								{
									boolean streamPackNotReady = false;
									// Each live rendition needs a packetizer. A missing one marks
									// the pack not ready (parked for repeaters, logged otherwise),
									// and the loop continues so every repeater is started.
									for(String rend:livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(rend);
										HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInst, repeater, playlistRendition.getStreamName());
										
										if (tempStreamNameParts.resolvedName == null)
											break;
										
										if (repeater)
											startLiveStreamRepeat(appCtx, tempStreamNameParts.repeaterName);
										ILiveStreamPacketizer renditionPacketizer = mapMediaStreams.getLiveStreamPacketizer(tempStreamNameParts.resolvedName,  super.liveStreamPacketizer, false);
										if (renditionPacketizer == null)
										{
											if (repeater)
												sentRetry = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(48 - -26, "")+tempStreamNameParts.resolvedName+Base64.getChars("", 47 * 39)+super.liveStreamPacketizer);
			    							streamPackNotReady = true;
			    							continue;
										}
										
										// A rendition with too little buffered data always parks
										// the request, even when it is not a repeater.
										boolean testPlaylistDuration = ((LiveStreamPacketizerSmoothStreaming)renditionPacketizer).testPlaylistDuration(livePlaylistStartMinDuration);
										if (!testPlaylistDuration)
										{
											sentRetry = true;
											streamPackNotReady=true;
										}
									}
									
									if (streamPackNotReady)
										break process;
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;
								
					    		if (repeater)
					    			startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
					    		// A single live stream must already have a packetizer; a
					    		// non-repeater without one is logged and answered with 404.
					    		liveStreamPacketizer =  mapMediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName,  super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (repeater)
									{
										sentRetry = true;
										break process;
									}
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 1242 / 218)+uriStr+Base64.getChars("", 126 + 22)+super.liveStreamPacketizer);
			    					break process;
								}
								
								// The same minimum-duration test as for playlists; failing it
								// parks the request.
								boolean testPlaylistDuration = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(livePlaylistStartMinDuration);
								if (!testPlaylistDuration)
								{
									sentRetry = true;
									break process;
								}
							}
						}
						
						// A new session records the resolved stream and extension. For DVR it also
						// receives the versions, the playlist request and the alignment id
						// gathered above (null when there is no alignment), which the fragment
						// handlers read back later.
						if (isNewSession)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
							httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							
			              if (dvr)
			              {
			            	dvrSessionInfo = new DvrSessionInfo(appInst, dvrProvider, dvrStreamVersionMap, dvrPlaylistRequest, playlistAlignment != null ? playlistAlignment.getId() : null);
			                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
			              }
						}
												
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(47 * 3, "")+uriStr+Base64.getChars("", 114 + 115)+appName+""+appInstance);										
						}
						else
						{

							boolean sessionOK = false;
							boolean sessionActive = false;
								      					
							if (httpStreamerSession != null)
							{
								// Validation gives two flags: validated and active. The session is
								// also attached to the connection, so service keeps touching it
								// while the connection stays open.
								HTTPStreamerSessionValid sessionValid = markSessionValid(appInst, streamNameParts.resolvedName, streamNameParts.streamExt, streamQueryPrms, Base64.getChars("", -39 - 26), httpStreamerSession, req.getRemoteAddr(), nowMillis, dvr, live);
								sessionOK = sessionValid.isValidated;
								sessionActive = sessionValid.isActive;
									
								rtmpSession.addHTTPSession(httpStreamerSession);
							}
							
							// Each refusal below answers 403 and sets doneWritingResponse, so
							// these requests are never parked.
							if (!sessionOK)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(50 + 36, "")+uriStr+Base64.getChars("", 219 / 56));
								resp.setResponseCode(403);
						        doneWritingResponse = true;
							}
							else if (!sessionActive)
							{
								// session is not active
			          			resp.setResponseCode(403);
								doneWritingResponse = true;
							}
							else
							{
	    						// Creation is announced only after validation succeeds, so a
	    						// refused new session is never announced.
	    						if (isNewSession)
	    							notifySessionCreate(httpStreamerSession, appInst);
	    									
								if (!httpStreamerSession.isAcceptSession())
				    			{
			    					resp.setResponseCode(403);
									doneWritingResponse=true;
				    			}
				    			else if (httpStreamerSession.isRedirectSession())
				    			{
				    	        	WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", -30 - 53)+uriStr+Base64.getChars("", 13 * 57)+
				    	        			httpStreamerSession.getSessionId()+FileChunk.replace(591 / 95, "")+httpStreamerSession.getRedirectSessionURL());
				    	        	
			        		    	httpStreamerSession.doSessionRedirect(resp);
					            	doneWritingResponse = true;
				    			}
	    			     		else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
							  	{
							    	resp.setResponseCode(403);
						            doneWritingResponse = true;
							  	}							
								else
								{
									httpStreamerSession.touch(nowMillis);
								       
									// The parsed playlist is kept on the session; onISMVData reads
									// it to map a requested bitrate to a rendition.
									if (isPlaylist)
									{
										((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);
									}
									
									if (sessionActive)
									{
										
										// The session's start and duration are the defaults. The
										// query parameters are removed from the map so they are
										// not forwarded in the manifest's query string, and a
										// value that does not parse as a long leaves the default
										// unchanged.
										long playStart = (httpStreamerSession == null?0:httpStreamerSession.getPlayStart());
										long playDuration = (httpStreamerSession == null?-1:httpStreamerSession.getPlayDuration());
										
										String playStartStr = streamQueryParams.remove(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch(Exception e)
											{}
										}
										
										String playDurationStr = streamQueryParams.remove(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch(Exception e)
											{}
										}
										
										// The forwarded query is rebuilt from the remaining
										// parameters, and the session's own user query string is
										// appended when there is one.
										String modifiedStreamQueryPrms = HTTPUtils.assembleQueryStr(streamQueryParams);
										String sessionQueryStr = httpStreamerSession.getUserQueryStr();
										if (sessionQueryStr != null)
									    {
									      if (modifiedStreamQueryPrms.length() > 0) {modifiedStreamQueryPrms = modifiedStreamQueryPrms + "";}
									      modifiedStreamQueryPrms = modifiedStreamQueryPrms + sessionQueryStr;
									    }
										
				        				String outputStr="";
				        				
				        				// Always true here, so the placeholder substitution below
				        				// always runs.
				        				boolean replaceParams = true;
				        				if (!live && !dvr)
				        				{
					    					// VOD uses the session's index for the given start and
					    					// duration. A null index ends in 404, and the index's
					    					// stream names are added to the session's allowed
					    					// domain strings, which are checked again on fragment
					    					// requests.
					    					IHTTPStreamerSmoothStreamerIndex vodIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
					    					if (vodIndex == null)
					    						break process;
	
					    					httpStreamerSession.addStreamDomainStrs(vodIndex.getStreamNames());
					    					outputStr=vodIndex.getPlaylistStr();
				        				}
				        				else if (dvr)
				        				{
				        					if (!isPlaylist)
				        					{
				        						String streamName0 = streamNameParts.resolvedName;	
				        						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
				        						if (dvrStreamManager == null)
				        							break process;
				        						// The stream version comes from the session when it
				        						// already has one, so the manifest and later
				        						// fragments use the same store.
				        						String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0);
  									 			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
  									 			if (dvrStreamStore == null)
  									 				break process;
  									 			if (dvrPlaylistRequest == null)
						        					dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStore, streamQueryParams);
						        			
						        				// The absolute playlist is returned as bytes; a null
						        				// or empty result ends in 404.
						        				byte[] absolutePlaylist=((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appCtx, dvrStreamStore, dvrPlaylistRequest);
						        				if (ArrayUtils.isEmpty(absolutePlaylist))
						        			        break process;
				        						outputStr=new String(absolutePlaylist);
				        					}
				        					else if (livePlaylist != null) 
				        					{
				    							DvrSessionInfo dvrSessionInfo1 = httpStreamerSession.getDvrSessionInfo(); 
				    							DvrPlaylistRequest dvrPlaylistRequest1 = dvrSessionInfo1.getPlaylistRequest();
				    							long playlistOffset = 0;
				    							
				    							// Each rendition key gets a bitrate label. With SMIL
				    							// bitrates it is the entry's video bitrate when
				    							// above zero, otherwise the key; without them it is
				    							// calcBitrate on the store. If two renditions would
				    							// get the same label, remapping is skipped and the
				    							// original keys stay. For example, two renditions
				    							// that both compute to 900000 turn
				    							// doQuantizeBitrates off.
				    							Map<String, String> quantizeBitrateMap = new HashMap<String, String>();
				    							boolean doQuantizeBitrates = true;
				    							boolean useSSMILBitrate1 = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
				    							
				    							for(String rend:livePlaylist.getBitrates())
				    							{
				    								SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(rend);
				    								
				    								HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
					    							if (tempStreamNameParts.resolvedName == null)
					    								break;
					    							
				    								String streamName0 = tempStreamNameParts.resolvedName;
				    								
			        								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
			        								if (dvrStreamManager == null)
			        									continue;
			        								
	  									 			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0));
	  									 			if (dvrStreamStore == null)
	  									 				continue;
	  									 			
	  									 			String bitrate = rend;
	  									 			
	  									 			if (playlistRendition.getEntryBitrateVideo() > 0)
	  									 				bitrate = playlistRendition.getEntryBitrateVideo()+"";
	  									 			
							    					// The offset comes from the session's playlist
							    					// request converted into the store's time scale.
							    					// When the conversion returns null, the previous
							    					// rendition's offset is kept.
							    					if (dvrPlaylistRequest1 != null)
							    					{
							    						DvrPlaylistRequest convertedDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest1);
							    						if (convertedDvrPlaylistRequest != null)
							    							playlistOffset = convertedDvrPlaylistRequest.getPlaylistStart();
							    					}
							    					
						    						String quantizeBitrate = useSSMILBitrate1?bitrate:dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistOffset)+"";
						    						if (!quantizeBitrateMap.containsValue(quantizeBitrate))
						    							quantizeBitrateMap.put(rend, quantizeBitrate);
						    						else
						    							doQuantizeBitrates = false;
				    							}
	    									 			
				    							if (doQuantizeBitrates)
				    							{
				    								livePlaylist.remapBitrates(quantizeBitrateMap);
				    							}
				    							
				        						// The manifest is produced for the whole playlist.
				        						// Passing the inverse of the SMIL setting tells the
				        						// adapter whether it must work out bitrates itself.
				        						outputStr = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appCtx, streamQueryParams, appInst, dvrSessionInfo1, streamNameParts.resolvedName, !useSSMILBitrate1, livePlaylist, dvrPlaylistRequest1, playlistAlignment);
				        						
				        						if (httpStreamerSession != null)
				    							{
				    								// The playlist's stream names become valid domain
				    								// strings for this session, and for repeaters those
				    								// streams are locked in the DVR packetizer and
				    								// repeater.
				    								List<String> streamNames = livePlaylist.getStreamNames();
				    								httpStreamerSession.addStreamDomainStrs(streamNames);

				    								if (repeater)
					    								httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appCtx.getStreamTypeStr());
				    							}
				    							
				    						}
				        				}
				        				else if (live)
				        				{        					
									 		if (isPlaylist)
									 		{
									 			if (livePlaylist != null)
									 			{
												 	// Live playlist manifests are assembled from
												 	// packetizer XML pieces. A first pass assigns
												 	// bitrate labels the same way as for DVR, but from
												 	// each packetizer's video bitrate, and picks the
												 	// rendition that supplies audio. A second pass
												 	// builds a video quality-level fragment for each
												 	// rendition that has a packetizer, and then the
												 	// pieces are joined.
												 	String smoothClientManifest = "";  
									    	    	boolean vStreamIndex=false;
									    	    	String vStreamIndexStr = "";
									    	    	String vChunkIndexAll = "";
									    	    	String vData_cs = "";
									    	    	boolean aStreamIndex=false;
									    	    	boolean vData=false;
									    	    	boolean vProtection=false;
									    	    	String aStreamIndexStr = "";
									    	    	String aChunkIndexAll = "";
									    	    	String aData_CheckSum = "";
									    	    	String vData_CheckSum = "";
									    	    	String vProtectionStr = "";
									    	    	
									    	    	MediaStreamMap mapStreamsByName = appInst.getStreams();

									    	    	Map<String, String> quantizeBitrateMap = new HashMap<String, String>();
									    	    	boolean doQuantizeBitrates = true;
									    	    	boolean useSSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).isSmoothStreamingUseSMILBitrates();
									    	    	
									    	    	String audioStreamVersionStr = null;
									    	    	// The rendition whose resolved name equals the
									    	    	// playlist's audio stream name supplies the audio
									    	    	// and the shared header pieces; when none matches,
									    	    	// the first rendition that has a packetizer is used.
									    	    	String audioStreamName = livePlaylist.getAudioStreamName();
  								    	    		String testStreamName=null;
									    	    	for(String rend:livePlaylist.getBitrates())
									    	    	{
									    	    		SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(rend);
									    	    		
									    	    		HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
								    					if (tempStreamNameParts.resolvedName == null)
								    						break;
									    	    		
									    	    		ILiveStreamPacketizer liveStreamPacketizer0 = mapStreamsByName.getLiveStreamPacketizer(tempStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									    	    		// Renditions without a packetizer are left out of
									    	    		// the label map and of the manifest, but they do not
									    	    		// stop the loop.
									    	    		if (liveStreamPacketizer0 == null)
									    	    			continue;
									    	    		
									    	    		LiveStreamPacketizerSmoothStreaming smoothStreamPacketizer0=(LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer0;
									    	    		if (testStreamName == null)
									    	    			testStreamName=tempStreamNameParts.resolvedName;
									    	    		
									    	    		if (tempStreamNameParts.resolvedName.equals(audioStreamName))
									    	    			audioStreamVersionStr = tempStreamNameParts.resolvedName;
									    	    		
									    	    		String bitrate = rend;
									    	    		
									    	    		if (playlistRendition.getEntryBitrateVideo() > 0)
									    	    			bitrate = playlistRendition.getEntryBitrateVideo()+"";		    						
									    	    		String quantizeBitrate = useSSMILBitrate?bitrate:smoothStreamPacketizer0.getVideoBitrate()+"";
									    	    		
								    	    			if (!quantizeBitrateMap.containsValue(quantizeBitrate))
								    	    				quantizeBitrateMap.put(rend, quantizeBitrate);
								    	    			else
								    	    				doQuantizeBitrates = false;
									    	    	}
									    	    	
									    	    	if (doQuantizeBitrates)
									    	    	{
									    	    		livePlaylist.remapBitrates(quantizeBitrateMap);
									    	    	}

									    	    	// fall back to the first available stream for audio
									    	    	if (audioStreamVersionStr == null)
									    	    		audioStreamVersionStr = testStreamName;
									    	    	
									    	    	Iterator<String> livePlaylistIter = livePlaylist.getBitrates().iterator();
									    	    	// Counts the video quality levels produced. Each
									    	    	// level's index is substituted as it is built, and
									    	    	// the final count goes into the video stream index.
									    	    	// With three renditions that have packetizers the
									    	    	// indexes are 0, 1 and 2 and the count is 3.
									    	    	int vQualityInt = 0;
									    	    	
									    	    	while(livePlaylistIter.hasNext())
									    	    	{
									    	    		String displayBitRate = livePlaylistIter.next(); 
									    	    		SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(displayBitRate);
									    	    		HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, entry.getStreamName());
									    	    		
									    				if (tempStreamNameParts.resolvedName == null)
									    					break;
								    	    			
									    				ILiveStreamPacketizer liveStreamPacketizer0 = mapStreamsByName.getLiveStreamPacketizer(tempStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									    				if (liveStreamPacketizer0 == null)
									    	    			continue;
									    				
								    	    			LiveStreamPacketizerSmoothStreaming smoothStreamPacketizer0=(LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer0;
								    	    			
								    	    			// The rendition's video quality-level template gets
								    	    			// its display bitrate, which after remapping is the
								    	    			// label computed above, and its running index.
								    	    			String vQualityStr = smoothStreamPacketizer0.getXMLQualityLevelVideo()
								    	    					.replace(FileChunk.replace(56 + 68, ""), displayBitRate)
								    	    					.replace(FileChunk.replace(1193 / 210, ""), Base64.getChars("", 3 * 59)+vQualityInt+"");
								    	    			vQualityInt++;
								    	    			
								    	    			// Only the audio-source rendition decides which
								    	    			// stream types appear and supplies the root element,
								    	    			// the stream indexes, the audio quality level, the
								    	    			// samples, the data and the protection parts.
								    	    			if (tempStreamNameParts.resolvedName.equals(audioStreamVersionStr))
								    	    			{
								    	    				vStreamIndex = smoothStreamPacketizer0.isXMLIsVideo();
								    	    				aStreamIndex = smoothStreamPacketizer0.isXMLIsAudio();
								    	    				vData = smoothStreamPacketizer0.isXMLIsData();
								    	    				vProtection = smoothStreamPacketizer0.isXMLIsProtection();
								    	    				String aQualityStr = smoothStreamPacketizer0.getXMLQualityLevelAudio();
								    	    				
								    	    				// substitute the audio bitrate
								    	    				int audioEncodingBitrate=smoothStreamPacketizer0.getAudioBitrate();
															String audioBr = audioEncodingBitrate+"";
															
								    	    				String audioBitrate=null;
								    	    				// The audio bitrate written is the packetizer's
								    	    				// encoding bitrate, unless SMIL bitrates are on and
								    	    				// the playlist gives one: first the entry audio
								    	    				// bitrate if above zero, else the playlist's audio
								    	    				// bitrate string. With SMIL on, an entry value of 0
								    	    				// and a playlist value of 128000, 128000 is used.
								    	    				if (livePlaylist.getEntryBitrateAudio() > 0)
								    	    				{
								    	    					audioBitrate=livePlaylist.getEntryBitrateAudio() + "";
								    	    				}
								    	    				else if (livePlaylist.getAudioBitrate()!=null)
								    	    				{
								    	    					audioBitrate=livePlaylist.getAudioBitrate();
								    	    				}

								    	    				if (useSSMILBitrate && audioBitrate!=null)
								    	    				{
								    	    					audioBr = audioBitrate;
								    	    				}								    	    					

								    	    				aQualityStr = aQualityStr.replace(Base64.getChars("", 101 + 83), audioBr);
								    	    				
								    	    				smoothClientManifest = smoothStreamPacketizer0.getXMLSmoothStreamingMedia();
								    	    				vStreamIndexStr = smoothStreamPacketizer0.getXMLStreamIndexVideo();
								    	    				vChunkIndexAll = vQualityStr;
								    	    				vData_cs = smoothStreamPacketizer0.getXMLSamplesVideo();
								    	    				aStreamIndexStr = smoothStreamPacketizer0.getXMLStreamIndexAudio();
								    	    				aChunkIndexAll = aQualityStr;
								    	    				aData_CheckSum = smoothStreamPacketizer0.getXMLSamplesAudio();
								    	    			    vData_CheckSum = smoothStreamPacketizer0.getXMLData();
								    	    			    vProtectionStr = smoothStreamPacketizer0.getXMLProtection();
								    	    			}
								    	    			else
								    	    			{
								    	    				vChunkIndexAll += vQualityStr;
								    	    			}
									    	    	}
	    								    	    	
									    	    	// Assembly order: leading piece, root element, the
									    	    	// audio stream index with its quality level and
									    	    	// samples, the video stream index with the level
									    	    	// count, its levels and samples, then the optional
									    	    	// data and protection parts and the closing piece.
									    	    	// Audio and video sections are added only when the
									    	    	// audio-source packetizer reports those types.
									    	    	StringBuffer vQualityLevelLiveStrBuff = new StringBuffer();
									    	    	
									    	    	vQualityLevelLiveStrBuff.append(FileChunk.replace(562 / 164, ""));
									    	    	vQualityLevelLiveStrBuff.append(smoothClientManifest);
								    	    		if (aStreamIndex)
								    	    		{
								    	    			vQualityLevelLiveStrBuff.append(aStreamIndexStr);
								    	    			vQualityLevelLiveStrBuff.append(aChunkIndexAll);
								    	    			vQualityLevelLiveStrBuff.append(aData_CheckSum);
								    	    			vQualityLevelLiveStrBuff.append(Base64.getChars("", -40 - -51)); 
								    	    		}
									    	    	if (vStreamIndex)
									    	    	{
									    	    		vQualityLevelLiveStrBuff.append(vStreamIndexStr.replace(Base64.getChars("", 637 / 196), vQualityInt+""));
							    	    				vQualityLevelLiveStrBuff.append(vChunkIndexAll);
									    	    		vQualityLevelLiveStrBuff.append(vData_cs);
									    	    		vQualityLevelLiveStrBuff.append(Base64.getChars("", 1024 / 178));
									    	    	}
									    	    	if (vData)
									    	    		vQualityLevelLiveStrBuff.append(vData_CheckSum);
									    	    	if (vProtection)
									    	    		vQualityLevelLiveStrBuff.append(vProtectionStr);
								    	    		vQualityLevelLiveStrBuff.append(Base64.getChars("", -46 - 29));
								    	    		outputStr = vQualityLevelLiveStrBuff.toString();	
								    	    		
									 			}
									 			
										 		// As for DVR, the playlist's stream names are
										 		// allowed for this session, and repeater streams are
										 		// locked, here in the live packetizer and live
										 		// repeater.
										 		if (httpStreamerSession != null)
					    							{
					    								List<String> streamNames = livePlaylist.getStreamNames();
					    								httpStreamerSession.addStreamDomainStrs(streamNames);

					    								if (repeater)
						    								httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appCtx.getStreamTypeStr());
					    							}
									 		}
									 		else
									 		{
									 			// A single live stream uses the packetizer's
									 			// complete manifest template, with its video and
									 			// audio bitrate placeholders replaced by the
									 			// packetizer's current values. A missing packetizer
									 			// ends in 404.
									 			if (liveStreamPacketizer == null)
			        								break process;
	
			        							String smoothClientManifest = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();

			        							int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
			        							int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
			        							String videoBitrateStr=videoBitrate+"";
			        							String audioBitrateStr=audioBitrate+"";
			        													
			        							outputStr = smoothClientManifest.replace(FileChunk.replace(11 * 31, ""),videoBitrateStr).replace(Base64.getChars("", 410 / 96),audioBitrateStr);
			        						}
				        				}
							
				        	    		if (httpStreamerSession != null)
				        	    			httpStreamerSession.touch(nowMillis);
				        	      
				        				// Template markers are replaced with the configured start
				        				// and duration parameter names and with the forwarded
				        				// query string, which is inserted only when it is
				        				// non-empty. The last replacement either removes a marker
				        				// when HTTP origin is on or inserts the session id, which
				        				// fragment handlers read back through
				        				// SmoothStreamerFragmentId.
				        				if (replaceParams)
				        				{
					        				modifiedStreamQueryPrms=modifiedStreamQueryPrms.replace("", FileChunk.replace(13 - 63, ""));
					        				outputStr=outputStr.replace(Base64.getChars("", 169 / 37),playStartQueryParameter)
												.replace(Base64.getChars("", 479 / 116),playDurationQueryParameter)
												.replace(Base64.getChars("", -7 - -2),modifiedStreamQueryPrms.length()>0?""+modifiedStreamQueryPrms:"")
												.replace(FileChunk.replace(24 - 34, ""),modifiedStreamQueryPrms.length()>0?""+modifiedStreamQueryPrms+FileChunk.replace(70 + 12, ""):"");
												
					        				if (isHTTPOriginOn)
					        					outputStr = outputStr.replace(FileChunk.replace(48 - 5, ""), "");
					        				else	
					        					outputStr = outputStr.replace(Base64.getChars("", -25 - 55), httpStreamerSession.getSessionId());
				        				}
				        				
				        				if (doDebug)
				        					System.out.println(FileChunk.replace(-5 + 116, "")+outputStr);

						    			// User headers are added first, then the fixed headers;
						    			// cache-control values come from the context's playlist
						    			// setting.
						    			if (httpStreamerSession != null)
							    			httpStreamerSession.addUserHTTPHeaders(resp);

				        				resp.setHeader(Base64.getChars("", 3 + 51), ""); 
				        				resp.setHeader(Base64.getChars("", 1203 / 199), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlPlaylist());
				        				resp.setHeader(Base64.getChars("", 557 / 140), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlPlaylist());
				        				resp.setHeader(FileChunk.replace(25 * 5, ""), getHTTPDate());
				    					
				    					// The manifest is encoded with the platform's default
				    					// charset.
				    					byte[] outBuf = outputStr.getBytes();
				    					
			    						OutputStream out=resp.getOutputStream();
			    						out.write(outBuf);
				        				doneWritingResponse=true;
				        				
				        				if (httpStreamerSession != null)
				        					httpStreamerSession.touch(nowMillis);
				        							
										// log IO statistics for this HTTP session
									   	if (outBuf !=null && httpStreamerSession !=null)
									   	{
        								    // The session's output counter records the body length
        								    // plus the response header size as one message.
        								    httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outBuf.length + resp.getHeaderSize(), 1);
									   	}	
				    				}
								}
							} 
						} 
					} 
				} 
			} 
        } 
        catch (Exception ex)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(59 * 11, "")+ex.toString());
    		ex.printStackTrace();
        }
        }
        
        // Reached after a normal finish, a break out of process or a caught exception. Parking
        // reuses the original raw request so that service can run it through serviceMsg again.
        if (!doneWritingResponse)
        {
        	if (sentRetry)
        	{
        		// hold the request until the data is ready
        		rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
        	}
        	else
        	{
        		resp.setResponseCode(404);
        	}
        }	
	}	
	
	/**
	 * Serves one media fragment. The fragment id parsed from the URI gives the session id,
	 * fragment type, start timecode, bitrate and info flag. After the same context, license and
	 * session checks as onManifest, the fragment list is taken from the DVR store, the live
	 * packetizer or the VOD index, and written with cache headers. No fragment yet parks the
	 * request; other failures end in 404.
	 */
	public void onISMVData(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
       
        boolean doneWritingResponse=false;
        boolean sentRetry=false;
        RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(234 / 68, ""));

        process:
        {
        try
        {
			String uriStr = req.getHeader(FileChunk.replace(1175 / 172, ""));
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);

				SmoothStreamingURL ssURL = new SmoothStreamingURL(uriStr,true);
				String appName = ssURL.getAppName();
				String appInstance = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String streamQueryPrms = ssURL.getQueryStr();
				Map<String,String> streamQueryParams = HTTPUtils.splitQueryStr(streamQueryPrms);
					
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 87 + 27)+uriStr+Base64.getChars("", 1019 / 216)+appName+""+appInstance); 
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxLiveSmoothStreamer = appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
	
					IApplicationInstance appInst = appCtx.getAppInstance();
	
					setThreadContext(appInst);
					
					String streamDomainStr = getStreamDomainStr(appInst, streamName);
				
					boolean live = isLive(appInst);
					boolean repeater = isRepeater(appInst);
					
					boolean dvr = isDvr(appInst, streamQueryParams);
					String dvrProvider = null;
					
					dvrProvider = determineDvrId(dvr, repeater);
					
					// A URI that does not parse as a fragment id is logged and answered with 404.
					SmoothStreamerFragmentId sfid = SmoothStreamerFragmentId.parseURL(uriStr);
					if (sfid==null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 230 / 36)+uriStr+"");		
					}
					else
					{

						// list of packet fragments - for returning ISMV
						PacketFragmentList packetFragmentList=null;
						DebugSession debugSession = null;
						DebugRequest dbgRequest = null;
		   		 		// With debug tracking on, the session's record is created if missing and a
		   		 		// request entry is added, so dumpDebugRequests can show it until the
		   		 		// fragment is written.
		   		 		if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(sfid.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = sfid.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								dbgRequest = debugSession.requests.get(sfid.getChunkId()+"");
								if (dbgRequest == null)
								{
									dbgRequest = new DebugRequest();
									dbgRequest.fragmentType = sfid.getFragmentType();
									dbgRequest.startTimecode = (sfid.getStartTimecode()+"");
									debugSession.requests.put(dbgRequest.startTimecode, dbgRequest);
								}
							}
						}
						
						// Unlike the manifest, a fragment request names its session, so
						// getOrCreateSession can find the session the manifest created.
						String sessionId = sfid.getSessionId();
						boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
						
						// check license at most every five seconds
						if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || ((nowMillis-lastHTTPOriginLicenseCheck) > 5000)))
						{
							lastHTTPOriginLicenseCheck = nowMillis;
							try
							{
								String sinfoSID = (String)MediaStreamBase.sinfo.get("");
								String sinfoENCStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoSID);
								if (sinfoENCStr.indexOf(FileChunk.replace(-61 - 53, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& sinfoENCStr.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.replace(117 + 107, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						
						HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, nowMillis);					
						IHTTPStreamerSession httpStreamerSession = httpSessionResp.httpStreamerSession;
						
						boolean isNewSession = httpSessionResp.didCreate;
						
						// resolve the stream name
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								
				              // A session first created by a fragment request gets DVR info with
				              // only the application instance and provider, without the playlist
				              // request or alignment that onManifest supplies.
				              if (dvr)
				              {
				                httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInst, dvrProvider));
				              }
							}
							
							if (httpStreamerSession != null)
							{
								boolean sessionOK = false;
								boolean sessionActive = false;
									      					
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInst, streamNameParts.resolvedName, streamNameParts.streamExt, streamQueryPrms, FileChunk.replace(430 / 66, ""), httpStreamerSession, req.getRemoteAddr(), nowMillis, dvr, live);
									sessionOK = sessionValid.isValidated;
									sessionActive = sessionValid.isActive;
									httpStreamerSession.getSessionType();										
										
									rtmpSession.addHTTPSession(httpStreamerSession);
								}
								
								if (!sessionOK)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 53 * 27)+uriStr+FileChunk.replace(39 * 3, ""));
									resp.setResponseCode(403);
							        doneWritingResponse = true;
								}
								else if (!sessionActive)
								{
									// session is not active
				          			resp.setResponseCode(403);
									doneWritingResponse = true;
								}
								else
								{
		    						if (isNewSession)
		    							notifySessionCreate(httpStreamerSession, appInst);
		    									
									if (!httpStreamerSession.isAcceptSession())
					    			{
				    					resp.setResponseCode(403);
										doneWritingResponse=true;
				    			}
				    			else if (httpStreamerSession.isRedirectSession())
				    			{
				    	        	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(55 * 37, "")+uriStr+Base64.getChars("", 19 * 55)+
				    	        			httpStreamerSession.getSessionId()+Base64.getChars("", 801 / 142)+httpStreamerSession.getRedirectSessionURL());
				    	        	
				        		    	httpStreamerSession.doSessionRedirect(resp);
						            	doneWritingResponse = true;
				    			}
		    			     		else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
								  	{
								    	resp.setResponseCode(403);
							            doneWritingResponse = true;
								  	}
									else
									{
										SmoothStreamingLivePlaylist livePlaylist = null;
										// The same start and duration defaults and overrides as in
										// onManifest, except that the parameters are only read and
										// not removed from the map.
										long playStart = (httpStreamerSession == null?0:httpStreamerSession.getPlayStart());
										long playDuration = (httpStreamerSession == null?-1:httpStreamerSession.getPlayDuration());
										
										String playStartStr = streamQueryParams.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch(Exception e)
											{}
										}
										
										String playDurationStr = streamQueryParams.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch(Exception e)
											{}
										}

										if (dvr)
										{
											boolean isPlaylist = appInst.getMediaReaderContentType(streamNameParts.streamExt) == 2;
											
					        				int fragType = sfid.getFragmentType();
											// Only the two fragment types 8 and 9 are served from
											// DVR; any other type ends in 404.
											if (fragType != 9 && fragType != 8)
												break process;
											
						  					// The start timecode is divided by 10000 to get
						  					// milliseconds; for example 20000000 becomes 2000.
						  					long timecodeMS = sfid.getStartTimecode()/10000;
											
											if (!isPlaylist)
											{	
												if (repeater)
													startDvrRepeat(appCtxLiveSmoothStreamer, streamNameParts.repeaterName);
												
												String streamName0 = streamNameParts.resolvedName;	
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
			        							if (dvrStreamManager == null)
			        							{
			        								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 61 * 17), Base64.getChars("", 59 * 29), uriStr, streamName0));
			        								break process;
			        							}
								 				 
								 				String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0);
								 				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								 				if (dvrStreamStore == null)
								 				{
								 					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(9 - -43, ""), Base64.getChars("", -46 - -8), uriStr, dvrStreamVersion));
								 					break process;
								 				}
								 				
												// A single DVR stream is looked up by time in the
												// session's store version.
												packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragType, timecodeMS);
											}
											else
											{
												// A DVR playlist needs the playlist that onManifest
												// stored on the session; without it the request ends
												// in 404.
												livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (livePlaylist == null)
													break process;
												
												// Type 8 is always taken from the playlist's first
												// entry, so every bitrate shares one audio source.
												if (fragType == 8)
												{
													SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(0);
													
													HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
													if (tempStreamNameParts.resolvedName == null)
														break process;
			        								
												 	if (repeater)
												 		startDvrRepeat(appCtxLiveSmoothStreamer, tempStreamNameParts.repeaterName);
												 	
												 	String streamName0 = tempStreamNameParts.resolvedName;	
			        								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
			        								if (dvrStreamManager == null)
			        									break process;
													
			        								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0));
			        								if (dvrStreamStore == null)
			        									break process;
			        								
			        	    						// When the session has a multi-bitrate alignment,
			        	    						// the time is first turned into a playlist index and
			        	    						// the fragment is fetched by index; otherwise it is
			        	    						// fetched directly by time.
			        	    						IDvrMbrPlaylistAlignment playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
			        	    						if (playlistAlignment != null)
			        	    						{
			        	    							long mediaIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore, fragType, timecodeMS, playlistAlignment);
			        	    							packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, fragType, mediaIndex, playlistAlignment);
			        	    						}
			        	    						else
			        	    						{
			        	    							packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragType, timecodeMS);
			        	    						}
												}
												else if (fragType == 9)
												{
													// Type 9 uses the entry for the requested bitrate
													// and falls back to the first entry when that
													// bitrate is not in the playlist.
													SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(sfid.getBitrate()+"");

													// bitrate not found, use the first entry
													if (playlistRendition == null)
														playlistRendition = livePlaylist.get(0);
													
													HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
													if (tempStreamNameParts.resolvedName == null)
														break process;
			        								
												 	if (repeater)
												 		startDvrRepeat(appCtxLiveSmoothStreamer, tempStreamNameParts.repeaterName);
												 	
												 	String streamName0 = tempStreamNameParts.resolvedName;	
			        								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
			        								if (dvrStreamManager == null)
			        									break process;
													
			        								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0));
			        								
			        								if (dvrStreamStore == null)
			        									break process;
			        								
			        								IDvrMbrPlaylistAlignment playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
			        	    						if (playlistAlignment != null)
			        	    						{
			        	    							long mediaIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore, fragType, timecodeMS, playlistAlignment);
			        	    							packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, fragType, mediaIndex, playlistAlignment);
			        	    						}
			        	    						else
			        	    						{
			        	    							packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragType, timecodeMS);
			        	    						}
												 			
												 	// If the chosen entry returns nothing and it was not
												 	// the first entry, the lookup is repeated once on
												 	// the first entry with the same timecode.
												 	if (packetFragmentList == null && playlistRendition.getIndex() > 0)
												 	{
												 		// fall back to the first entry
														playlistRendition = livePlaylist.get(0);
			
			        									tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
			        									if (tempStreamNameParts.resolvedName == null)
			        										break process;
			        									
			        									streamName0 = tempStreamNameParts.resolvedName;
			        									dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInst, dvrProvider, streamName0, true);
			        									if (dvrStreamManager == null)
			        										break process;
			        									
			        									dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName0));
					    								if (dvrStreamStore == null)
					    									break process;
					    								
					    		     					playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
					    								if (playlistAlignment != null)
					    								{
					    									long mediaIndex = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).timeToPlaylistIndex(appCtx, dvrStreamStore, fragType, timecodeMS, playlistAlignment);
					    									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, dvrStreamStore, fragType, mediaIndex, playlistAlignment);
					    								}
					    								else
					    								{
					    									packetFragmentList = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, dvrStreamStore, fragType, timecodeMS);
					    								}
												 	}
												}
											}
										}
										else if (live)
										{
											boolean isPlaylist = appInst.getMediaReaderContentType(streamNameParts.streamExt) == 2;
									 		
											MediaStreamMap mapStreamsByName = appInst.getStreams();
											
										 	// The key frame alignment tolerance is passed to every
										 	// video lookup below; this line needs a Smooth
										 	// Streaming context.
										 	int keyFrameAlignmentTolerance = appCtxLiveSmoothStreamer.getKeyFrameAlignmentTolerance();	
									 		if (isPlaylist)
									 		{
									 			livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
									 			if (livePlaylist == null)
									 				break process;
									 			
									 			// Live playlists follow the DVR rules: type 8 comes
									 			// from the first entry, and type 9 comes from the
									 			// requested bitrate with a fallback to the first
									 			// entry.
									 			if (sfid.getFragmentType()==8) 
									 			{
									 				SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(0);
									 				
								    				HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
								    				if (tempStreamNameParts.resolvedName == null)
								    					break process;

									 				ILiveStreamPacketizer liveStreamPacketizer0 = mapStreamsByName.getLiveStreamPacketizer(tempStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									 				if (liveStreamPacketizer0 == null)
									 					break process;
									 				
									 				packetFragmentList=((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer0).getAudioPacket(sfid.getStartTimecode(),sfid.isInfo());   		
									 			}
									 			else if (sfid.getFragmentType()==9) 
									 			{
									 				SmoothStreamingLivePlaylistEntry playlistRendition = livePlaylist.get(sfid.getBitrate()+"");
									 				if (playlistRendition == null)
									 					playlistRendition = livePlaylist.get(0);
									 				
									 				HTTPStreamerStreamNameParts tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
									 				if (tempStreamNameParts.resolvedName == null)
									 					break process;
									 				
									 				ILiveStreamPacketizer liveStreamPacketizer0 = mapStreamsByName.getLiveStreamPacketizer(tempStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									 				if (liveStreamPacketizer0 == null)
									 					break process;
									 				
									 				// Video fragments are found by start timecode and
									 				// info flag within the alignment tolerance.
									 				packetFragmentList=((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer0).getVideoPacket(sfid.getStartTimecode(),sfid.isInfo(),keyFrameAlignmentTolerance);
									 				
									 				// An empty result from a later entry is tried once
									 				// more on the first entry before the request is
									 				// parked.
									 				if (packetFragmentList == null && playlistRendition.getIndex() > 0)
									 				{
									 					// fall back to the first entry
														playlistRendition = livePlaylist.get(0);
			
														tempStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, playlistRendition.getStreamName());
				        								if (tempStreamNameParts.resolvedName == null)
				        									break process;

							 							liveStreamPacketizer0 = mapStreamsByName.getLiveStreamPacketizer(tempStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								 						if (liveStreamPacketizer0 == null)
								 							break process;
								 						
								 						packetFragmentList=((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer0).getVideoPacket(sfid.getStartTimecode(),sfid.isInfo(),keyFrameAlignmentTolerance);
									 				}
									 			}
									 		}
									 		else
									 		{
									 			// A single live stream needs its packetizer. Types 9
									 			// and 8 map to video and audio, and any other type
									 			// leaves the list null, so the request is parked.
									 			ILiveStreamPacketizer liveStreamPacketizer = mapStreamsByName.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									 			if (liveStreamPacketizer == null)
									 			{
	    											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 37 * 17)+uriStr+FileChunk.replace(185 / 54, "")+super.liveStreamPacketizer);
			            							break process;
									 			}
									 			
												if (sfid.getFragmentType() == 9) 
						        				{
									 				packetFragmentList=((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(sfid.getStartTimecode(),sfid.isInfo(),keyFrameAlignmentTolerance);		
						        				}
												else if (sfid.getFragmentType() == 8) 
												{
   								    				packetFragmentList=((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(sfid.getStartTimecode(),sfid.isInfo());   		
					        					}    		      

									 		}
	        								
					        				((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(sfid, packetFragmentList);
										}
										else
					        			{
			            					IHTTPStreamerSmoothStreamerIndex vodIndex = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appCtx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
			            					if (vodIndex == null)
												break process;
									  						
			        		                // VOD fragments come from the session's index, matched
			        		                // by type, bitrate, start timecode and info flag.
			        		                packetFragmentList = vodIndex.getFragment(sfid.getFragmentType(), sfid.getBitrate(), sfid.getStartTimecode(), sfid.isInfo());
			        		                
					        				((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(sfid, packetFragmentList);
	
					        			}
	    								
	    								// No fragment in any mode parks the request, so the same
	    								// lookup runs again on later polls until requestTimeout.
	    								if (packetFragmentList == null)
	    								{
	    									if (doDebug)
					        				{
					        					System.out.println(Base64.getChars("", 582 / 193)+uriStr+"");
					        				}
	    									sentRetry=true;
	        								break process;
	    								}

	    								// The play is logged once per session;
	    								// checkAndSetPlayLogged reports whether that has already
	    								// happened.
	    								if (!httpStreamerSession.checkAndSetPlayLogged())
				    					{
				    						WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), FileChunk.replace(-43 - -18, ""), "", 200, httpStreamerSession.getStreamName());
				    					}
				    					
				    					if (httpStreamerSession != null)
			        		            httpStreamerSession.addUserHTTPHeaders(resp);
	    								
	    								// Media fragments use the context's media-chunk
	    								// cache-control setting instead of the playlist one.
	    								resp.setHeader(FileChunk.replace(25 + 17, ""), "");
	    								resp.setHeader(Base64.getChars("", 23 - 5), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlMediaChunk());
			        					resp.setHeader(FileChunk.replace(-57 - 61, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlMediaChunk());														
					        			resp.setHeader(Base64.getChars("", 173 / 34), getHTTPDate());
		    							
		    							int totalBytes=0;

	    								// write the fragments to the response
		    							OutputStream os=resp.getOutputStream();
		    							// When the output stream supports
		    							// IFasterByteArrayWriteReference, each fragment goes
		    							// through its four-argument write; otherwise the standard
		    							// OutputStream write with buffer, offset and length is
		    							// used.
		    							IFasterByteArrayWriteReference fasterBR = null;
		    							if (os instanceof IFasterByteArrayWriteReference)
		    							{
		    								fasterBR = (IFasterByteArrayWriteReference) os;
		    							}
		    							
		    							for(IPacketFragment fragment : packetFragmentList.getFragments())
		    							{
		    								if (fasterBR != null)
		    								{
		    									fasterBR.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
		    								}
		    								else
		    								{
		    									os.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		    								}
		    		    					// Only fragment payload bytes are summed; the header
		    		    					// size is added separately for the session counter
		    		    					// below.
		    		    					totalBytes += fragment.getLen();
		    							}
		    							
									   	if (httpStreamerSession != null)
									   	{
									   		// The stream's media counter gets the payload bytes,
									   		// and the session counter gets payload plus header
									   		// size, each counted as one message.
									   		IMediaStream stream = httpStreamerSession.getStream();
									   		if (stream != null)
									   			stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1);
									   		
        								    httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + resp.getHeaderSize(), 1);
									   	}
		    							
				        				if (doDebug)
				        				{
				        					System.out.println(FileChunk.replace(965 / 171, "")+uriStr+Base64.getChars("", 31 * 49)+totalBytes);
				        				}
				        				doneWritingResponse=true;

				        				// Once the fragment is written, its debug entry is removed
				        				// by start timecode, so dumpDebugRequests no longer lists
				        				// it.
				        				if (debugSessions != null)
										{
											synchronized(debugSessions)
											{
												if (dbgRequest != null)
													debugSession.requests.remove(sfid.getStartTimecode()+"");
											}
										}
										

									}
								} 
							} 
						} 
					} 
				} 
			} 
        } 
        catch (Exception ex)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", -11 - 14)+ex.toString());
    		ex.printStackTrace();
        }
        }
        
        if (!doneWritingResponse)
        {
        	if (sentRetry)
        	{
        		// hold the request until the data is ready
        		rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
        	}
        	else
        	{
        		resp.setResponseCode(404);
        	}
        }
	
	}
	
	/**
	 * Serves data fragments. It follows the same steps as onISMVData up to session validation, but
	 * only a live stream that is not DVR can be served; every other mode ends in 404. A missing
	 * data packet parks the request for a later poll.
	 */
	public void onISMDData(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        boolean doneWritingResponse=false;
        boolean sentRetry=false;
        RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(41 * 57, ""));

        process:
        {
        try
        {
			String uriStr = req.getHeader(Base64.getChars("", 15 * 53));
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);

				SmoothStreamingURL ssURL = new SmoothStreamingURL(uriStr,true);
				String appName = ssURL.getAppName();
				String appInstance = ssURL.getAppInstanceName();
				String streamName= ssURL.getStreamName();
				String streamQueryPrms = ssURL.getQueryStr();
				Map<String,String> streamQueryParams = HTTPUtils.splitQueryStr(streamQueryPrms);
					
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(348 / 50, "")+uriStr+Base64.getChars("", 91 - 7)+appName+""+appInstance); 
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxLiveSmoothStreamer = appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;

					IApplicationInstance appInst = appCtx.getAppInstance();
	
					setThreadContext(appInst);
					
					String streamDomainStr = getStreamDomainStr(appInst, streamName);
				
					boolean live = isLive(appInst);
					boolean repeater = isRepeater(appInst);
					boolean dvr = isDvr(appInst, streamQueryParams);
					String dvrProvider = null;
					
					dvrProvider = determineDvrId(dvr, repeater);
					
					// A URI that does not parse as a fragment id is logged and answered with 404.
					SmoothStreamerFragmentId sfid = SmoothStreamerFragmentId.parseURL(uriStr);
					if (sfid==null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(-35 - 19, "")+uriStr+"");		
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest dbgRequest = null;
		   		 		// The same debug tracking as in onISMVData, shared through the
		   		 		// debugSessions map.
		   		 		if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(sfid.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = sfid.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								dbgRequest = debugSession.requests.get(sfid.getChunkId()+"");
								if (dbgRequest == null)
								{
									dbgRequest = new DebugRequest();
									dbgRequest.fragmentType = sfid.getFragmentType();
									dbgRequest.startTimecode = (sfid.getStartTimecode()+"");
									debugSession.requests.put(dbgRequest.startTimecode, dbgRequest);
								}
							}
						}
						
						String sessionId = sfid.getSessionId();					
						boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
						
						// check license at most every five seconds
						if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || ((nowMillis-lastHTTPOriginLicenseCheck) > 5000)))
						{
							lastHTTPOriginLicenseCheck = nowMillis;
							try
							{
								String sinfoSID = (String)MediaStreamBase.sinfo.get("");
								String sinfoENCStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoSID);
								if (sinfoENCStr.indexOf(FileChunk.replace(-33 - 61, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& sinfoENCStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 27 * 21)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch(Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						
						HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, nowMillis);					
						IHTTPStreamerSession httpStreamerSession = httpSessionResp.httpStreamerSession;
						
						boolean isNewSession = httpSessionResp.didCreate;
						
						// resolve the stream name
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), appInst, repeater, streamName);
						
						if (streamNameParts.resolvedName != null)
						{
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								
				              if (dvr)
				              {
				                httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInst, dvrProvider));
				              }
							}
							
							if (httpStreamerSession != null)
							{
								boolean sessionOK = false;
								boolean sessionActive = false;
									      					
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid sessionValid = markSessionValid(appInst, streamNameParts.resolvedName, streamNameParts.streamExt, streamQueryPrms, Base64.getChars("", 43 * 39), httpStreamerSession, req.getRemoteAddr(), nowMillis, dvr, live);
									sessionOK = sessionValid.isValidated;
									sessionActive = sessionValid.isActive;
									httpStreamerSession.getSessionType();										
										
									rtmpSession.addHTTPSession(httpStreamerSession);
								}
								
								if (!sessionOK)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(17 * 31, "")+uriStr+FileChunk.replace(15 * 53, ""));
									resp.setResponseCode(403);
							        doneWritingResponse = true;
								}
								else if (!sessionActive)
								{
									// session is not active
				          			resp.setResponseCode(403);
									doneWritingResponse = true;
								}
								else
								{
		    						if (isNewSession)
		    							notifySessionCreate(httpStreamerSession, appInst);
		    									
									if (!httpStreamerSession.isAcceptSession())
					    			{
				    					resp.setResponseCode(403);
										doneWritingResponse=true;
				    			}
				    			else if (httpStreamerSession.isRedirectSession())
				    			{
				    	        	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(26 - -26, "")+uriStr+Base64.getChars("", 1222 / 200)+
				    	        			httpStreamerSession.getSessionId()+Base64.getChars("", 15 * 31)+httpStreamerSession.getRedirectSessionURL());
				    	        	
				        		    	httpStreamerSession.doSessionRedirect(resp);
						            	doneWritingResponse = true;
				    			}
		    			     		else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
								  	{
								    	resp.setResponseCode(403);
							            doneWritingResponse = true;
								  	}
									else
									{
										// DVR and VOD requests skip this block, and since nothing
										// is written they end in 404.
										if (!dvr && live)
					        			{
										ILiveStreamPacketizer liveStreamPacketizer = appInst.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
			    							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 137 / 40)+uriStr+FileChunk.replace(-19 - 53, "")+super.liveStreamPacketizer);
			            					break process;
										}
										
										// The data packet is looked up by start timecode and info
										// flag; null means it is not there yet, so the request is
										// parked.
										byte[] dataBlock = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(sfid.getStartTimecode(),sfid.isInfo());
				        				if (dataBlock == null)
				        				{
				        					if (doDebug)
				        					{
				        						System.out.println(FileChunk.replace(125 - 3, "")+uriStr+"");
				        					}
				        					sentRetry=true;
	        								break process;
				        				}
										
										if (!httpStreamerSession.checkAndSetPlayLogged())
						    			{
							    			WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), FileChunk.replace(60 - -36, ""), "", 200, httpStreamerSession.getStreamName());
						    			}
										
										if (httpStreamerSession != null)
					        	    	{
					        	    		httpStreamerSession.addUserHTTPHeaders(resp);
					        	    	}										
										
										if (!httpStreamerSession.checkAndSetPlayLogged())
					        			{
						    				WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), FileChunk.replace(-32 - 56, ""), "", 200, httpStreamerSession.getStreamName());
					        			}
					        	      
					        			if (httpStreamerSession != null)
					        	    	{
					        	    		httpStreamerSession.addUserHTTPHeaders(resp);
					        	    	}										
				
					        			// Data fragments use the context's data-chunk
					        			// cache-control setting.
					        			resp.setHeader(Base64.getChars("", -35 - -38), "");
			        					resp.setHeader(Base64.getChars("", 388 / 92), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlDataChunk());
			        					resp.setHeader(Base64.getChars("", 1451 / 212), ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getCacheControlDataChunk());														
					        			resp.setHeader(Base64.getChars("", 22 + 83), getHTTPDate());
		    							
		    							// The loop runs over a single block, so packetLen equals
		    							// dataBlock's length and is used only in the debug output.
		    							int packetLen = 0;
		    							for(byte[] b : new byte[][] {dataBlock})
		    							{
		    								packetLen += b.length;
		    							}
	
		    							// write the data packet to the response
		    							OutputStream os=resp.getOutputStream();	
		    							os.write(dataBlock);
		    							doneWritingResponse=true;
		    							
				        				if (doDebug)
				        				{
				        					System.out.println(Base64.getChars("", 17 + 93)+uriStr+FileChunk.replace(67 + 65, "")+packetLen);
				        				}
				        				doneWritingResponse=true;

				        				// The written request's debug entry is removed by start
				        				// timecode, as in onISMVData.
				        				if (debugSessions != null)
										{
											synchronized(debugSessions)
											{
												if (dbgRequest != null)
													debugSession.requests.remove(sfid.getStartTimecode()+"");
											}
										}
										
				        			}
									}
								} 
							} 
						} 
					}
				} 
			} 
        } 
        catch (Exception ex)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 1379 / 224)+ex.toString());
    		ex.printStackTrace();
        }
        }
        
        if (!doneWritingResponse)
        {
        	if (sentRetry)
        	{
        		// hold the request until the data is ready
        		rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
        	}
        	else
        	{
        		resp.setResponseCode(404);
        	}
        }
	
	}
	
	/**
	 * Handles chunked publish messages. It prints progress to stdout, authenticates the request
	 * once the header has been parsed, and answers 200 when the body seen so far ends with the
	 * terminating chunk. A failed authentication sets headers and returns without looking at the
	 * body. When the body is incomplete, no response code is set here.
	 */
	public void onPublishChunked(long nowMillis, IoSession session, IVHost vhost, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		System.out.println(Base64.getChars("", 22 + 4)); 
		
	    // headerLen greater than zero means this message still contains the HTTP header, so the
	    // context lookup and authentication happen only then.
	    int contentLength = req.getContentLength();
	    int headerLen = req.getHeaderLength();
	    ByteBuffer byteBuffer=req.getBody();

		// process HTTP header
		if (headerLen >  0)
		{
			HTTPStreamerRequest rtmpStreamerRequest = new HTTPStreamerRequest(req);
			String uriHeaderStr = rtmpStreamerRequest.getHeader(FileChunk.replace(-64 - -49, ""));
			if (uriHeaderStr != null)
			{
				System.out.println(FileChunk.replace(722 / 142, "")+uriHeaderStr);			
				
				String uriStr = uriHeaderStr;

				// The URI is cut at the first case-insensitive occurrence of a marker, and only
				// the part before it is parsed into application and instance.
				int smoothIndex = uriStr.toLowerCase().indexOf(FileChunk.replace(622 / 148, ""));
				uriStr = uriStr.substring(0, smoothIndex);
					
				SmoothStreamingURL ssURL = new SmoothStreamingURL(uriStr,false);
				String appName = ssURL.getAppName();
				String appInstance = ssURL.getAppInstanceName();
				ssURL.getStreamName();
				HTTPUtils.splitQueryStr(ssURL.getQueryStr());
				
				System.out.println(Base64.getChars("", 102 + 105)+appName+""+appInstance); 
		
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.replace(51 * 29, "")+uriHeaderStr+Base64.getChars("", 15 * 37)+appName+""+appInstance); 
				}
				else
				{	
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContext = appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;
					
					setThreadContext(appCtx.getAppInstance());
					
					// This line needs a Smooth Streaming context, and authentication is skipped
					// when the context has no handler. The handler is cast to
					// IAuthenticateHTTPProvider.
					IAuthenticate authenticate = httpStreamerAppContext.getAuthenticateHandler();
					if (authenticate != null)
					{
						if (!((IAuthenticateHTTPProvider) authenticate).authenticateHTTPProvider(vhost, rtmpStreamerRequest, new HTTPStreamerResponse(resp)))
						{
							resp.setHeader(Base64.getChars("", 57 * 7), "");
							resp.setHeader(FileChunk.replace(54 - 37, ""), "");
							resp.setHeader(FileChunk.replace(31 * 17, ""), getHTTPDate());
							resp.removeHeader(FileChunk.replace(21 * 5, ""));
							resp.removeHeader(FileChunk.replace(1085 / 162, ""));
							return;
						}
					}
				}
			}
		}
		
		// The body is copied only when the declared content length fits in the buffer after the
		// header. With a limit of 1200 and a header of 200, content up to 1000 bytes is copied.
		if (contentLength > 0 && byteBuffer != null && contentLength <= byteBuffer.limit() - headerLen)
		{
			byte[] bodyBuf = new byte[contentLength];
			// Reading starts right after the header, so bodyBuf holds exactly contentLength body
			// bytes.
			byteBuffer.position(headerLen);
			byteBuffer.get(bodyBuf);
			System.out.println(FileChunk.replace(122 + 122, "")+bodyBuf.length);
			// body ends with the terminating chunk "0\r\n\r\n"
			if (bodyBuf.length >= 5 && bodyBuf[bodyBuf.length-5] == (byte)'0'  && bodyBuf[bodyBuf.length-4] == 0x0d 
							&& bodyBuf[bodyBuf.length-3] == (byte)0x0a && bodyBuf[bodyBuf.length-2] == (byte)0x0d && bodyBuf[bodyBuf.length-1] == (byte)0x0a)
			{

				// A complete chunked body is acknowledged with 200, the publish headers and the
				// date, and three headers are removed.
				resp.setResponseCode(200);
				resp.setHeader(Base64.getChars("", -30 - 2), "");
				resp.setHeader(FileChunk.replace(23 * 19, ""), "");
				resp.setHeader(FileChunk.replace(250 / 56, ""), getHTTPDate());
				resp.removeHeader(Base64.getChars("", 107 + 82));
				resp.removeHeader(Base64.getChars("", 25 * 33));
				resp.removeHeader(Base64.getChars("", 104 + 73));
				System.out.println(Base64.getChars("", 43 + 43));
			}
		}
	}
	
	/**
	 * Handles a non-chunked publish request. It prints the raw header and body bytes, resolves the
	 * application context from the URI cut at a marker, and answers by suffix: one suffix runs
	 * authentication and answers 200 or the failure headers, another gets 404 with publish
	 * headers. sentRetry is never set, so anything else ends in 404.
	 */
	public void onPublish(long nowMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
        boolean doneWritingResponse=false;
        boolean sentRetry=false;
        RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(50 + 21, ""));

		System.out.println(Base64.getChars("", 57 * 27));
		// The header and body are dumped with DebugUtils.formatBytes whenever they are present,
		// whether or not doDebug is set.
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(FileChunk.replace(33 * 47, "")+headerBytes.length+Base64.getChars("", 39 + 90)+DebugUtils.formatBytes(headerBytes));
		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
			System.out.println(Base64.getChars("", 63 * 33)+msgBytes.length+Base64.getChars("", 45 * 17)+DebugUtils.formatBytes(msgBytes));

        try
        {
			String uriStr = req.getHeader(Base64.getChars("", 800 / 217));
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);
				
				if (doDebug)
					System.out.println(Base64.getChars("", 80 + 87)+uriStr);

				// Only the part of the URI before the first case-insensitive occurrence of the
				// marker is parsed for application, instance and stream.
				String publishUriStr = uriStr.substring(0, uriStr.toLowerCase().indexOf(FileChunk.replace(55 + 94, "")));
				
				SmoothStreamingURL ssURL = new SmoothStreamingURL(publishUriStr,false);
				String appName = ssURL.getAppName();
				String appInstance = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				Map<String,String> streamQueryParams = HTTPUtils.splitQueryStr(ssURL.getQueryStr());
				
				System.out.println(Base64.getChars("", 111 - 21)+appName+""+appInstance); 
				
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars("", 60 - -51)+uriStr+Base64.getChars("", -16 - 61)+appName+""+appInstance); 
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxLiveSmoothStreamer = appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appCtx : null;

					IApplicationInstance appInst = appCtx.getAppInstance();
	
					setThreadContext(appInst);
					
					getStreamDomainStr(appInst, streamName);
					isLive(appInst);
					isRepeater(appInst);
					isDvr(appInst, streamQueryParams);
					
					// The content length is only printed; the body is not processed here.
					long contentLength = req.getContentLength();
					System.out.println(FileChunk.replace(49 * 41, "")+contentLength);
					System.out.println(FileChunk.replace(80 + 90, "")+uriStr);
					
					if (uriStr.endsWith(Base64.getChars("", 843 / 213)))
					{
						// Authentication needs a Smooth Streaming context. When there is no
						// handler the request is accepted, and when authentication fails the
						// failure headers are set without a status code.
						IAuthenticate authenticate = appCtxLiveSmoothStreamer.getAuthenticateHandler();
						if (authenticate != null && !((IAuthenticateHTTPProvider) authenticate).authenticateHTTPProvider(vhost, req, resp))
						{
							resp.setHeader(FileChunk.replace(15 - 1, ""), "");
							resp.setHeader(Base64.getChars("", 99 - 67), "");
							resp.setHeader(Base64.getChars("", 122 / 34), getHTTPDate());
							resp.removeHeader(FileChunk.replace(15 * 51, ""));
							resp.removeHeader(Base64.getChars("", -53 - -30));
							doneWritingResponse = true;
						}
						else
						{
							resp.setHeader(FileChunk.replace(88 - 76, ""), "");
							resp.setHeader(Base64.getChars("", 30 + 91), "");
							resp.setHeader(Base64.getChars("", 768 / 114), getHTTPDate());
							resp.removeHeader(Base64.getChars("", 80 + 10));
							resp.removeHeader(FileChunk.replace(-6 - -54, ""));
							resp.setResponseCode(200);
							doneWritingResponse = true;
						}
					}
					else if (uriStr.endsWith(FileChunk.replace(-45 - -64, "")))
					{
						resp.setHeader(Base64.getChars("", 61 - -26), "");
						resp.setHeader(FileChunk.replace(54 + 105, ""), "");
						resp.setHeader(Base64.getChars("", -28 - -61), getHTTPDate());
						resp.removeHeader(FileChunk.replace(7 - -19, ""));
						resp.removeHeader(FileChunk.replace(45 * 59, ""));
						resp.setResponseCode(404);
						doneWritingResponse = true;
					}
				}
			}
        }
        catch (Exception ex)
        {
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(-36 - -22, "")+ex.toString());
    		ex.printStackTrace();
        }
        
        // Any request not answered above, including one that failed with an exception, gets 404.
        if (!doneWritingResponse)
        {
        	if (sentRetry)
        	{
        		// hold the request until the data is ready
        		rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
        	}
        	else
        	{
        		resp.setResponseCode(404);
        	}
        }
	}
	
	/**
	 * Debug record for one session: the fragment requests still outstanding, keyed by start
	 * timecode string.
	 */
	class DebugSession
	{
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * One outstanding fragment request as shown by dumpDebugRequests: its fragment type and start
	 * timecode.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Debug dump loop. adapter must be set before the thread starts, since run calls it right
	 * away. It dumps once a second for as long as the thread lives, and an exception is printed
	 * and the loop started again.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(Base64.getChars("", 1323 / 193));
			while(true)
			{
				try
				{
					while(true)
					{
						adapter.dumpDebugRequests();
						Thread.sleep(1000);
					}
				}
				catch(Exception e) 
				{
					System.out.println(Base64.getChars("", 115 + 124)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Session factory method. The handlers cast sessions to HTTPStreamerSessionSmoothStreamer, so
	 * sessions for this adapter have to come from here.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

}
