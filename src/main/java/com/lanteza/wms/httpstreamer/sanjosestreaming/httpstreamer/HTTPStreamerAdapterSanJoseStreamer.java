/*
 * Serves one HTTP streaming protocol on top of the RTMP connection layer: service receives every
 * message, and serviceMsg sends it by path suffix to onPlaylist (manifests and bootstrap data),
 * onMediaFile (media fragments) or onCrossdomain (a cached policy file). Playlist and fragment
 * requests resolve the application instance, get or create an HTTP streamer session, authorize it
 * and then read from one of three sources: DVR stores, live packetizers or a file index. When
 * content is not ready yet, the handler stores the raw request as pending on the connection's
 * RtmpSessionInfo. A later type 3 message to service then replays it until requestTimeout expires.
 * Settings such as timeouts, MIME types and query parameter names are read once in init from the
 * adapter properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key passed to WMSLoggerFactory for every log call in this adapter, including the
	 * debug-level check in init.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;
	
	/**
	 * Set once in init from the logger's debug level; it gates the verbose info logs in canHandle,
	 * serviceMsg, onPlaylist, onMediaFile and getChunkFromStore. Changing the logger level later
	 * has no effect on it.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum gap in milliseconds between rereads of the crossdomain file; onCrossdomain serves
	 * its cached text in between.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Longest time in milliseconds that a pending (retried) request may wait, measured in service
	 * from the request's creation time. Example: created at 1000, still not ready on a tick at
	 * 9500, so 8500 > 8000 and service answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service closes a connection whose last request asked
	 * to close on idle and that has nothing queued to write.
	 */
	protected int tcpTimeToLive = 500;	
	/**
	 * Idle time in milliseconds for ordinary connections with nothing queued. It is also how long
	 * a nonzero queued-byte count may stay unchanged before service treats the connection as
	 * stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;	
	
	/**
	 * Default MIME types; init replaces each one with the adapter property of the matching name
	 * when that property is set.
	 */
	protected String playlistMimeType = FileChunk.replace(26 - 48, "");
	protected String videoMimeType = FileChunk.replace(16 + 50, "");
	protected String audioAACMimeType = FileChunk.replace(-48 - 48, "");
	protected String audioMP3MimeType = FileChunk.replace(54 + 113, "");
	protected String keyMimeType = FileChunk.replace(671 / 179, "");
	
	/**
	 * Path of the crossdomain file; it may hold variables that getCrossdomainFile expands once and
	 * writes back into this field.
	 */
	protected String crossdomainPath = FileChunk.replace(219 / 36, "");
	/**
	 * Becomes true after the first expansion of crossdomainPath, so the expanded path is never
	 * expanded a second time.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Request time of the last successful crossdomain read; -1 means it has never been read.
	 * Together with crossdomainStr it forms the cache used by onCrossdomain.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration; init can rename them through adapter properties.
	 */
	protected String playStartQueryParameter = Base64.getChars("", 29 * 39);
	protected String playDurationQueryParameter = Base64.getChars("", 78 + 113);
	
	/**
	 * super.init() runs first so that properties and the base fields exist before they are read
	 * here. The SanJose DVR player adapter is installed here, so the casts of dvrPlayerAdapter to
	 * DvrPlayerAdapterSanJose in onPlaylist and getChunkFromStore depend on init having run. Each
	 * property lookup passes the field's current value as its fallback, so the defaults above
	 * survive when a property is absent.
	 */
	@Override
	public void init()
	{
		super.init();
		
		setSessionProtocol(2);
		
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		crossdomainPath = super.properties.getPropertyStr(Base64.getChars("", 45 + 81), crossdomainPath);
	
		playlistMimeType = getProperties().getPropertyStr(Base64.getChars("", 59 - -20), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.replace(-33 - 21, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.replace(57 * 3, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.getChars("", 686 / 174), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.getChars("", 29 * 59), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.getChars("", 33 + 103), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.getChars("", 208 / 64), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.replace(57 * 19, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 41 * 13), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.replace(59 * 51, ""), playDurationQueryParameter);
		
		// Checked once only, so debugLog stays a cheap boolean test on the request path.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
		
		return;	
	}
	
	/**
	 * Cuts the path at the first marker string, if it appears, before asking the base class. When
	 * the base class rejects the path, this method accepts it anyway if it contains a second
	 * marker string. With debugLog on, the path and the decision are logged.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int f4bPos = path.indexOf("");
		if (f4bPos >= 0)
			path = path.substring(0,f4bPos);

		boolean isCanHandle = super.canHandle(path);
		
		if (!isCanHandle)
			isCanHandle = path.indexOf(FileChunk.replace(24 + 26, "")) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(372 / 99, "") + path + FileChunk.replace(6 - -38, "") + isCanHandle);
		
		return isCanHandle;
	}
	
	/**
	 * reqTime is taken once and used for every timing comparison in this call and in serviceMsg. A
	 * type 3 message is never served itself: it either replays the connection's pending request or
	 * does idle housekeeping. Messages of any other type go straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long reqTime = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// The RtmpSessionInfo attribute is used without a null check, so every connection that
			// reaches this adapter must carry it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(43 * 63, ""));
			
			// The pending request is cleared before it is served again. onPlaylist and onMediaFile
			// set it again when the content is still not ready, so isPendingRequest being true
			// after serviceMsg means this retry also failed.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(reqTime, session, pendingRequest, response);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the pending request's original creation time, not from
					// this retry, so repeated retries cannot extend a request's life past
					// requestTimeout.
					if (reqTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 28 - -5) + requestTimeout);
						
						// Clearing the request again stops any more replays; the 404 then
						// completes the response of the timed-out request.
						rtmpSessionInfo.getAndClearPendingRequest();
						
						response.setResponseCode(404);
					}				
				}
			}
			else
			{
				// With nothing pending, the tick decides whether to close the TCP connection,
				// based on time since the last I/O and on how many bytes are still queued for
				// writing.
				long idleSessionTime = reqTime - session.getLastIoTime();
				long bytesToWriteCurrent = session.getScheduledWriteBytes();
				boolean idleClose = false;
				
				// Nothing is queued. Stall tracking is reset to -1, and the connection is closed
				// once it has been idle past its limit: tcpTimeToLive if the last request asked to
				// close on idle, otherwise tcpKeepAliveTimeout. Example: close-on-idle with 600 ms
				// idle gives 600 >= 500, so it closes.
				if (bytesToWriteCurrent <= 0) 
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
							
					if (rtmpSessionInfo.isCloseOnIdle())
					{					
						// idleClose stays false on this branch, so the HTTP sessions below are
						// still touched even when the connection has just been closed.
						if (idleSessionTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleSessionTime >= tcpKeepAliveTimeout)
					{
						idleClose = true;
						session.close();
					}
				}
				else
				{
					// Bytes are queued, so the check looks for a stalled writer: the same nonzero
					// count seen on an earlier tick and unchanged for more than
					// tcpKeepAliveTimeout. Example: 4096 bytes recorded at t=0 and still 4096 at
					// t=5001 gives a close. A change to 2048 instead records the new count and
					// time and starts the wait again.
					long bytesToWriteLast = rtmpSessionInfo.getLastBytesToWriteBytes();
					long bytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (bytesToWriteLast != -1L && bytesToWriteLast == bytesToWriteCurrent)
					{
						if (reqTime - bytesToWriteTime > tcpKeepAliveTimeout)
						{
							idleClose = true;
							session.close();
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteCurrent);
						rtmpSessionInfo.setLastBytesToWriteTimecode(reqTime);
					}
				}
				
				// Every HTTP session attached to this connection (see addHTTPSession in the
				// handlers) is touched with reqTime while the connection stays open. The cast
				// through raw Set only changes the element type the compiler sees.
				if (!idleClose)
				{				
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(reqTime);
				}
			}
		}
		else
			serviceMsg(reqTime, session, request, response);		
	}
	
	/**
	 * Trims a single trailing character when the path ends with the checked suffix, records the
	 * connection's close-on-idle choice, cuts the path at the same marker canHandle uses and picks
	 * a handler by suffix. The playlist test runs first, so a path matching more than one rule
	 * goes to onPlaylist. A path matching none gets no handler and leaves the response untouched.
	 * Any exception is logged and swallowed here.
	 */
	public void serviceMsg(long reqTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.getChars("", 61 * 11));
			
			String path = request.getPath();
			if (path.endsWith(Base64.getChars("", 3 * 27)))
				path = path.substring(0,path.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 769 / 202) + path);
			
			// The wrappers give the handlers IHTTPRequest/IHTTPResponse views. onPlaylist and
			// onMediaFile later cast req back to HTTPStreamerRequest to get the raw request for a
			// retry, so only these wrappers may be passed to them.
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(response);
			
			IVHost vhost = request.getVHost();

			httpReq.getHeader(Base64.getChars("", 43 * 5));
			
			// closeOnIdle is recomputed on every request, so the most recent request's connection
			// header decides which idle limit service applies. A missing header counts as not
			// closing on idle.
			String connHeader = httpReq.getHeader(Base64.getChars("", 31 * 37));
			boolean closeOnIdle = false;
			if (connHeader != null)
			{
				if (connHeader.equalsIgnoreCase(FileChunk.replace(19 - -27, "")))
					closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int f4bPos = path.indexOf("");
			if (f4bPos >= 0)
				path = path.substring(0,f4bPos);
			
			// The boolean passed as isF4M is true only for the second of the two playlist
			// suffixes; onPlaylist then builds a text manifest instead of binary bootstrap data.
			if (path.endsWith(FileChunk.replace(1265 / 226, "")) || path.endsWith(Base64.getChars("", 69 + 51)))
				onPlaylist(reqTime, session, vhost, httpReq, httpResp, path.endsWith(Base64.getChars("", 347 / 94)));
			else if (path.indexOf(FileChunk.replace(-53 - -32, "")) >= 0)
			{
				onMediaFile(reqTime, session, vhost, httpReq, httpResp);
			}	
			else if (path.endsWith(Base64.getChars("", -20 - 54)))
				onCrossdomain(reqTime, session, vhost, httpReq, httpResp);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 53 - -63) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged, or a fresh HTTPStreamerSessionSanJose, filled from the
	 * request when one is given, that this method does not store anywhere. resolveStreamName
	 * therefore always gets a session to read request details from, even before the real session
	 * exists or when it could not be created.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession,IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = httpStreamerSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}
		
		return phantomSession;
	}
	
	/**
	 * The first call made while vhost is set expands the vhost name and home path keywords into
	 * crossdomainPath and stores the result, so later calls use it as it is. While vhost is null,
	 * the raw path is used and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved)
		{
			if (super.vhost != null)
			{
				Map<String,String> keywords = new HashMap<String,String>();
				keywords.put(FileChunk.replace(-36 - -34, ""), super.vhost.getName());
				keywords.put(FileChunk.replace(39 * 25, ""),super.vhost.getHomePath());
				crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, keywords);
				crossdomainResolved = true;
			}				
		}
		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;		
	}
	
	/**
	 * Serves the crossdomain file from a string cache. The file is reread when nothing is cached
	 * yet or the cache is older than CROSSDOMAIN_READ_FREQUENCY. Example: read at t=10000, so a
	 * request at t=14000 uses the cache and one at t=15001 rereads.
	 */
	public void onCrossdomain(long reqTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			if (crossdomainStr == null || (reqTime - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				
				// lastCrossdomainRead moves only when the file exists, so a missing file is
				// checked again on every request until it appears.
				if (crossdomainFile.exists())
				{
					BufferedReader fin = null;
					try
					{
					    StringBuffer fileDataSb = new StringBuffer();

					    fin =  new BufferedReader(new FileReader(crossdomainFile));
					    
					    String line = null;
					    
					    // Each line is stored with a trailing "\n", so the served text uses "\n"
					    // line endings whatever the file held.
					    while ((line = fin.readLine()) != null)
					      fileDataSb.append(line + "\n");
					    
					    crossdomainStr = fileDataSb.toString();    				
					}
					catch(Exception ex)
					{					
					}
					finally
					{
						if (fin != null)
							try{fin.close();}catch(Exception ignore){}
					}
					
					lastCrossdomainRead = reqTime;
				}
			}
			// A null or empty cached string is treated as no file and answered with 404.
			boolean foundFile = true;
			if (crossdomainStr == null)
				foundFile = false;
			else if (crossdomainStr.length() == 0)
				foundFile = false;
			
			try
			{
				if (foundFile)
				{
					resp.setHeader(Base64.getChars("", 43 * 47), "");
					resp.setHeader(FileChunk.replace(57 + 93, ""), "");
					resp.setHeader(Base64.getChars("", -8 - 57), "");
					// getBytes() uses the platform default charset.
					resp.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch(Exception ioEx)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 313 / 68) + ioEx.toString());
			}		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 21 * 41) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Answers a manifest or bootstrap request. hashCode carries the request time passed from
	 * serviceMsg and is used as such for the licence throttle and for session creation. The
	 * labelled block runs in two phases: first a readiness check per stream mode (DVR, live
	 * repeater, live), which needs no session state, then name resolution, session setup,
	 * authorization and the building of output. Any break playlist goes to the tail, which either
	 * parks the request for a retry or answers 404.
	 */
	public void onPlaylist(final long hashCode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isF4M)
	{
		// foundRequestedContent becomes true once any answer is written, including 403s and
		// redirects, so the tail leaves that response alone. needsRetry marks content that is not
		// ready yet rather than absent.
		boolean foundRequestedContent = false;
		boolean needsRetry = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(48 + 63, ""));

		String sessionId = null;
		
		// Filled by determineDvrStreamVersion during the readiness check and stored in a new
		// session's DvrSessionInfo, so later requests of that session read the same stream
		// versions that were checked here.
		HashMap<String, String> streamVersionMapping = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		
		IDvrMbrPlaylistAlignment dvrMBRPlaylistAlignment = null;
		
		// break playlist from anywhere in the nested branches skips straight to the pending-or-404
		// decision after the catch.
		playlist:
		try
		{
			String fileQueryStr = req.getHeader(FileChunk.replace(57 * 61, ""));
			if (fileQueryStr != null)
			{
				fileQueryStr = HTTPStreamerUtils.urlDecode(fileQueryStr);
				// Same single trailing-character trim that serviceMsg applies to the path.
				if (fileQueryStr.endsWith(Base64.getChars("", 1233 / 227)))
					fileQueryStr = fileQueryStr.substring(0, fileQueryStr.length()-1);
				
				SanJoseStreamingURL urlparse = new SanJoseStreamingURL(fileQueryStr, 1);				
				String appName = urlparse.getAppName();
				String appInstanceName = urlparse.getAppInstanceName();
				String streamFileName = urlparse.getStreamName();
				req.getHeader(FileChunk.replace(-27 - -31, ""));
				
				String queryStr = urlparse.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				// Rebuilt from the parsed parameters; it later gets the session's user query
				// string appended and is substituted into text manifests.
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryParams);
				
				// stream whose ABST is sent, remembered for the session's first-request tracking
				String abstStreamName = null;
				
				// Used only in the warning logged when no application context is found.
				String urlMD5Key = ""+fileQueryStr+FileChunk.replace(849 / 228, "")+appName+""+appInstanceName;
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				// Without an application context neither flag is set, so the tail answers 404.
				if (appContext == null)
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(115 + 30, "")+urlMD5Key+Base64.getChars("", 29 - -55) + appName + ""+appInstanceName);
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Sets the thread context before any other call that uses the application
					// instance.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamFileName);
					
					String bitrate = null;
					
					vhost.getHTTPStreamerContext();
					boolean isLive = isLive(appInstance);
					boolean isRepeat = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryParams);
					
					String dvrId = determineDvrId(isDvr, isRepeat);
					
					// Only bootstrap requests carry a fragment-style URL with a session id and
					// bitrate; for manifest requests sessionId stays null and bitrate stays null.
					if (!isF4M)
					{
						SanJoseFragmentId fragmentUrlParse = SanJoseFragmentId.parseURL(fileQueryStr, false);						
						if (fragmentUrlParse != null)
						{
							sessionId = fragmentUrlParse.getSessionId(); // session id
							// A bitrate of zero or less leaves bitrate null; the index-based
							// branches then pass null to bitrateStrToStreamName.
							if (fragmentUrlParse.getBitrate() > 0)
								bitrate = fragmentUrlParse.getBitrate()+"";
						}
					}

					// The licence check runs only in HTTP origin mode and at most once per 5000 ms
					// across all requests to this adapter, using the shared
					// lastHTTPOriginLicenseCheck. A string derived from MediaStreamBase.sinfo must
					// contain one of two expected forms; if neither matches, or any step throws, a
					// LicensingException is thrown out of the check.
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						if (super.lastHTTPOriginLicenseCheck < 0 || (hashCode - super.lastHTTPOriginLicenseCheck) > 5000)
						{
							super.lastHTTPOriginLicenseCheck = hashCode;
							
							try
							{
		                		String verKey = (String)MediaStreamBase.sinfo.get("");
		                					                		
		                		String verStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), verKey);
		                		
		    		    		if (verStr.indexOf(Base64.getChars("", 60 - -45)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		    		    			if (verStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars("", 102 + 47))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			                    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception ex)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
										
	           		// Returns the session, which may be null, plus didCreate, which later decides
	           		// whether the session's stream name, extension and DVR info get set.
	           		HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, hashCode);
                	
	           		IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
                	boolean isNewSession = sessionResponse.didCreate;
                	
                	// DVR readiness check: makes sure a stream manager, a stream store and a ready
                	// playlist exist for every stream before any session state is touched. Each
                	// failure sets needsRetry, so the client's request waits instead of getting a
                	// 404.
                	if (isDvr)
                	{
                		// A phantom session is used because only the request's details are needed
                		// here; the real session may not exist.
                		HTTPStreamerStreamNameParts dvrStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeat, streamFileName);
                		if (dvrStreamNameParts.resolvedName == null)
                			break playlist;
                		
                		// Content type 2 is handled through a live index that lists several stream
                		// names and their bitrates; any other type is treated as one stream named
                		// by the resolved name.
                		int contentType = appInstance.getMediaReaderContentType(dvrStreamNameParts.streamExt);
						if (contentType == 2)
						{
            				// An existing session caches its index through getIndexLive; without a
            				// session a standalone index is built just for this check.
            				IHTTPStreamerSanJoseIndex indexLive = null;
            				if (httpStreamerSession != null)
            					indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, dvrStreamNameParts.streamExt, dvrStreamNameParts.resolvedName);
            				else
            					indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamFileName, dvrStreamNameParts.streamExt, dvrStreamNameParts.resolvedName);
            				
            				// An index with no bitrates cannot be served, so the break happens
            				// without needsRetry and ends in a 404.
            				if (indexLive == null || indexLive.getBitrates().isEmpty())
            					break playlist;
            				
           					Iterator<String> streamNameIter = indexLive.getStreamNames().iterator();
            				List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
            				while (streamNameIter.hasNext())
            				{
       		   					String streamName = streamNameIter.next();
       		   					
                				// For a repeater, each stream's DVR repeat is started before its
                				// manager is looked up, so the store can begin filling even if
                				// this check fails.
                				if (isRepeat)
                				{
                    				String mediacasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);	
                    				startDvrRepeat(appContext, mediacasterName);
                				}
                				
                				// The final true asks for the manager to be created if missing;
                				// the build phase below passes false and only reads managers that
                				// already exist.
                				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
                				if (streamManager == null)
                				{
                   					needsRetry = true;
                    				continue;
                				}	                    				
                				
                				String streamVersionName = null;
                				// A session that already exists reuses the stream version and
                				// playlist request recorded when it was created, keeping the
                				// client on the same recording.
                				if (!isNewSession)
                				{
                    				DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
                    				if (dvrSessionInfo != null)
                    				{
                    					streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, false);
                    					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                    				}
                				}

                				if (streamVersionName == null)
                					streamVersionName = determineDvrStreamVersion(streamVersionMapping, streamManager, streamName);
                				
                				IDvrStreamStore dvrStore = streamManager.getStreamStore(streamVersionName);
                				
                				// A missing store sets needsRetry but the loop goes on, so every
                				// stream's repeat is started and checked before the single break
                				// below.
                				if (dvrStore == null)
                				{
                         			needsRetry = true;
                         			continue;                        				
                				}
                											
                				dvrStores.add(dvrStore);
            				}
            				if (needsRetry)
            					break playlist;
            				
   		   					// A playlist request is built from the query parameters only when the
   		   					// session did not carry one.
   		   					if (dvrPlaylistRequest == null)
   		   						dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParams);
   		   					if (dvrPlaylistRequest == null)
   		   					{
   		   						needsRetry = true;
   		   						break playlist;
   		   					}
   		   					
   							// The alignment lines up the fragments of all bitrate stores; it is
   							// kept in dvrMBRPlaylistAlignment for the bootstrap build and stored
   							// by id in a new session's DvrSessionInfo.
   							if (dvrMBRPlaylistAlignment == null)
           						dvrMBRPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, indexLive.getBitrates(), dvrStores);
   		   					
   		   					if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
   		   					{
   		   						needsRetry = true;
   		   						break playlist;
   		   					}
						}
						else
						{
	                		// Single-stream DVR: the same manager, version, store and readiness
	                		// steps as the loop above, but each failure breaks at once.
	                		if (isRepeat)
	                			startDvrRepeat(appContext, dvrStreamNameParts.repeaterName);
	
    						String streamName = dvrStreamNameParts.resolvedName;

            				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
            				if (streamManager == null)
            				{
            					needsRetry = true;
            					break playlist;
            				}
            				
            				String streamVersionName = null;
            				if (!isNewSession)
            				{
                				DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
                				if (dvrSessionInfo != null)
                				{	                    				
                					streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, false);
                					dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                				}	 
            				}
            				
            				if (streamVersionName == null)
            					streamVersionName = determineDvrStreamVersion(streamVersionMapping, streamManager, streamName);
            				
                			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
                     		if (dvrStreamStore == null)
                     		{
                     			needsRetry = true;
                     			break playlist;
                     		}
                     		
                     		if (dvrPlaylistRequest == null)
	   		   					dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);

   							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
   							{
   								needsRetry = true;
   								break playlist;
   							}
						}
                	}
                	else if (isRepeat && isLive)
                	{
                    	MediaStreamMap streams = appInstance.getStreams();
                    	
                		HTTPStreamerStreamNameParts sessionStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeat, streamFileName);
                		if (sessionStreamNameParts.resolvedName == null)
                			break playlist;
                		
    					int contentType = appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt);
						if (contentType == 2)
						{
    						IHTTPStreamerSanJoseIndex indexLive = null;
    						if (httpStreamerSession != null)
    							indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName);
    						else
    							indexLive = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName);
    						if (indexLive == null)
               					break playlist;
    						
	       					// Like the DVR loop, a missing or unready packetizer only marks
	       					// needsRetry so that every stream's repeat gets started before the
	       					// break.
	       					Iterator<String> streamNameIter = indexLive.getStreamNames().iterator();
	       					while (streamNameIter.hasNext())
	       					{
	       						String streamName = streamNameIter.next();
	       						
                				if (isRepeat)
                    				startLiveStreamRepeat(appContext,MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName));

	       						ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer,false);
	       						if (liveStreamPacketizer == null)
	       						{
	       							needsRetry = true;
	       							continue;
	       						}
	       						
	           					// check if ready
	           					LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
   								if (!liveStreamPacketizerSanjose.isPlaylistReady())
   									needsRetry = true;
	       					}

       						if (needsRetry)
           						break playlist;
						}
						else
						{
							if (isRepeat)
                				startLiveStreamRepeat(appContext,sessionStreamNameParts.repeaterName);
		   					
		   					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sessionStreamNameParts.resolvedName, super.liveStreamPacketizer,false);
		   					if (liveStreamPacketizer == null)
		   					{
		   						needsRetry = true;
		   						break playlist;
		   					}
		   					
		   					LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		   					if (!liveStreamPacketizerSanjose.isPlaylistReady())
   							{
   								needsRetry = true;
   								break playlist;
   							}           								
						}	
                	}
                	else if (isLive)
                	{
                    	MediaStreamMap streams = appInstance.getStreams();
 
                    	HTTPStreamerStreamNameParts sessionStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeat, streamFileName);
                		if (sessionStreamNameParts.resolvedName == null)
                			break playlist;
                		
    					int contentType = appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt);
						if (contentType != 2)
						{
							// Records the stream whose bootstrap will be sent, so its
							// first-request state can be checked and marked later.
							abstStreamName = sessionStreamNameParts.resolvedName;
		   					
		   					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sessionStreamNameParts.resolvedName, super.liveStreamPacketizer,false);
		   					if (liveStreamPacketizer == null)
		   					{
		   						if (isRepeat)
		   							needsRetry = true;
		   						break playlist;
		   					}
		   					
		   					LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		   					if (!liveStreamPacketizerSanjose.isPlaylistReady())
		   					{
		   						needsRetry = true;
		   						break playlist;
		   					}
						}
                	}
                	                	
                	if (debugLog)
                		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 17 * 41) + sessionId);
                	
            		// Resolved again, now with the real session when there is one, because the
            		// session's own details may change the result used from here on.
            		HTTPStreamerStreamNameParts sessionStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeat, streamFileName);
            		if (sessionStreamNameParts.resolvedName != null)
            		{
                		// A resolved stream with no session writes nothing and sets no flag, so
                		// the request ends in 404.
                		if (httpStreamerSession == null)
                			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(122 + 20, "")+fileQueryStr+Base64.getChars("", -45 - 55) + appName + ""+appInstanceName);
                    	else
                    	{
                    		// Only a new session takes the resolved name and extension and, for
                    		// DVR, the versions, playlist request and alignment id gathered in the
                    		// readiness check. Existing sessions keep what they were created with.
                    		if (isNewSession)
                    		{
                    			httpStreamerSession.setStreamExt(sessionStreamNameParts.streamExt);
                    			httpStreamerSession.setStreamName(sessionStreamNameParts.resolvedName);
	                			if (isDvr)
	                			{
	                				String playlistAlignmentId = null;
	                				if (dvrMBRPlaylistAlignment != null)
	                					playlistAlignmentId = dvrMBRPlaylistAlignment.getId();
	                				
	                				httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamVersionMapping, dvrPlaylistRequest, playlistAlignmentId));
	                			}
                    		}
                    		
                    		// The session id is put into queryParams so the getDvrPlaylistRequest
                    		// calls later in this request see it.
                    		queryParams.put(FileChunk.replace(19 * 31, ""), httpStreamerSession.getSessionId());                    		
                    		
                    		// Attaching the session to the connection lets service's idle ticks
                    		// keep touching it.
                    		rtmpSessionInfo.addHTTPSession(httpStreamerSession);

                			// markSessionValid gives two results: isValidated and isActive.
                			// Failing either one answers 403 and marks the request found, so it is
                			// neither retried nor turned into a 404.
                			boolean isAuthorized = false;
                			boolean isAuthorizedValid = false;
                			if (httpStreamerSession != null)
                			{
                				HTTPStreamerSessionValid valid = markSessionValid(appInstance, sessionStreamNameParts.resolvedName, sessionStreamNameParts.streamExt, queryStr, Base64.getChars("", 39 * 51), httpStreamerSession, req.getRemoteAddr(), hashCode, isDvr, isLive);
                				isAuthorizedValid = valid.isValidated;
                				isAuthorized = valid.isActive;
                			}
                    		                			
                			if (!isAuthorizedValid) // validated
                			{
                        		WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(117 - 17, ""));
                        		resp.setResponseCode(403);
                        		foundRequestedContent = true;
                			}
                			else if (!isAuthorized) // active
                			{
                    			resp.setResponseCode(403);
                    			foundRequestedContent = true;
                			}
	               			else
	               			{
	               				// Creation is announced only after authorization passes, so a
	               				// rejected new session is never announced.
	               				if (isNewSession)
	               					notifySessionCreate(httpStreamerSession, appInstance);
	               				
	               				// Order matters: a rejected session gets 403 before a redirect is
	               				// tried, and the stream domain check only gives 403 when domain
	               				// protection is active for the application.
	               				if (!httpStreamerSession.isAcceptSession())
	               				{
	               					resp.setResponseCode(403);
	               					foundRequestedContent = true;
	               				}
	                    		else if (httpStreamerSession.isRedirectSession())
	                    		{
	                        		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 38 + 30) + fileQueryStr + FileChunk.replace(-37 - 58, "") + httpStreamerSession.getSessionId() + FileChunk.replace(123 - 54, "") + httpStreamerSession.getRedirectSessionURL());
	                        		httpStreamerSession.doSessionRedirect(resp);
	                        		foundRequestedContent = true;
	                    		} 
	                    		else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) 
				            	{
	                    			resp.setResponseCode(403);
	                    			foundRequestedContent = true;
				            	}			                    		
    		                	else
    		                	{
									{
										// append the user query string
										String userQueryStr = httpStreamerSession.getUserQueryStr();	
										if (userQueryStr != null)
										{
											// A separator is added only when both the rebuilt
											// query string and the user query string are
											// non-empty.
											if (playlistQueryStr.length() > 0)
												playlistQueryStr += "";
											playlistQueryStr += userQueryStr;
										}
									}
    		                		
    		                		// Play start and duration default to the session's values, or
    		                		// 0 and -1 without a session. The query parameters named in
    		                		// init override them, and a value that doesn't parse is
    		                		// ignored. Example: start=abc keeps the session's start.
    		                		long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
    								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
    								
    		                		String playStartStr = queryParams.get(this.playStartQueryParameter);
    								if (playStartStr != null)
    								{
    									try {playStart = Long.parseLong(playStartStr);}
    									catch(Exception ex){}
    								}
    								String playDurationStr = queryParams.get(this.playDurationQueryParameter);
    								if (playDurationStr != null)
    								{
    									try {playDuration = Long.parseLong(playDurationStr);}
    									catch(Exception ex){}
    								}
    		                		
    	                			// return play list
    								String manifestStr = null;	    		    
    								byte[] bytes = null;
    							
	   		                		// Filled only when the application context has
	   		                		// fragment-request error debugging on; both are then sent as
	   		                		// extra response headers.
	   		                		int ibisversion = -1;
	   		                		long[] chunkRange = null;
	   		                		
    								// DVR build phase. The readiness check above already covered
    								// this request, but the lookups are repeated here without
    								// creating managers, reading versions from the session.
    								if (isDvr)
    								{
    									int contentType = appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt);
    									if (contentType == 2)
    									{
	    									IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName);
	    									if (indexLive == null)
	    										break playlist;
	    									
						                	// Every bitrate's stream name is added to the
						                	// session's domain strings, so fragment requests for
						                	// any of them pass isValidStreamDomainStr. Repeaters
						                	// also lock these streams on the DVR packetizer and
						                	// repeater.
						                	if (httpStreamerSession != null)
							                {
						                		List<String> streamNames = indexLive.getStreamNames();
						                		httpStreamerSession.addStreamDomainStrs(streamNames);
											    if (isRepeat)
											    	httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr()); 														    
							                }
	    										
	    									// The manifest needs stores for all bitrates; any
	    									// missing manager or store withholds it. Repeaters
	    									// retry, while others log a warning and end in 404.
	    									if (isF4M)
		   		                            {
			   		                    		DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
			   		                    		DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
		   	           		   					Iterator<String> streamNameIter = indexLive.getStreamNames().iterator();
		   	                					boolean streamMatched = true;
		   	                					List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		   	                					while (streamNameIter.hasNext())
		   	                					{
		   	           		   						String streamName = streamNameIter.next();					   
		   	                    					
		   	                    					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
		   	                    					if (streamManager == null)
		   	                    					{
		   	                    						streamMatched = false; // set match to false - do NOT send list
		   	                    						if (isRepeat)
		   	                    							needsRetry = true;
		   	                    						else
		   	                    							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-1 - 20, ""),FileChunk.replace(-1 - -39, ""),fileQueryStr, streamName));
		   	                    					}
		   	                    					else
		   	                    					{
		   	                    						String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
		   	                    						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
				   	                         			if (dvrStreamStore == null)
				   	                         			{
			   	                    						streamMatched = false; // set match to false - do NOT send list
			   	                    						if (isRepeat)
			   	                    							needsRetry = true;
			   	                    						else
			   	                    							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 35 * 11),FileChunk.replace(867 / 127, ""), fileQueryStr, streamVersionName));
				   	                         			}
				   	                         			else
				   	                         				dvrStores.add(dvrStreamStore);
		   	                    					}					   	                    						
		   	                					}
		   	                					if (!streamMatched)
		   		   									break playlist;
				   		                            		
		   	                					// Uses the playlist request stored in the session,
		   	                					// and builds one from the query parameters only if
		   	                					// none was stored.
		   	                					if (playlistRequest == null)
		   	                						playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryParams);
		   	                					if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
		   	                    				{
		   	           		   						streamMatched = false; // set match to false - do NOT send list
		   	           		   						needsRetry = true;
		   	                				   	}					   	                						
		   	                					if (!streamMatched)
		   		   									break playlist;
		   	                						
	   		                            		// The manifest covers every bitrate and uses the
	   		                            		// alignment so that fragment numbers match across
	   		                            		// the bitrate stores.
	   		                            		manifestStr  = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, fileQueryStr, appInstance, dvrSessionInfo, sessionStreamNameParts.resolvedName, indexLive, playlistRequest, dvrMBRPlaylistAlignment);
		   		                            	if (manifestStr  == null)
		   		                            	{
		   		                    				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", -14 - 30)+fileQueryStr+FileChunk.replace(64 - 37, "")+sessionStreamNameParts.resolvedName);
		   		                    				break playlist;
		   		                            	}
		   		                        	}
		   		                        	else
		   		                        	{
    		                        		    // A bootstrap request covers one bitrate: its stream
    		                        		    // is found through the index. If no stream matches,
    		                        		    // bytes stays null and the tail answers 404, or
    		                        		    // retries for a repeater.
    		                        		    String streamName = indexLive.bitrateStrToStreamName(bitrate);
			                        	    	if (streamName != null)
			                        	    	{
			                        	    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
			                        	    		if (streamManager == null)
			                        	    		{
			                        	    			if (isRepeat)
			                        	    			{
			                        	    				needsRetry = true;
			                        	    				break playlist;
			                        	    			}
			                        	    			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-66 - 3, ""),FileChunk.replace(63 * 13, ""),fileQueryStr, streamName));
			                        	    			break playlist;
			                        	    		}
			                        	    		
							                    	String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
			                        	    		IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
			                        	    		if (dvrStreamStore == null)
			                        	    		{
					                        	    	if (isRepeat)
					                        	    	{
					                        	    		needsRetry = true;
					                        	    		break playlist;
					                        	    	}
					                        	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 1210 / 204),FileChunk.replace(652 / 113, ""), fileQueryStr, streamVersionName));
					                        	    	break playlist;
			                        	    		}
			                        	    		
			                        	    		// Built from the playlist request and alignment
			                        	    		// gathered in the readiness check, so the fragment
			                        	    		// indexes match those getChunkFromStore resolves.
			                        	    		bytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStreamStore, dvrPlaylistRequest, dvrMBRPlaylistAlignment);
			                        	    	}
		   		                        	}
    									}
    									else
    									{
    										// Single-stream DVR: reuses the session's stream
    										// version and retries while the playlist is not ready,
    										// then builds either an F4M manifest or a bootstrap
    										// from the same store.
    										String streamName = sessionStreamNameParts.resolvedName;
    										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
    										if (streamManager == null)
    										{
    											if (isRepeat)
    											{
    												needsRetry = true;
    												break playlist;
    											}
    											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(109 - 75, ""),FileChunk.replace(91 + 36, ""), fileQueryStr, streamName));
    											break playlist;
    										}
    										
    										String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
    										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
    										if (dvrStreamStore == null)
    										{
    											if (isRepeat)
    											{
    												needsRetry = true;
    												break playlist;
    											}
    											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 57 * 27),Base64.getChars("", 782 / 204), fileQueryStr, streamVersionName));
    											break playlist;
    										}
    										
    										if (dvrPlaylistRequest == null)
    											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryParams);
    										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
    										{
    											needsRetry = true;
    											break playlist;
    										}
    										
    										if (isF4M)
    										{
    											manifestStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, dvrPlaylistRequest);
    											if (manifestStr == null)
    											{
    												WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(7 * 51, "")+fileQueryStr+Base64.getChars("", 83 + 126)+streamVersionName);
    												break playlist;
    											}
    										}
    										else
    										{
    											bytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, dvrPlaylistRequest);
    											if (bytes == null)
    											{
    												WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 53 * 57)+fileQueryStr+Base64.getChars("", 37 * 15)+streamVersionName);
    												break playlist;
    											}
    										}
    									}
    								}
	    							else if (isLive)
	    							{
    				                   	MediaStreamMap streams = appInstance.getStreams();
    				                   	
    									int contentType = appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt);
    									if (contentType == 2)
    									{
		    								IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName);
		    								if (indexLive == null)
		    									break playlist;
		    								
	   		                                if (httpStreamerSession != null)
	   		                                {
	   		                                	List<String> streamNames = indexLive.getStreamNames();
	   		                                	httpStreamerSession.addStreamDomainStrs(streamNames);			   		                                		
	   		                              		if (isRepeat)
	   		                              			httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr()); 			   		                              		    
	   		                                }
	   		                                	
                                			if (isF4M)
                                			{
		   		                                // Gathers a ready packetizer for every bitrate. A
		   		                                // failure marks the whole manifest as not to be
		   		                                // sent, but the loop continues so every stream is
		   		                                // checked and logged.
		   		                                Map<String, LiveStreamPacketizerSanJose> playlistStreams = new HashMap<String, LiveStreamPacketizerSanJose>();
		   		                                List<String> streamNameList = new ArrayList<String>();
		   		                                	
		   		                                // get packetizers
		   		                                Iterator<String> streamNameIter = indexLive.getStreamNames().iterator();
		   		                                boolean streamMatched = true;
		   		                                while (streamNameIter.hasNext())
		   		                                {
		   		                                	String streamName = streamNameIter.next();

		   		                                	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer,false);
					   		                        if (liveStreamPacketizer == null)
					       			   		    	{
					       		    					streamMatched = false; // set match to false - do NOT send playlist
					       		    					if (isRepeat)
					       		    						needsRetry = true;
					       		    					else
					       		    						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(7 + 81, "") + fileQueryStr + Base64.getChars("", -51 - -10) + sessionStreamNameParts.resolvedName);
					       		    					continue;
					       			   		    	}
					       			   		    		
					       			   		    	LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					       			   		    			
					       			   		    	if (!liveStreamPacketizerSanjose.isPlaylistReady())
					       		    				{
				       		    						streamMatched = false; // set match to false - do NOT send playlist
				       		    						needsRetry = true;
					       			   		    		continue;
					       			   		    	}
					       			   		    			
					       			   		    	playlistStreams.put(streamName, liveStreamPacketizerSanjose);
					       			   		    	streamNameList.add(streamName);
                       							}
		   		                        			
                                	    		if (!streamMatched)
                                	    			break playlist;
                                	    	
                                	    		// The multi-bitrate manifest is built from the ready
                                	    		// packetizers, in the order of the index's stream
                                	    		// names.
                                	    		manifestStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(sessionStreamNameParts.resolvedName, indexLive, streamNameList, playlistStreams);
                                			}
                                			else
                                			{
	   		                            		String streamName = indexLive.bitrateStrToStreamName(bitrate);
		   		                        	    if (streamName != null)
		   		                        	    {
		   		                        	    	// First-request tracking is kept per bitrate stream,
		   		                        	    	// so switching bitrate starts with that stream's
		   		                        	    	// start data.
		   		                        	    	abstStreamName = streamName;
		   		                             	    ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer,false);
                                                if (liveStreamPacketizer == null)
	           		    						{
	           		    							if (isRepeat)
	           		    							{
	           		    								needsRetry = true;
	           		    								break playlist;
	           		    							}
	           		    							WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 106 + 14) + fileQueryStr + FileChunk.replace(7 * 33, "") + sessionStreamNameParts.resolvedName);
	           		    							break playlist;
	           		    						}
                                        	    
                                                LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                
           	                                    // The first bootstrap sent for a stream in this
           	                                    // session is the start data, and later ones are the
           	                                    // full data. Reading under the packetizer's lock
           	                                    // keeps the chunk list from changing during the
           	                                    // read; the debug range and version are taken under
           	                                    // the same lock so they match the bytes.
           	                                    Object chunkListLock = liveStreamPacketizerSanjose.getLock();
           	                                    boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
           	                                        
	           		                       		synchronized(chunkListLock)
		           		                        {
	           		                       			bytes = isFirstRequest ? liveStreamPacketizerSanjose.getABSTStartData() : liveStreamPacketizerSanjose.getABSTFullData();
	           		                       			if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
			   		                                {
	           		                       				chunkRange = liveStreamPacketizerSanjose.getChunkRange();
	           		                       			 	ibisversion = liveStreamPacketizerSanjose.getABSTBoostrapVersion();
			   		                                }	           		                       				
		           		                        }
		   		                        	    }
                                			}
    									}
    									else
    									{
    										// Single live stream: needs a ready packetizer, then
    										// sends its playlist text for manifests or start/full
    										// bootstrap data under its lock, as above.
    										abstStreamName = sessionStreamNameParts.resolvedName;
    										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(sessionStreamNameParts.resolvedName, super.liveStreamPacketizer,false);
    										if (liveStreamPacketizer == null)
    										{
    											if (isRepeat)
    											{
    												needsRetry = true;
    												break playlist;
    											}
    											WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(6 + 51, "") + fileQueryStr + Base64.getChars("", 36 - 6) + sessionStreamNameParts.resolvedName);
    											break playlist;
    										}
    										
    										LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
    										if (!liveStreamPacketizerSanjose.isPlaylistReady())
    										{
    											needsRetry = true;
    											break playlist;
    										}
    										
    										if (isF4M)
    											manifestStr = liveStreamPacketizerSanjose.getPlaylistStr();
    										else
    										{
    											Object chunkListLock = liveStreamPacketizerSanjose.getLock();
    											boolean isFirstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
    											synchronized(chunkListLock)
    											{
    												bytes = isFirstRequest ? liveStreamPacketizerSanjose.getABSTStartData() : liveStreamPacketizerSanjose.getABSTFullData();
    												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
    												{
    													chunkRange = liveStreamPacketizerSanjose.getChunkRange();
    													ibisversion = liveStreamPacketizerSanjose.getABSTBoostrapVersion();
    												}
    											}
    										}
    									}
	    							}
	    							else
	    							{
	    								// Neither DVR nor live: reads from a file index limited by
	    								// playStart and playDuration. A manifest takes the index's
	    								// playlist text, and a bootstrap takes the data for the
	    								// requested bitrate.
	    								IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName, playStart, playDuration);
	    								if (index == null)
	    									break playlist;
	    								
	    								if (isF4M)
	    									manifestStr = index.getPlaylistStr();
	    								else
	    									bytes = index.getABSTData(bitrate);
	    							}
                        			
		                    		// Fills placeholders in text manifests: a query-string tag, a
		                    		// Base64 form of the query string made with encodeBytes option
		                    		// 8 and two character replacements, and the session id. In
		                    		// HTTP origin mode the session id placeholder is removed
		                    		// instead of filled.
		                    		if (manifestStr != null)
		                    		{
		                    			String tagQueryStr = playlistQueryStr.replace("", Base64.getChars("", 25 - 62));

					               		String answerStr = manifestStr.replace(FileChunk.replace(13 + 114, ""), tagQueryStr.length() > 0 ? "" + tagQueryStr : "");
			                		                	
										if (playlistQueryStr.length() > 0)
										{
											String encodedQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(FileChunk.replace(123 + 31, "")), 8).replace("", "").replace("", "");
			                				answerStr = answerStr.replace(Base64.getChars("", 38 + 4), Base64.getChars("", 208 / 61)+encodedQueryStr);
			                			}
			                			else
			                				answerStr = answerStr.replace(FileChunk.replace(66 + 12, ""), "");
			                			
					               		if (isHTTPOriginOn)
					               			answerStr = answerStr.replace(Base64.getChars("", -27 - -6), "");
					               		else
					               			answerStr = answerStr.replace(FileChunk.replace(-65 - 34, ""), httpStreamerSession.getSessionId());                	
						
										manifestStr = answerStr;
		                    		}
    	                					                    
		                    		// The MIME type depends only on whether a text manifest was
		                    		// produced; a binary bootstrap gets the other type.
		                    		String mimeType = null;
		                    		if (manifestStr != null)
		                    		{
		                    			bytes = manifestStr.getBytes();
		                    			mimeType = FileChunk.replace(358 / 81, "");
		                    		}
		                    		else
		                    			mimeType = Base64.getChars("", 108 + 60);
        					
		                    		// With no output, a repeater request is parked for retry; any
		                    		// other ends in 404 at the tail.
		                    		if (bytes == null)
		                    		{
		                    			if (isRepeat)
		                    				needsRetry = true;
		                    		}
		                    		else
		                    		{
			                    		if (debugLog)
			                    			WMSLoggerFactory.getLogger(logClass).info(mimeType + FileChunk.replace(112 + 84, "") + DebugUtils.formatBytes(bytes, 0, 32));
			                    		
			                    		// The session's user headers are added first, so the
			                    		// content type, cache control and date set below take
			                    		// their place if any names repeat.
			                    		if (httpStreamerSession != null)
			                    			httpStreamerSession.addUserHTTPHeaders(resp);
			                    		
			                    		resp.setHeader(Base64.getChars("", 1160 / 189), mimeType);
			                    		resp.setHeader(FileChunk.replace(25 * 23, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
			                    		resp.setHeader(FileChunk.replace(47 * 31, ""), getHTTPDate());
			                    		
			                    		// Debug headers go out only when the debug branch filled
			                    		// them; ibisversion stays -1 and chunkRange stays null
			                    		// otherwise.
			                    		if (ibisversion >= 0)
			                    			resp.setHeader(Base64.getChars("", 110 / 36), ibisversion+"");
			                    		
			                    		if (chunkRange != null)
			                    			resp.setHeader(FileChunk.replace(-33 - 38, ""), chunkRange[0]+""+chunkRange[1]);
			                    		
			                    		resp.getOutputStream().write(bytes);
		                    			
			                    		foundRequestedContent = true;
			                    		
			                    		// Marks the bootstrap as sent only after it has been
			                    		// written, so a failed write still leaves the next request
			                    		// getting the start data.
			                    		if (!isF4M && abstStreamName != null)
			                    			((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
			                    		
			    						// Counts the payload plus the response header size as one
			    						// outgoing message on the session's I/O counter.
			    						if (bytes != null)
			    				            if (httpStreamerSession != null)
			    								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + resp.getHeaderSize(), 1);
		                    		}
                        		}
                            }
                    	}
                	}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 55 * 17)+ex.toString());
			ex.printStackTrace();
		}
		
  		// No answer was written: a request marked for retry is stored as the connection's pending
  		// request, to be replayed by service on a later type 3 message until requestTimeout;
  		// anything else gets 404.
  		if (!foundRequestedContent)
  		{
  			if (needsRetry)
  				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
  			else
  				resp.setResponseCode(404);
  		}
		return;
	}
	
	/**
	 * Answers a media fragment request. It resolves the application, session and stream like
	 * onPlaylist, but has no readiness check, and DVR mode comes from the URL itself through
	 * isDvrUrl. The fragment is read from a DVR store, a file index or a live packetizer, chosen
	 * by the session type, and is written block by block. The labelled block and the tail keep the
	 * same found, retry or 404 contract as onPlaylist.
	 */
	public void onMediaFile(long hashCode, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean foundRequestedContent = false;
		boolean needsRetry = false;
		
		IDvrMbrPlaylistAlignment dvrMBRPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(45 * 55, ""));

		HashMap<String, String> streamVersionMapping = new HashMap<String, String>();

		// Total of the block lengths written, used for the stream's and the session's
		// outgoing-message counters.
		int bytesLogged = 0;
		
		mediaFile:
		try
		{
			String fileQueryStr = req.getHeader(FileChunk.replace(-48 - -16, ""));
			if (fileQueryStr != null)
			{
				fileQueryStr = HTTPStreamerUtils.urlDecode(fileQueryStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", -60 - 61) + fileQueryStr);
	
				// Parsed with mode 2, where onPlaylist uses 1, for the fragment URL.
				SanJoseStreamingURL urlparse = new SanJoseStreamingURL(fileQueryStr, 2);				
				String appName = urlparse.getAppName();
				String appInstanceName = urlparse.getAppInstanceName();
				String streamFileName = urlparse.getStreamName();
				String queryStr = urlparse.getQueryStr();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(-56 - -14, "")+fileQueryStr+Base64.getChars("", -24 - -17) + appName + ""+appInstanceName);
					break mediaFile;
				}
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamFileName);
				
				boolean isLive = isLive(appInstance);
				boolean isRepeat = isRepeater(appInstance);				
				boolean isDvr = isDvrUrl(fileQueryStr);
				String dvrId = determineDvrId(isDvr, isRepeat);
				
				SanJoseFragmentId fragmentUrlParse = SanJoseFragmentId.parseURL(fileQueryStr,true);
				
				// Unlike onPlaylist, the fragment URL always supplies the session id here; the
				// parsed result is used without a null check.
				String sessionId = fragmentUrlParse.getSessionId(); // raw session id
				String bitrate = "";
				if (fragmentUrlParse.getBitrate() > 0)
					bitrate = fragmentUrlParse.getBitrate()+"";
				
				// append fragment query str to normal query
				String fileQueryStrEx = fragmentUrlParse.getQueryStr();
				if (fileQueryStrEx.length() > 0)
				{
					if (queryStr.length() > 0)
						queryStr += "";

					queryStr += fileQueryStrEx;
				}
				
				boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
				if (isHTTPOriginOn)
				{
					if (super.lastHTTPOriginLicenseCheck < 0 || (hashCode - super.lastHTTPOriginLicenseCheck) > 5000)
					{
						super.lastHTTPOriginLicenseCheck = hashCode;
						
						try
						{
	                		String verKey = (String)MediaStreamBase.sinfo.get("");
	                					                		
	                		String verStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), verKey);
	                		
	    		    		if (verStr.indexOf(Base64.getChars("", 960 / 200)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	    		    			if (verStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.getChars("", 848 / 171))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		                    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception ex)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				
              	HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, hashCode);
           		IHTTPStreamerSession httpStreamerSession = sessionResponse.httpStreamerSession;
           		boolean isNewSession = sessionResponse.didCreate;
           		
           		HTTPStreamerStreamNameParts sessionStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeat, streamFileName);
            	if (sessionStreamNameParts.resolvedName != null)
            	{
	           		if (isNewSession)
	           		{
	           			httpStreamerSession.setStreamExt(sessionStreamNameParts.streamExt);
	           			httpStreamerSession.setStreamName(sessionStreamNameParts.resolvedName);
	           			// A new DVR session here starts with only the application instance and DVR
	           			// id; stream versions and the alignment id are filled in lazily as
	           			// fragments arrive.
	           			if (isDvr)
	           				httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
	           		}

           			boolean isAuthorized = false;
					boolean isAuthorizedValid = false;
	            	int sessionType = 0;
           			// The session type is read only when a session exists; a stored value of 0 is
           			// later replaced by determineSessionType from the live and DVR flags.
           			if (httpStreamerSession != null)
           			{
           				HTTPStreamerSessionValid valid = markSessionValid(appInstance, sessionStreamNameParts.resolvedName, sessionStreamNameParts.streamExt, queryStr, FileChunk.replace(84 - 28, ""), httpStreamerSession, req.getRemoteAddr(), hashCode, isDvr, isLive);
           				isAuthorizedValid = valid.isValidated;
           				isAuthorized = valid.isActive;
           				sessionType = httpStreamerSession.getSessionType(); 
           				
           				// Attaching the session to the connection lets service's idle ticks keep
           				// touching it.
           				rtmpSessionInfo.addHTTPSession(httpStreamerSession);
           			}

					// Same two-stage authorization as onPlaylist: not validated or not active
					// answers 403 and marks the request found.
					if (!isAuthorizedValid) // validated
            		{
                		WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 67 + 21));
                		resp.setResponseCode(403);
                		foundRequestedContent = true;
           			}
					else if (!isAuthorized) // active
					{
                    	resp.setResponseCode(403);
                    	foundRequestedContent = true;
					}
                 	else
                 	{
	           			if (isNewSession)
	           				notifySessionCreate(httpStreamerSession, appInstance);
	                		
	            		// With domain protection active, a stream domain the session has not
	            		// recorded answers 403, before the accept and redirect checks.
	            		if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) 
	            		{
	            			resp.setResponseCode(403);
	            			foundRequestedContent = true;
	            		}
						else if (isAuthorized)
						{
               				if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
               				{
	               				resp.setResponseCode(403);
	               				foundRequestedContent = true;
               				}
               				else if (httpStreamerSession.isRedirectSession())
                			{
                        		WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(33 * 15, "") + fileQueryStr + FileChunk.replace(93 + 19, "") + httpStreamerSession.getSessionId() + FileChunk.replace(37 * 5, "") + httpStreamerSession.getRedirectSessionURL());
                        		httpStreamerSession.doSessionRedirect(resp);
                        		foundRequestedContent = true;
                			}
                			else
                			{
				               	long playStart = fragmentUrlParse.getPlayStart();
								long playDuration = fragmentUrlParse.getPlayDuration();
								
								int fileNameStart = fileQueryStr.lastIndexOf("");
								if (fileNameStart >= 0)
								{
			    					String fragmentFilename = fileQueryStr.substring(fileNameStart+1);
			    					int paramOffset = fragmentFilename.indexOf("");
			    					if (paramOffset >= 0)
			    						fragmentFilename = fragmentFilename.substring(0, paramOffset);
			    					
			    					// Type 3 takes the DVR store path and type 2 the file index
			    					// path; any other value takes the live packetizer path.
			    					if (sessionType == 0)
			    						sessionType = determineSessionType(isLive, isDvr);
			    					
									LiveStreamPacketizerSanJoseChunk writeChunk = null;
									long[] chunkRange = null;
			    					
			    					// DVR fragment: for index content the alignment id is found or
			    					// set once per session and the aligner fetched by that id. If
			    					// none is registered under it, a new aligner is built from the
			    					// bitrates and stores, and its id replaces the stored one, so
			    					// later fragments reuse the same aligner.
			    					if (sessionType == 3)
			    					{
			                    		DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		                    			
		                    			String streamName = "";
			                    		if (appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt) == 2)
		                    			{       			 
											IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName);
				    						if (indexLive == null)
			     								break mediaFile;
				    						
			   	    						if (dvrSessionInfo != null)
			   	    						{
					    						String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
					    						DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
					    						if (alignmentManager != null)
					    						{
					    							if (playlistAlignmentId == null)
					    							{
					    								playlistAlignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, indexLive.getStreamNames()));
					    								dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
					    							}
					    							
					    							// get an playlist aligner if available
					    							dvrMBRPlaylistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
					    							if (dvrMBRPlaylistAlignment == null)
					    							{
					    								// build a playlist aligner
					    								List dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, indexLive.getStreamNames());								    	
					    								dvrMBRPlaylistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(appContext, indexLive.getBitrates(), dvrStores);
					    								if (dvrMBRPlaylistAlignment != null)
					    									dvrSessionInfo.setPlaylistAlignmentId(dvrMBRPlaylistAlignment.getId());
					    							}
					    						}
			   	    						}					    							
			   	    						
	                    					// The fragment's bitrate picks one stream of the
	                    					// index; if none matches, streamName is null, no chunk
	                    					// is read and the miss is logged before the 404.
	                    					streamName = indexLive.bitrateStrToStreamName(bitrate);
		                    			}
			                    		else
			                    			streamName = sessionStreamNameParts.resolvedName;
		                    			
			                    		if (streamName != null)
		                    			{
	                    					// Here the manager is created if missing, since a
	                    					// fragment may come before any playlist request on
	                    					// this connection.
	                    					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
			                    			if (streamManager == null)
			                    			{
					                    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 59 - 32),FileChunk.replace(-3 - -56, ""),fileQueryStr, streamName));
					                    		break mediaFile;
			                    			}
			                    			
			                    			String streamVersionName = null;
			                    			
		                    				// The first fragment for a stream picks its version
		                    				// and records it in the session; later fragments reuse
		                    				// the recorded version, so all fragments of a session
		                    				// come from the same recording.
		                    				if (dvrSessionInfo.getStreamVersionName(streamName, false) == null)
		                    				{
		                    					streamVersionName = determineDvrStreamVersion(streamVersionMapping, streamManager, streamName);
		                    					dvrSessionInfo.putStreamVersionMapping(streamName, streamVersionName);				                    					
		                    				} 
		                    				else
		                    					streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, false);
		                    				
		                    				IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersionName);
			                    			if (dvrStreamStore == null)
			                    			{
			    								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(41 * 21, ""),Base64.getChars("", 10 - 22), fileQueryStr, streamVersionName));
			    								break mediaFile;   
			                    			}
			                    			
			                    			// The store is indexed one lower than the fragment id
			                    			// in the URL: fragment 5 reads store index 4. The live
			                    			// path below passes the fragment id unchanged.
			                    			writeChunk = getChunkFromStore(appContext, dvrStreamStore, fragmentUrlParse.getFragmentId()-1L, dvrMBRPlaylistAlignment);
		                    			}
			                    		
			                    		if (writeChunk == null)
			                    			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(293 / 49, ""),Base64.getChars("", 471 / 92), Long.valueOf(fragmentUrlParse.getFragmentId()-1L), fileQueryStr, streamName));
			                    	}
	                    			else if (sessionType == 2) 
									{
	        							// File-index fragments are read by bitrate and fragment id
	        							// from the session's index, limited by the play start and
	        							// duration carried in the fragment URL; each served chunk
	        							// is logged on the session.
	        							IHTTPStreamerSanJoseIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName, playStart, playDuration);										                    	
										if (index == null)
											break mediaFile;
										
										writeChunk = index.getChunk(fragmentUrlParse.getBitrate(), fragmentUrlParse.getFragmentId());
										((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(writeChunk);
									}
									else
									{
					   					MediaStreamMap streams = appInstance.getStreams();
					   					ILiveStreamPacketizer liveStreamPacketizer = null;
				                    	
									 	// Index content maps the bitrate to one stream's
									 	// packetizer; a null stream name leaves the packetizer
									 	// null, so no chunk is read and the request ends in 404.
									 	if (appInstance.getMediaReaderContentType(sessionStreamNameParts.streamExt) == 2)
										{
    		   								String streamName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamFileName, sessionStreamNameParts.streamExt, sessionStreamNameParts.resolvedName).bitrateStrToStreamName(bitrate);
	                            			if (streamName != null)
	                            			{	                            				
	                            				liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, super.liveStreamPacketizer,false);
                                            	if (liveStreamPacketizer == null)
			       								{
    												WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(35 * 55, "")+fileQueryStr+ FileChunk.replace(-17 - 41, "")+sessionStreamNameParts.resolvedName);
    												break mediaFile;
			       								}
	                            			}
	                            		}
	                            		else
	                            		{
	                            			liveStreamPacketizer = streams.getLiveStreamPacketizer(sessionStreamNameParts.resolvedName, super.liveStreamPacketizer,false);
                                        	if (liveStreamPacketizer == null)
		       								{
												WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(11 * 41, "")+fileQueryStr+ FileChunk.replace(56 - 19, "")+sessionStreamNameParts.resolvedName);
												break mediaFile;
		       								}
	                            		}
	                            			
	                            		if (liveStreamPacketizer != null)
				            			{
	                            			LiveStreamPacketizerSanJose liveStreamPacketizerSanjose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
	                            			
		                    				// The chunk range is read only with fragment-request
		                    				// debugging on; it is sent as a header and used in the
		                    				// miss log below.
		                    				if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
			   		                        {
		                    					chunkRange = liveStreamPacketizerSanjose.getChunkRange();
		                    				}		                            			      
			   
				                           	// A packetizer that no longer holds the requested
				                           	// fragment returns null, and the request ends in 404.
				                           	writeChunk = liveStreamPacketizerSanjose.getChunkByIndex(fragmentUrlParse.getFragmentId());
				                        	if (writeChunk != null)
				                        		((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(writeChunk);
				                        	else
				                        	{
				                        		if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
				                        			WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.replace(332 / 50, "")+appInstance.getContextStr()+ ""+streamFileName+Base64.getChars("", 103 - 59)+fragmentUrlParse.getFragmentId()+Base64.getChars("", 49 * 35)+chunkRange[0]+""+chunkRange[1]);
				                        	}
				            			}
									}
		                    		
		                    		if (writeChunk != null)
		                    		{
		                    			// The play entry is logged once per session, on its first
		                    			// served fragment.
		                    			if (!httpStreamerSession.checkAndSetPlayLogged())	                    			
                            				WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), FileChunk.replace(689 / 127, ""), "", 200, httpStreamerSession.getStreamName());
		                    			
		          				        String mimeType = FileChunk.replace(190 / 63, "");
									
                        				if (httpStreamerSession != null)
                        					httpStreamerSession.addUserHTTPHeaders(resp);
                        				
                        				resp.setHeader(Base64.getChars("", 164 / 35), mimeType);
	                        			// Cacheable chunks get one Cache-Control value, while
	                        			// others get the application context's media chunk
	                        			// setting.
	                        			resp.setHeader(FileChunk.replace(88 - 63, ""),writeChunk.isCacheable()?FileChunk.replace(-60 - -9, ""):((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());		    			                		
                        				resp.setHeader(FileChunk.replace(49 + 89, ""), getHTTPDate());
                        				
                        				if (chunkRange != null)
                        				{
                        					resp.setHeader(Base64.getChars("", -15 - 2), chunkRange[0]+""+chunkRange[1]);
                        				}
                        				
                        				OutputStream outStream = resp.getOutputStream();
                        				
                            			IFasterByteArrayWriteReference outStreamRef = null;
                                        // When the output stream supports
                                        // IFasterByteArrayWriteReference, blocks are passed
                                        // through its four-argument write; otherwise they are
                                        // copied with the standard OutputStream write.
                                        if (outStream instanceof IFasterByteArrayWriteReference)
                                        	outStreamRef = ((IFasterByteArrayWriteReference)outStream);
                                        
                        			    List<LiveStreamingSanJoseBlock> blocks = writeChunk.getBlockList();
                        			    for (LiveStreamingSanJoseBlock block : blocks)
                        			    {
                        			    	if (outStreamRef != null)
                        			    		outStreamRef.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
                        			    	else
                        			    		outStream.write(block.getBuffer(), block.getOffset(), block.getLen());
                        			    	bytesLogged += block.getLen();
                        			    }
                        				
	   			                		// bytesLogged counts one message on the stream's media
	   			                		// counter, and the payload plus header size counts one on
	   			                		// the session's counter.
	   			                		if (httpStreamerSession != null)
	   								    {
	   										IMediaStream stream = httpStreamerSession.getStream();
	   										if (stream != null)
	   											stream.getMediaIOPerformance().incrementMessagesOut(bytesLogged, 1);
	   										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesLogged + resp.getHeaderSize(), 1);
	   								    }
	   			                		
	   			                		foundRequestedContent = true;
		                    		}
								}
							}
	                	}
                	}
            	}
            }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(41 + 71, "")+ex.toString());
			ex.printStackTrace();
		}
		
  		// Same tail as onPlaylist: if nothing was written, the request is parked when marked for
  		// retry and answered with 404 otherwise.
  		if (!foundRequestedContent)
  		{
  			if (needsRetry)
  				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
  			else
  				resp.setResponseCode(404);
  		}
		return;
	}
	
	/**
	 * Builds one fragment from a DVR store. An alignment, when given, can redirect the index to
	 * another store and index and add a timestamp delta. The video, audio and data entries and
	 * chunks at the final index are then read and merged by convertDvrChunks. Missing video or
	 * audio is logged, but conversion still gets nulls for the missing parts.
	 */
	private final LiveStreamPacketizerSanJoseChunk getChunkFromStore(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long fragmentId, IDvrMbrPlaylistAlignment dvrMBRPlaylistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 578 / 131),Base64.getChars("", 51 * 41),Long.valueOf(fragmentId)));
		
		IDvrStreamStore actualStore = dvrStreamStore;
		int actualStoreIndex = (int)fragmentId;
		long offsetTimestamp = 0;		
		DvrMbrAlignedEntry dvrMBRAlignedEntry = null;
    		    	
		// Without an alignment, or with no aligned entry for this index, the requested store and
		// index are used as they are and the timestamp offset stays 0.
		if (dvrMBRPlaylistAlignment != null)
		{
			dvrMBRAlignedEntry = dvrMBRPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentId);
			if (dvrMBRAlignedEntry != null)
			{
				actualStore = dvrMBRAlignedEntry.actualStore;
				actualStoreIndex = (int)dvrMBRAlignedEntry.actualStoreIndex;
				// The delta is passed to convertDvrChunks as the timestamp offset for the fragment
				// built from the aligned store.
				offsetTimestamp = dvrMBRAlignedEntry.delta;
			}
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;
		
		// Each track is read only if the store reports having it, using the type codes 9, 8 and 18
		// under hasVideo, hasAudio and hasData.
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
				if (videoEntry == null || videoChunk == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 23 * 23)+actualStoreIndex);
				}
			}
			
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
				if (audioEntry == null || audioChunk == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(59 - -61,"")+actualStoreIndex);
				}
			}
			
			if (actualStore.hasData())
			{
				dataEntry = actualStore.getRecordedEntryByIndex(18, actualStoreIndex);
				dataChunk = actualStore.getDvrChunkByIndex(18, actualStoreIndex);
			}
		}
					
		LiveStreamPacketizerSanJoseChunk writeChunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, actualStoreIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, offsetTimestamp);
		
		return writeChunk;
		
	}
	
	 /**
	  * Takes the text before the last delimiter, splits it by a separator and tests whether the
	  * last segment, in upper case, starts with a fixed prefix, which makes the test
	  * case-insensitive. A URL without the delimiter is never treated as DVR.
	  */
	 private final boolean isDvrUrl(String fileQueryStr)
	 {
		 int qryDelim = fileQueryStr.lastIndexOf("");
		 if (qryDelim >= 0)
		 {
			 String uriStr = fileQueryStr.substring(0, qryDelim);
			 String[] uriParsed = uriStr.split(FileChunk.replace(-11 - -6, ""));
			 if (uriParsed.length >=1)
			 {
				 String resourceName = uriParsed[uriParsed.length-1].toUpperCase();
				 return resourceName.startsWith(FileChunk.replace(37 * 41, ""));
			 }
		 }
			
		 return false;
	 }

	/**
	 * The adapter passes itself as the session factory to getOrCreateSession; the casts to
	 * HTTPStreamerSessionSanJose in onPlaylist and onMediaFile expect sessions of the type this
	 * method returns.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() 
	{
		return new HTTPStreamerSessionSanJose();
	}	
}
