/*
 * Serves HTTP streaming playlists, encryption keys, media chunks and availability probes for live,
 * DVR and file-based sources. Requests arrive as RtmpRequestMessage objects and are wrapped as
 * HTTPStreamerRequest and HTTPStreamerResponse. service handles each message: type 3 messages
 * replay a queued pending request or enforce connection timeouts, and all others go to serviceMsg,
 * which picks a handler from a request header and the path suffix. Each handler parses the request
 * into a RequestInfo, resolves the application context, session and stream name, then breaks out
 * to a shared tail. That tail either stores the request as pending on the connection's
 * RtmpSessionInfo for a later retry or answers 404; pending requests give up with 404 once older
 * than requestTimeout milliseconds.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter that answers playlist, availability, key and chunk requests. It also acts as the
 * IHTTPSessionFactory handed to getOrCreateSession, so sessions it creates are
 * HTTPStreamerSessionCupertino instances, which the casts in the handlers depend on. The
 * configuration fields below hold defaults that init replaces from the adapter properties.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key shared by every log call here, including those made from the inner RequestInfo
	 * class.
	 */
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Per-request scratch state built by each handler. parseRequest fills the URL parts and
	 * application fields; the handler then sets handled or pending to choose how its shared tail
	 * finishes the response.
	 */
	class RequestInfo
	{
		/**
		 * handled is set once a response code or body has been produced; while it stays false the
		 * handler's tail either queues the request (pending) or sets 404.
		 */
		boolean handled = false;
		/**
		 * pending marks a request to be retried later instead of failed, used when a repeater has
		 * not yet produced what the request needs; it only matters while handled is false.
		 */
		boolean pending = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUri = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long bitrate = 0L;
		Map<String, String> queryParams = null;
    	boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;

		/**
		 * Returns true only when a request URI header is present and an application context exists
		 * for its app and instance names; on false the caller goes straight to its 404 or pending
		 * tail. funcName only labels the debug and warning log lines.
		 */
		final boolean parseRequest(IHTTPRequest req, String funcName)
		{
			boolean result = false;
			
			// The URI comes from a request header rather than the message path; a missing header
			// leaves every field null and the method returns false.
			requestUri = req.getHeader(FileChunk.replace(29 - -25, ""));
			if (requestUri != null)
			{
				// find the app and stream name
				requestUri = HTTPStreamerUtils.urlDecode(requestUri);

				if (HTTPStreamerAdapterCupertinoStreamer.this.debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).info(FileChunk.replace(53 - -63, "") + funcName + FileChunk.replace(55 * 61, "") + requestUri);

				// CupertinoStreamingURL splits the decoded URI into app, instance, stream, query
				// string and bitrate; the handlers treat a bitrate above zero as a request for one
				// rendition chosen by bitrate.
				streamingUrl = new CupertinoStreamingURL(requestUri, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();

				// audioOnly is true when the configured audio-only parameter name is present as a
				// key, whatever its value.
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.audioOnlyQueryParameter);
				audioOnly = queryParams.containsKey(HTTPStreamerAdapterCupertinoStreamer.this.audioOnlyQueryParameter);
				
				// get the application
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// The last argument to getHTTPStreamerAppContext is true; a null context is logged
				// with the app and instance names and the method returns false.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							FileChunk.replace(76 + 75, "") + funcName + Base64.getChars("", -16 - 10) + requestUri + FileChunk.replace(1395 / 221, "") + appName + "" + appInstanceName);
				}
				else
				{
					// The playlist base URL prefers the context's configured host domain, then the
					// value of a second request header, each prefixed with the context's protocol;
					// with neither it is empty. For example, protocol P and domain D give P+D even
					// when the header is present.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistBaseUrl = req.getHeader(Base64.getChars("", 1110 / 203));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
					
					// appInstance is set only on success, and every handler calls setThreadContext
					// with it before doing anything else.
					appInstance = appContext.getAppInstance();
					result = true;
				}
			}
			return result;
		}
	}

	/**
	 * Default mime types for playlists, video chunks, AAC and MP3 audio chunks and keys; init
	 * overwrites each from the adapter properties, keeping the default when the property is
	 * absent.
	 */
	protected String playlistMimeType = Base64.getChars("", 49 - 1);
	protected String videoMimeType = FileChunk.replace(57 * 9, "");
	protected String audioAACMimeType = FileChunk.replace(341 / 73, "");
	protected String audioMP3MimeType = FileChunk.replace(112 + 29, "");
    protected String keyMimeType = FileChunk.replace(71 - 32, "");
    
	/**
	 * Query parameter names read from requests: audio-only selection, play start and play
	 * duration. They are also written back into served playlists during placeholder replacement,
	 * so links in those playlists use the same names.
	 */
	protected String audioOnlyQueryParameter = Base64.getChars("", 2 - 10);
	protected String playStartQueryParameter = Base64.getChars("", 563 / 182);
	protected String playDurationQueryParameter = FileChunk.replace(30 + 74, "");

	/**
	 * debugLog is set only when the logger has debug enabled at init time; later log level changes
	 * are not picked up.
	 */
	protected boolean debugLog = false;
	/**
	 * Millisecond limits used by service: requestTimeout bounds how long a pending request keeps
	 * being retried, tcpTimeToLive is the idle limit for close-on-idle connections, and
	 * tcpKeepAliveTimeout is the idle and stalled-write limit for other connections.
	 */
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Chunk duration target in milliseconds. A first property defaults to 10000 and a second
	 * property defaults to the first. With neither set it returns 10000; with only the first set
	 * to 6000 it returns 6000; a second property of 4000 wins over both.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();
		int chunkMS = httpStreamerProperties.getPropertyInt(FileChunk.replace(45 + 121, ""), 10000);
		return httpStreamerProperties.getPropertyInt(FileChunk.replace(17 * 25, ""), chunkMS);
	}

	/**
	 * Runs the base init, creates the DVR player adapter that the DVR playlist, key and chunk
	 * paths call, then reads every configurable field from the adapter properties with the current
	 * values as defaults.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);

		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(Base64.getChars("", 649 / 214), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.getChars("", -32 - 52), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.getChars("", 916 / 177), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.replace(-56 - 1, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.getChars("", 6 + 13), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(FileChunk.replace(-62 - -61, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.replace(57 * 15, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.getChars("", 27 * 25), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 12 - 60), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.replace(39 - -38, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.getChars("", 23 - -33), playDurationQueryParameter);

		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Cuts the URI at the first occurrence of a marker string so the trailing part does not affect
	 * matching, then lets the base class decide; the decision is logged when debugLog is on.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int pos = uri.indexOf("");
		if (pos >= 0)
			uri = uri.substring(0, pos);

		boolean handled = super.canHandle(uri);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.getChars("", 472 / 76) + uri + Base64.getChars("", 700 / 141) + handled);

		return handled;
	}

	/**
	 * Entry point for every message. A type 3 message carries no request of its own: it replays
	 * one queued pending request if there is one, and otherwise enforces connection timeouts. Any
	 * other message goes straight to serviceMsg, with reqTime as the timestamp for the whole
	 * request.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpreq, RtmpResponseMessage rtmpres)
	{
		long reqTime = System.currentTimeMillis();
		
		if (rtmpreq.getType() == 3)
		{
			// The RtmpSessionInfo on the I/O session holds the pending request, the close-on-idle
			// flag, the write-progress markers and the linked HTTP sessions.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(70 - 54, ""));

			boolean closeSession = false;
			// Taking the pending request also clears it; if serviceMsg queues it again, the
			// request is pending once more afterwards and the timeout check below applies.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(reqTime, session, pendingRequest, rtmpres);
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the original message's create time, not from this
					// retry. With requestTimeout 8000, a request created at t=0 and still pending
					// at t=8001 is dropped and answered 404; at t=8000 it stays queued.
					long reqDuration = reqTime - pendingRequest.getCreateTime();
					if (reqDuration > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
								Base64.getChars("", -42 - -47) + requestTimeout);
						// return 404
						sessionInfo.getAndClearPendingRequest();
						rtmpres.setResponseCode(404);
					}
				}
			}
			else
			{
				// check for session not sending data and timeout
				long reqDuration = reqTime - session.getLastIoTime();
				// The number of bytes still queued for writing on the connection decides between
				// the idle check and the stalled-write check.
				long writeBytes = session.getScheduledWriteBytes();
				// Nothing is queued, so the write-progress marker is reset to -1. A connection
				// marked close-on-idle by serviceMsg closes after tcpTimeToLive ms without I/O
				// (500 by default); other connections close after tcpKeepAliveTimeout ms (5000 by
				// default).
				if (writeBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						// time to close the request if idle was reached
						if (reqDuration >= tcpTimeToLive)
							session.close();
					}
					else
					{
						// time to close the request if keep alive was reached
						if (reqDuration >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				else
				{
					// Bytes are queued. The first observation, or any change in the queued count,
					// records the count and the time; only an unchanged count counts as a stall.
					long lastWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastWriteBytes == -1 || lastWriteBytes != writeBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(writeBytes);
						sessionInfo.setLastBytesToWriteTimecode(reqTime);
					}
					else
					{
						// close if the keep alive was reached while trying to write data
						long writeTimeout = reqTime - lastWriteTimecode;
						// An unchanged count for longer than tcpKeepAliveTimeout closes the
						// connection. With 5000, 2000 bytes queued at t=0 and still 2000 at t=5001
						// closes it; at t=5000 it stays open.
						if (writeTimeout > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}

				// update the last session io time for the HTTP sessions associated with this tcp session
				if (!closeSession)
				{
					// Each HTTP session linked to this connection is touched with reqTime, so its
					// activity time follows the open TCP connection between requests.
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession())
						httpSession.touch(reqTime);
				}
			}
		}
		else
			serviceMsg(reqTime, session, rtmpreq, rtmpres);
	}
	
	/**
	 * Wraps the message as an HTTP request and response, records the close-on-idle flag for
	 * service's timeout logic, then dispatches by request kind. Exceptions are logged and printed,
	 * leaving the response as far as the handler got.
	 */
	public void serviceMsg(long reqTime, IoSession session, RtmpRequestMessage rtmpreq, RtmpResponseMessage rtmpres)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 18 - -6));

			String requestPath = rtmpreq.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.replace(49 + 66, "") + requestPath);

			HTTPStreamerRequest httpreq = new HTTPStreamerRequest(rtmpreq);
			HTTPStreamerResponse httpres = new HTTPStreamerResponse(rtmpres);

			IVHost vhost = rtmpreq.getVHost();

			// Despite its name, gzipHeader is only used to detect an availability check. After
			// trimming, a non-empty value whose text after a marker equals a fixed string selects
			// onCheckAvailibility ahead of every path-based route.
			String gzipHeader = httpreq.getHeader(FileChunk.replace(110 - 92, ""));
			// A connHeader equal to a fixed value, ignoring case, sets close-on-idle; any other
			// value, or no header, clears it. The flag is stored on every message, so the latest
			// request on the connection decides.
			String connHeader = httpreq.getHeader(FileChunk.replace(48 + 125, ""));
			boolean closeOnIdle = connHeader != null
					&& connHeader.equalsIgnoreCase(FileChunk.replace(86 - 42, ""));
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean checkAvailability = false;
			if (gzipHeader != null)
			{
				gzipHeader = gzipHeader.trim();
				if (gzipHeader.length() >0)
				{
					int questionPos = gzipHeader.indexOf("");
					if (questionPos >= 0 && gzipHeader.substring(questionPos + 1).equals(FileChunk.replace(-45 - 3, "")))
						checkAvailability = true;
				}
			}
			
			// The path is cut at a marker before suffix matching, so trailing text cannot hide the
			// extension.
			int pos = requestPath.indexOf("");
			if (pos >= 0)
				requestPath = requestPath.substring(0, pos);

			// Availability checks take priority. Otherwise two suffixes select playlists, one
			// selects keys and three select media chunks; a path matching none of them is left
			// unanswered by this method.
			if (checkAvailability)
			{
				onCheckAvailibility(reqTime, session, vhost, httpreq, httpres);
			}
			else if (requestPath.endsWith(FileChunk.replace(43 * 35, ""))
					|| requestPath.endsWith(FileChunk.replace(-44 - 4, "")))
			{
				onPlaylist(reqTime, session, vhost, httpreq, httpres);
			}
			else if (requestPath.endsWith(Base64.getChars("", 7 * 3)))
			{
				onEncKey(reqTime, session, vhost, httpreq, httpres);
			}
			else if (requestPath.endsWith(FileChunk.replace(60 + 114, ""))
					|| requestPath.endsWith(Base64.getChars("", 31 * 21))
					|| requestPath.endsWith(Base64.getChars("", 61 - 32)))
			{
				onMediaFile(reqTime, session, vhost, httpreq, httpres);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 11 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Substitutes value for token. With a non-empty value every occurrence is replaced; for
	 * example content aXbX with token X and value v gives avbv. With an empty value the token is
	 * removed instead, together with fixed text around it matched by up to three patterns.
	 */
	private final String replaceTokens(String content, String token, String value)
	{
		if (value.length() <= 0)
		{
			// Each pass tries one pattern, and the loop stops as soon as the token no longer
			// occurs. The first two patterns wrap the token with text on both sides and the third
			// only precedes it, so a tighter match removed early keeps the later ones from
			// running.
			for (int x = 0; x < 3; x++)
			{
				if (content.indexOf(token) < 0)
					break;
				switch (x)
				{
					case 0:
						if (content.indexOf("" + token + "") >= 0)
							content = content.replace("" + token + "", "");
						break;
					case 1:
						if (content.indexOf("" + token + "") >= 0)
							content = content.replace("" + token + "", "");
						break;
					case 2:
						if (content.indexOf("" + token) >= 0)
							content = content.replace("" + token, "");
						break;
					default:
						break;
				}
			}
		}
		else
			content = content.replace(token, value);
		return content;
	}

	/**
	 * Answers an availability probe with a short body naming the kind of source found.
	 * createPhantomSessionIfNeeded is called with null, so each resolution uses a fresh throwaway
	 * session and no real HTTP session is created or reused. Missing sources give 404, except
	 * repeater streams not available yet, which are queued as pending.
	 */
	public void onCheckAvailibility(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.replace(46 - 49, ""));

		// The labelled try lets any failed check break out to the shared tail below, which chooses
		// between pending and 404.
		handling:
		try
		{
			if (reqInfo.parseRequest(httpreq, FileChunk.replace(41 * 19, "")))
			{
				setThreadContext(reqInfo.appInstance);
				boolean isLive = isLive(reqInfo.appInstance);

				boolean isRepeater = isRepeater(reqInfo.appInstance);

				// DVR mode depends on the application and on the parsed query parameters; the DVR
				// id then depends on the DVR and repeater flags.
				boolean isDVR = this.isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDVR, isRepeater);

				// A null resolvedName means the stream name could not be resolved; nothing is
				// written and the tail answers 404.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(null, httpreq), reqInfo.appInstance, isRepeater, reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					String avail = "";
					// Sources are tried in a fixed order: content whose reader type is 2 first,
					// then DVR, then live, then plain files. Content of type 2 never reaches the
					// DVR or live checks, and its file must exist or the probe ends in 404.
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if (!HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext,
								reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpreq)))
						{
							break handling;
						}
						
						avail = FileChunk.replace(10 - 25, "");
					}
					else if (isDVR)
					{
						// For a repeater the DVR repeat is started before the stream manager
						// lookup, so a later retry of this pending request can find the manager.
						if (isRepeater)
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

						String storeName = streamNameParts.resolvedName;
						// must send false to preserve stats for repeater
						IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance,
								dvrId, storeName, !isRepeater);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(
										String.format(Base64.getChars("", -24 + 67),
												FileChunk.replace(-50 - -31, ""), reqInfo.requestUri, storeName));
							break handling;
						}
						// Each branch assigns its own fixed body string, and only the string of
						// the branch that succeeded is written.
						avail = FileChunk.replace(1283 / 233, "");
					}
					else if (isLive)
					{
						// check if a packetizer has been created yet
						MediaStreamMap mediaStreamMap = reqInfo.appInstance.getStreams();

						// start the live stream repeater
						if (isRepeater)
							startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);

						// A null packetizer for the resolved name means none exists yet: a
						// repeater request waits as pending, any other request is logged and gets
						// 404.
						ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(
								streamNameParts.resolvedName, liveStreamPacketizer, false);
						if (packetizer == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
							}
							else
								WMSLoggerFactory.getLogger(logClass).warn(
										Base64.getChars("", -65 - 59) + reqInfo.requestUri + Base64.getChars("", 35 * 33) + streamNameParts.resolvedName);
							break handling;
						}
						avail = FileChunk.replace(9 * 51, "");
					}
					else
					{
						// check for index (this would occur on vod files)
						if (!HTTPStreamerSessionCupertino.doesFileExist(reqInfo.appContext,
								reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpreq)))
						{
							break handling;
						}
						avail = Base64.getChars("", -17 - -46);
					}

					// On success the response carries the playlist mime type, the context's
					// playlist cache-control value and the current HTTP date; the body is the
					// branch's string in the platform default charset.
					httpres.setHeader(Base64.getChars("", -90 + 123), playlistMimeType);
					httpres.setHeader(FileChunk.replace(719 / 236, ""), reqInfo.appContext.getCacheControlPlaylist());
					httpres.setHeader(FileChunk.replace(65 + 28, ""), getHTTPDate());

					OutputStream out = httpres.getOutputStream();
					out.write(avail.getBytes());

					reqInfo.handled = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(3 * 19, "") + e.toString());
			e.printStackTrace();
		}

		// Shared tail: unless a response was produced, a pending request's underlying message is
		// stored on the connection for service to replay; otherwise 404. The cast holds when the
		// call comes from serviceMsg, which always builds an HTTPStreamerRequest.
		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			else
				httpres.setResponseCode(404);
		}
	}

	/**
	 * Returns session unchanged when one is given. Otherwise it builds a new
	 * HTTPStreamerSessionCupertino and fills it from the request when one is supplied. The new
	 * session is only returned, not registered, so it serves just the stream-name resolution it is
	 * passed to.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomSession = session;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (req != null)
				phantomSession.extractHTTPRequestInfo(req);
		}

		return phantomSession;
	}

	/**
	 * Builds and writes a playlist. After the license, session and validity checks it takes one of
	 * three paths: an index's own playlist when no bitrate is requested, a generated top-level
	 * playlist for URLs that are not chunk lists, or a chunk list from a DVR store, live
	 * packetizer or file index. DVR windows and multi-bitrate alignment are fixed on a session's
	 * first request and reused after that. Missing repeater sources, DVR playlists that are not
	 * ready and empty live playlists queue the request as pending.
	 */
	public void onPlaylist(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 11 * 51));

		handling:
		try
		{
			if (reqInfo.parseRequest(httpreq, FileChunk.replace(7 * 37, "")))
			{
				setThreadContext(reqInfo.appInstance);
				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName); 

				// A session id parsed from the query string lets getOrCreateSession find an
				// existing session. In HTTP origin mode (useAppAlias) the id is also kept out of
				// the generated links below.
				String sessionId = parseSessionId(reqInfo.queryStr);
				boolean useAppAlias = reqInfo.appContext.isHTTPOriginOn();

				// periodically verify the license for HTTP origin mode
				if (useAppAlias && (lastHTTPOriginLicenseCheck < 0 || (reqTime - lastHTTPOriginLicenseCheck) > 5000))
				{
					// Runs at most once per 5000 ms across requests, and on the first request,
					// since the timestamp starts below zero. The shared timestamp is updated
					// before the check, so a failing check is not repeated for the next 5000 ms
					// either. Any exception inside is rethrown as LicensingException, which ends
					// handling of this request.
					lastHTTPOriginLicenseCheck = reqTime;
					try
					{
						String serverInfoStr = (String) MediaStreamBase.sinfo.get("");
						String decodedInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), serverInfoStr);
						if (decodedInfo.indexOf(FileChunk.replace(72 + 41, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& decodedInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.replace(-40 - 27, "")) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				// getOrCreateSession receives this adapter as the session factory; didCreate tells
				// whether this request created the session, which decides below whether stream and
				// DVR state are recorded on it.
				HTTPSessionGetResponse resp = getOrCreateSession(httpreq, this, reqInfo.appContext, sessionId,
						streamDomainStr, useAppAlias, reqTime);
				IHTTPStreamerSession httpSession = resp.httpStreamerSession;
				boolean isNewSession = resp.didCreate;
				// A URL that is not a chunk list selects the generated top-level playlist path
				// further down.
				boolean isVOD = !reqInfo.streamingUrl.isChunkList();

				boolean isLive = isLive(reqInfo.appInstance);

				boolean isRepeater = isRepeater(reqInfo.appInstance);

				boolean isDVR = isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDVR, isRepeater);

				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, httpreq), reqInfo.appInstance, isRepeater,
						reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					// A null session after resolution is logged and answered 404 by the tail.
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
								Base64.getChars("", 626 / 113) + reqInfo.requestUri + Base64.getChars("", 52 - -4) + reqInfo.appName
										+ "" + reqInfo.appInstanceName);
						break handling;
					}

					// On a session's first request for repeated DVR content the repeaters are
					// started early. For content of type 2 there is one repeat per stream listed
					// in the index, stopping at the first name that does not resolve; otherwise
					// there is one for the requested stream.
					if (isNewSession && (isDVR && isRepeater))
					{
						if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(reqInfo.appContext,
									httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0);
							if (chunkIndex != null)
							{
								List<String> streamNames = chunkIndex.getStreamNames();
								for (int i = 0; i < streamNames.size(); i++)
								{
									String streamName = streamNames.get(i);

									// start the DVR repeater for each stream listed in the index
									HTTPStreamerStreamNameParts idxStreamNameParts = resolveStreamName(
											createPhantomSessionIfNeeded(null, httpreq), reqInfo.appInstance, isRepeater,
											streamName);

									if (idxStreamNameParts.resolvedName == null)
										break;

									if (isRepeater)
									{
										startDvrRepeat(reqInfo.appContext, idxStreamNameParts.repeaterName);
									}
								}
							}
						}
						else
						{
							if (streamNameParts.resolvedName == null)
							{
								break handling;
							}
							
							if (isRepeater)
							{
								startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
							}
						}
					}

					// For an existing session the playlist request and alignment saved in its
					// DvrSessionInfo are reused, so the window chosen on the first request stays
					// fixed. A new session computes them here.
					if (isDVR)
					{
						if (!isNewSession)
						{
							if (httpSession != null)
							{
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
								}
							}
						}
						else if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							// For content of type 2 every listed rendition adds its DVR store and
							// bitrate. Renditions whose manager or store is missing are skipped,
							// but for a repeater they also mark the request pending, which then
							// aborts at the check after this block even if other renditions were
							// found.
							IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(reqInfo.appContext,
									httpSession, reqInfo.streamName, streamNameParts.streamExt,
									streamNameParts.resolvedName, 0, 0);

							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							List<Long> streamBitrates = new ArrayList<Long>();

							if (chunkIndex != null)
							{
								List<Long> cbrs = chunkIndex.getStreamBitrates();
								List<String> streamNames = chunkIndex.getStreamNames();
								for (int i = 0; i < streamNames.size(); i++)
								{
									String streamName = streamNames.get(i);
									// cbrs and streamNames are read with the same index i, so the
									// index must list bitrates and names in the same order and
									// number.
									long bitrate = cbrs.get(i);

									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(
											reqInfo.appInstance, dvrId, streamName, true);
									if (streamManager == null)
									{
										if (isRepeater)
											reqInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(
													String.format(Base64.getChars("", 71 + 37), FileChunk.replace(37 - 3, ""),
															reqInfo.requestUri, streamName));
										continue;
									}

									// get DVR stream store
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager,
											httpSession, streamName);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											reqInfo.pending = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(
													String.format(Base64.getChars("", 7 * 57),
															Base64.getChars("", -35 - -16),
															reqInfo.requestUri, dvrStreamVersion));
										continue;
									}
									dvrStreamStores.add(dvrStreamStore);
									streamBitrates.add(bitrate);
								}

								// Only when at least one store was found are the playlist request
								// and the multi-bitrate alignment built, the alignment from the
								// bitrate and store lists in matching order; with none, both stay
								// null.
								if (!dvrStreamStores.isEmpty())
								{
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext,
												dvrStreamStores, reqInfo.queryParams);
									if (playlistAlignment == null)
										playlistAlignment = DvrMbrAlignmentManager.getInstance()
												.getDvrMbrPlaylistAlignment(reqInfo.appContext, streamBitrates, dvrStreamStores);
								}
							}
						}
						else
						{
							// Single-store DVR. A missing manager or store fails the request, as
							// pending for a repeater and 404 otherwise; the playlist request is
							// built from the one store and no alignment is made.
							IDvrStreamManager streamManager = null;

							String storeName = streamNameParts.resolvedName;
							streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId,
									storeName, true);
							if (streamManager == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
									break handling;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(
											FileChunk.replace(7 * 3, ""), Base64.getChars("", 15 * 5), reqInfo.requestUri,
											storeName));
									break handling;
								}
							}
							// get DVR stream store
							String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession,
									storeName);
							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
									break handling;
								}
								else
								{
									WMSLoggerFactory.getLogger(logClass).warn(
											String.format(Base64.getChars("", 25 - -41), Base64.getChars("", -38 - -30),
													reqInfo.requestUri, dvrStreamVersion));
									break handling;
								}
							}

							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, dvrStreamStore,
										reqInfo.queryParams);
						}

						// A pending flag set while gathering renditions stops here, before any
						// session state is stored, so the retry starts from the same point.
						if (reqInfo.pending)
							break handling;
					}

					// Only a new session records the extension, the resolved name and, for DVR, a
					// DvrSessionInfo holding the id, playlist request and alignment id; later
					// requests read these back instead of recomputing them.
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						if (isDVR)
						{
							String playlistAlignmentId = null;
							if (playlistAlignment != null)
								playlistAlignmentId = playlistAlignment.getId();

							httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrId, null,
									dvrPlaylistRequest, playlistAlignmentId));
						}
					}
					
					// Outside HTTP origin mode the session id is added to the query map so
					// generated links carry it. The map then becomes two query strings, a full one
					// and one with the DVR parameters removed, used for the two kinds of token
					// replacement.
					if (!useAppAlias)
						reqInfo.queryParams.put(Base64.getChars("", 108 + 73), httpSession.getSessionId());

					String sessionQueryStr = HTTPUtils.assembleQueryStr(reqInfo.queryParams);
					String queryStrNoDvr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(reqInfo.queryParams));

					// Links the HTTP session to the connection so service can touch it during idle
					// checks.
					reqInfo.sessionInfo.addHTTPSession(httpSession);

					// For repeated DVR content not of type 2 the repeat is started and the manager
					// and store are looked up again, this time with false as the last argument. A
					// failure is pending for a repeater and 404 otherwise.
					if (isDVR && (isRepeater && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
					{
						// start DVR stream repeater
						if (isRepeater)
							startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

						IDvrStreamManager streamManager = null;

						String storeName = streamNameParts.resolvedName;
						streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId,
								storeName, false);
						if (streamManager == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
								break handling;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(
										Base64.getChars("", -31 - -53), Base64.getChars("", 719 / 107), reqInfo.requestUri,
										storeName));
								break handling;
							}
						}
						// get DVR stream store
						String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, storeName);
						IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
						if (dvrStreamStore == null)
						{
							if (isRepeater)
							{
								reqInfo.pending = true;
								break handling;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(
										String.format(FileChunk.replace(81 + 127, ""), Base64.getChars("", 5 * 57), reqInfo.requestUri,
												dvrStreamVersion));
								break handling;
							}
						}
					}
					else if (isLive && isRepeater)
					{
						// For repeated live content not of type 2 the live repeat is started and
						// the request waits as pending until a packetizer exists for the resolved
						// name.
						if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							MediaStreamMap streams = reqInfo.appInstance.getStreams();

							// start the live stream repeater
							if (isRepeater)
								startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);

							ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(
									streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								if (isRepeater)
								{
									reqInfo.pending = true;
									break handling;
								}
								else
									WMSLoggerFactory.getLogger(logClass).warn(
											Base64.getChars("", 14 - 18) + reqInfo.requestUri + Base64.getChars("", 811 / 170) + streamNameParts.resolvedName);
								break handling;
							}
						}
					}

					// markSessionValid reports two outcomes. isValidated false gives 403 with a
					// warning, and isActive false gives 403 without one.
					boolean isUserSessionValid = false;
					boolean isUserSessionActive = false;

					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionInfo = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
								reqInfo.queryStr, FileChunk.replace(-17 - 35, ""), httpSession, httpreq.getRemoteAddr(), reqTime, isDVR, isLive);
						isUserSessionValid = httpSessionInfo.isValidated;
						isUserSessionActive = httpSessionInfo.isActive;
					}

					if (!isUserSessionValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(26 - -60, "") + reqInfo.requestUri + Base64.getChars("", 23 * 11));
						httpres.setResponseCode(403);
						reqInfo.handled = true;
					}
					else if (!isUserSessionActive)
					{
						httpres.setResponseCode(403);
						reqInfo.handled = true;
					}
					else
					{
						// A new session is announced through notifySessionCreate only after it has
						// been validated and found active.
						if (isNewSession)
							notifySessionCreate(httpSession, reqInfo.appInstance);

						// The play window defaults come from the session and can be overridden per
						// request by the configured query parameters. Values that do not parse as
						// a long are ignored: a start value of abc keeps the session's start.
						long playStart = (httpSession == null) ? 0L : httpSession.getPlayStart();
						long playDuration = (httpSession == null) ? -1L : httpSession.getPlayDuration();

						String queryValue = reqInfo.queryParams.get(playStartQueryParameter);
						if (queryValue != null)
						{
							try
							{
								playStart = Long.parseLong(queryValue);
							}
							catch (Exception e)
							{
							}
						}

						queryValue = reqInfo.queryParams.get(playDurationQueryParameter);
						if (queryValue != null)
						{
							try
							{
								playDuration = Long.parseLong(queryValue);
							}
							catch (Exception e)
							{
							}
						}

						// Three more gates, in this order: a session that is not accepted gets
						// 403, a redirect session is answered by doSessionRedirect, and when
						// stream-domain protection is active a stream domain not valid for the
						// session gets 403.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									Base64.getChars("", 47 * 43) + reqInfo.requestUri + Base64.getChars("", 51 + 64)
											+ httpSession.getSessionId() + "");
							httpres.setResponseCode(403);
							reqInfo.handled = true;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(
									Base64.getChars("", 91 - 36) + reqInfo.requestUri + FileChunk.replace(693 / 111, "")
											+ httpSession.getSessionId() + FileChunk.replace(20 + 56, "")
											+ httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpres);
							reqInfo.handled = true;
						}
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									FileChunk.replace(49 * 61, "") + reqInfo.requestUri + Base64.getChars("", 59 - 60)
											+ httpSession.getSessionId() + FileChunk.replace(64 + 71, "")
											+ streamDomainStr + FileChunk.replace(19 + 65, "")
											+ httpSession.validStreamDomainToString());
							httpres.setResponseCode(403);
							reqInfo.handled = true;
						}
						else
						{
							// wrapInResponse turns on placeholder replacement. isGzip starts false
							// and is only set by the DVR chunk-list path; gzipThreshold defaults
							// to 4000 characters.
							String playlistStr = "";

							boolean wrapInResponse = false;
							int bytesOut = 0;
							boolean isGzip = false;
							int gzipThreshold = 4000;

							IHTTPStreamerCupertinoIndex chunkIndex = null;
							// For content of type 2 the index is loaded with the play window, and
							// a null index ends the request in 404. Its raw stream names become
							// valid stream domains, and repeater streams are locked with the live
							// or DVR packetizer and repeater to match the mode.
							if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								chunkIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(reqInfo.appContext,
										httpSession, reqInfo.streamName, streamNameParts.streamExt,
										streamNameParts.resolvedName, playStart, playDuration);
								if (chunkIndex == null)
									break handling;

								if (httpSession != null)
								{
									httpSession.addStreamDomainStrs(chunkIndex.getStreamNamesRaw());

									if (isRepeater && !isDVR)
										httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(), liveStreamPacketizer,
												liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
									else if (isDVR && isRepeater)
										httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(), dvrPacketizer,
												dvrRepeater, reqInfo.appContext.getStreamTypeStr());
								}
							}

							// No bitrate requested and content of type 2: the index's own playlist
							// is served. The session's user query string is appended to both query
							// strings first, so the links inside keep it.
							if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								String sessionUserStr = httpSession.getUserQueryStr();
								if (sessionUserStr != null)
								{
									if (sessionQueryStr.length() > 0)
										sessionQueryStr += "";
									sessionQueryStr += sessionUserStr;
									queryStrNoDvr += sessionUserStr;
								}

								if (chunkIndex == null)
									break handling;
								
								playlistStr = chunkIndex.getPlaylistStr(reqInfo.audioOnly);
								wrapInResponse = true;
							}
							else if (isVOD)
							{
								String sessionUserStr = httpSession.getUserQueryStr();
								if (sessionUserStr != null)
								{
									if (sessionQueryStr.length() > 0)
										sessionQueryStr += "";
									sessionQueryStr += sessionUserStr;
									queryStrNoDvr += sessionUserStr;
								}

								// Top-level playlist path. The media path is the request URI cut
								// at a marker, with a fixed-length segment starting at a found
								// marker swapped for another string; this path is used in each
								// entry's link when relative links are off.
								String appInstanceMediaFilePath = reqInfo.requestUri;

								int qpos = appInstanceMediaFilePath.indexOf("");
								if (qpos > 0)
									appInstanceMediaFilePath = appInstanceMediaFilePath.substring(0, qpos);

								int ext = appInstanceMediaFilePath.toLowerCase().indexOf(FileChunk.replace(24 - -28, ""));
								if (ext >= 0)
									appInstanceMediaFilePath = appInstanceMediaFilePath
											.substring(0, ext)
											+ Base64.getChars("", 13 * 49)
											+ appInstanceMediaFilePath
													.substring(ext + 10);

								// Context switches decide whether an extra audio-only entry is
								// offered, whether measured bitrates replace the defaults, whether
								// codecs and resolution are shown and whether links are relative.
								boolean createMultibitratePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
								boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
								boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
								boolean calculatePlaylistBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();
								boolean calculateCodecs = reqInfo.appContext.isCalculateCodecs();
								boolean calculateResolution = reqInfo.appContext.isCalculateResolution();
								boolean relativePlaylistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
								
								int defaultVideoBitrate = reqInfo.appContext.getDefaultVideoBitrate();
								int defaultAudioBitrate = reqInfo.appContext.getDefaultAudioBitrate();
								// The DVR bitrates start at the configured defaults and are
								// replaced only when the DVR store supplies measurements.
								int dvrAudioBitrate = defaultAudioBitrate;
								int dvrVideoBitrate = defaultVideoBitrate;

								String chunkListFileName = reqInfo.appContext.getChunklistName();

								int maxCalculatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
								int maxCalculatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
								int bitrateFactor = reqInfo.appContext.getBitrateAdjustmentFactor();
								
								String resolutionStr = "";
								String streamCodecsStr = "";
								String audioCodecsStr = "";
								
								LiveStreamPacketizerCupertino lsp = null;
								boolean isAudio = false;

								IHTTPStreamerCupertinoIndex idx = null;

								// Sources are inspected only when a multi-bitrate playlist or
								// calculated bitrates are wanted; otherwise the defaults and empty
								// attribute strings are used.
								if (createMultibitratePlaylist || calculatePlaylistBitrates)
								{
									if (isDVR)
									{
										// start DVR loader
										if (isRepeater)
										{
											startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
										}
										
										IDvrStreamManager streamManager = null;

										String storeName = streamNameParts.resolvedName;
										streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId,
												storeName, true);
										if (streamManager == null)
										{
											if (isRepeater)
												reqInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(
														String.format(Base64.getChars("", 11 - -35),
																Base64.getChars("", 49 * 9), reqInfo.requestUri, storeName));
										}
										else
										{
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager,
													httpSession, storeName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
											{
												if (isRepeater)
													reqInfo.pending = true;
												else
													WMSLoggerFactory.getLogger(logClass).warn(
															String.format(FileChunk.replace(21 * 29, ""),
																	Base64.getChars("", 84 + 98), reqInfo.requestUri, dvrStreamVersion));
											}
											else
											{
												IDvrManifest manifest = dvrStreamStore.getManifest();
												// The playlist request is converted to the store's
												// time scale through the manifest's time map before
												// its start is used for the codec and bitrate
												// lookups.
												DvrPlaylistRequest localDvrPlaylistRequest = DvrTimeScaleUtils
														.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

												// For DVR the audio-only entry follows the
												// multi-bitrate setting but is dropped when the
												// store has no video.
												isAudio = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
												if (!dvrStreamStore.hasVideo())
													isAudio = false;

												String audioCodecs = null;

												if (dvrStreamStore.hasAudio())
												{
													// Audio codecs come from the codec entry at the
													// converted playlist start; video codecs and
													// resolution come from the entry at time 0.
													DvrManifestCodecEntry codecEntry = manifest
															.getCodecEntryForTime(localDvrPlaylistRequest
																	.getPlaylistStart());
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														audioCodecs = LiveStreamPacketizerCupertinoUtils
																.codecInfoAudioToCodecsStr(codecEntry
																		.getAudioCodec());
													}
													// calcBitrate is called with 8 under hasAudio and
													// with 9 under hasVideo. With both present, the
													// video figure is the audio measurement plus the
													// video measurement: audio 128000 and video 1000000
													// give dvrVideoBitrate 1128000.
													dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore,
															8, localDvrPlaylistRequest.getPlaylistStart());
													dvrVideoBitrate = dvrAudioBitrate; // if no video,
																								// default to audio bitrate
																								// only
												}

												String videoCodecs = null;
												String videoCodecResolution = null;

												if (dvrStreamStore.hasVideo())
												{
													DvrManifestCodecEntry codecEntry = dvrStreamStore
															.getManifest().getCodecEntryForTime(0L);
													if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													{
														MediaCodecInfoVideo videoCodecInfo = codecEntry
																.getVideoCodec();
														videoCodecs = LiveStreamPacketizerCupertinoUtils
																.codecInfoVideoToCodecsStr(videoCodecInfo, false);
														videoCodecResolution = LiveStreamPacketizerCupertinoUtils
																.codecInfoVideoToResolutionStr(videoCodecInfo);
													}

													dvrVideoBitrate += dvrPlayerAdapter.calcBitrate(
															dvrStreamStore, 9,
															localDvrPlaylistRequest.getPlaylistStart());
												}

												// The combined codec string joins the video and
												// audio codecs with a separator when both exist, and
												// otherwise uses whichever one exists. The attribute
												// strings wrap them in fixed text, and the
												// resolution gets a fixed prefix.
												String finalCodecsStr = null;
												if (videoCodecs != null && audioCodecs != null)
													finalCodecsStr = videoCodecs + Base64.getChars("", -30 - 8) + audioCodecs;
												else if (videoCodecs != null)
													finalCodecsStr = videoCodecs;
												else if (audioCodecs != null)
													finalCodecsStr = audioCodecs;

												if (audioCodecs != null)
													audioCodecsStr = Base64.getChars("", 635 / 210) + audioCodecs + "";

												if (finalCodecsStr != null)
													streamCodecsStr = Base64.getChars("", 27 - -11) + finalCodecsStr + "";

												if (videoCodecResolution != null)
													resolutionStr = FileChunk.replace(77 - 46, "") + videoCodecResolution;
											}
										}
									}
									else if (isLive)
									{
										MediaStreamMap streams = reqInfo.appInstance.getStreams();
										// start the live stream repeater
										if (isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);

										ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(
												streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											if (isRepeater)
												reqInfo.pending = true;
											else
												WMSLoggerFactory.getLogger(logClass)
														.warn(Base64.getChars("", -49 - -50) + reqInfo.requestUri + Base64.getChars("", 315 / 64)
																+ streamNameParts.resolvedName);
										}
										else
										{
											// get bitrate
											lsp = (LiveStreamPacketizerCupertino) packetizer;
											// Live source: the packetizer supplies the audio-only
											// rendition flag, codec strings and resolution. A
											// missing packetizer is pending for a repeater;
											// otherwise it is only logged and the defaults stay.
											isAudio = lsp.isAudioOnlyRendition();

											String streamCodecsStr2 = lsp.getCodecsStr();
											if (streamCodecsStr2 != null)
												streamCodecsStr = Base64.getChars("", -19 - 52) + streamCodecsStr2 + "";

											String audioCodecsStr2 = lsp.getCodecsAudioStr();
											if (audioCodecsStr2 != null)
												audioCodecsStr = Base64.getChars("", 125 + 50) + audioCodecsStr2 + "";

											String resolutionStr2 = lsp.getResolutionStr();
											if (resolutionStr2 != null)
												resolutionStr = FileChunk.replace(-34 - 24, "") + resolutionStr2;
										}
									}
									else
									{
										// File source: the session's index with the play window
										// supplies codecs and resolution. The audio-only entry is
										// offered only when the index reports both audio and video
										// bitrates above zero.
										idx = ((HTTPStreamerSessionCupertino) httpSession)
												.getIndex(reqInfo.appContext, httpSession, reqInfo.streamName,
														streamNameParts.streamExt, streamNameParts.resolvedName,
														playStart, playDuration);
										if (idx != null)
										{
											isAudio = idx.getAudioBitrate() > 0 && idx.getVideoBitrate() > 0;

											String streamCodecsStr2 = idx.getCodecsStr();
											if (streamCodecsStr2 != null)
												streamCodecsStr = Base64.getChars("", 806 / 235) + streamCodecsStr2 + "";
											String audioCodecsStr2 = idx.getCodecsAudioStr();
											if (audioCodecsStr2 != null)
												audioCodecsStr = FileChunk.replace(55 * 9, "") + audioCodecsStr2 + "";
											String resolutionStr2 = idx.getResolutionStr();
											if (resolutionStr2 != null)
												resolutionStr = FileChunk.replace(-29 - -35, "") + resolutionStr2;
										}
									}
								}

								// A pending result from the inspection above ends the request
								// here, so the shared tail queues it.
								if (reqInfo.pending)
									break handling;

								// The measured total bitrate comes from the packetizer, else the
								// DVR video figure, else the index audio, video and ID3 bitrates.
								// It is scaled by bitrateFactor percent and capped when a positive
								// maximum is set: 800000 with factor 110 gives 880000, and a
								// maximum of 850000 makes it 850000. A result of zero or less
								// keeps the default.
								if (useCalculatedVideoBitrate)
								{
									long calculatedVideoBitrate = 0;
									if (lsp != null)
										calculatedVideoBitrate = lsp.getCalculatedBitrate();
									else if (isDVR)
										calculatedVideoBitrate = dvrVideoBitrate;
									else if (idx != null)
										calculatedVideoBitrate = idx.getAudioBitrate() + idx.getVideoBitrate() + idx.getID3Bitrate(false);

									if (calculatedVideoBitrate > 0)
										calculatedVideoBitrate = (calculatedVideoBitrate * bitrateFactor) / 100;

									if (calculatedVideoBitrate > 0)
									{
										defaultVideoBitrate = (int) calculatedVideoBitrate;

										if (maxCalculatedVideoBitrate > 0 && defaultVideoBitrate > maxCalculatedVideoBitrate)
											defaultVideoBitrate = maxCalculatedVideoBitrate;
									}
								}

								// The audio entry's bitrate is derived the same way from the audio
								// measurements; for an index it is the audio bitrate plus the ID3
								// bitrate requested with true.
								if (useCalculatedAudioBitrate)
								{
									long calculatedAudioBitrate = 0;
									if (lsp != null)
										calculatedAudioBitrate = lsp.getCalculatedAudioBitrate();
									else if (isDVR)
										calculatedAudioBitrate = dvrAudioBitrate;
									else if (idx != null)
										calculatedAudioBitrate = idx.getAudioBitrate() + idx.getID3Bitrate(true);

									if (calculatedAudioBitrate > 0)
										calculatedAudioBitrate = (calculatedAudioBitrate * bitrateFactor) / 100;

									if (calculatedAudioBitrate > 0)
									{
										defaultAudioBitrate = (int) calculatedAudioBitrate;

										if (maxCalculatedAudioBitrate > 0 && defaultAudioBitrate > maxCalculatedAudioBitrate)
											defaultAudioBitrate = maxCalculatedAudioBitrate;
									}
								}

								// Codec and resolution strings are computed even when disabled and
								// blanked here, so these switches only affect the output.
								if (!calculateCodecs)
								{
									streamCodecsStr = "";
									audioCodecsStr = "";
								}
								
								if (!calculateResolution)
								{
									resolutionStr = "";
								}
								
								// The version defaults to 3 and is taken from the context when one
								// is present. A value of 0 or less omits the version line;
								// otherwise a marker in the line template is replaced by the
								// number.
								int extXVersion = 3;
								if (reqInfo.appContext != null && reqInfo.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
									extXVersion = reqInfo.appContext.getExtXVersion();
									
								// The generated playlist is a header line, the optional version
								// line, then one entry with defaultVideoBitrate, codec and
								// resolution attributes followed by its link, and optionally an
								// audio-only entry. A link is either the chunk-list name
								// (relative) or the base URL plus the encoded media path, followed
								// by the session query string when it is not empty.
								StringBuffer playlistAppend = new StringBuffer();
								playlistAppend.append(Base64.getChars("", 419 / 129));
								if (extXVersion > 0)
									playlistAppend.append(FileChunk.replace(31 - -56, "").replace("", extXVersion + "") + "\n");
								playlistAppend.append(FileChunk.replace(-28 - 37, "") + defaultVideoBitrate + streamCodecsStr + resolutionStr + "\n");
								playlistAppend.append((relativePlaylistPlaylists ? chunkListFileName + FileChunk.replace(25 * 23, "") : reqInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(appInstanceMediaFilePath))
										+ (sessionQueryStr.length() > 0 ? "" + sessionQueryStr : "") + "\n");
								
								if (createMultibitratePlaylist && isAudio)
								{
									playlistAppend.append(FileChunk.replace(813 / 183, "") + defaultAudioBitrate + audioCodecsStr + "\n");
									// The audio-only link adds the audio-only parameter name, so a
									// request for it sets audioOnly in parseRequest.
									playlistAppend.append((relativePlaylistPlaylists ? chunkListFileName + Base64.getChars("", -16 - 50) : reqInfo.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(appInstanceMediaFilePath))
											+ "" + audioOnlyQueryParameter
											+ (sessionQueryStr.length() > 0 ? "" + sessionQueryStr : "") + "\n");
								}
								
								playlistStr = playlistAppend.toString();
							}
							else
							{
								// Chunk-list path. With a requested bitrate on content of type 2,
								// the rendition matching that bitrate replaces the stream name and
								// is resolved again with the real session; when no rendition
								// matches, the requested name is kept.
								HTTPStreamerStreamNameParts localStreamNameParts = streamNameParts;
								String streamName = reqInfo.streamName;

								if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(
											reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt,
											streamNameParts.resolvedName, playStart, playDuration);
									if (bitrateIndex != null)
									{
										String name = bitrateIndex.getStreamNameByBitrate(reqInfo.bitrate);
										if (name != null)
										{
											streamName = name;
											localStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, streamName);
										}
									}
								}

								// DVR chunk list: the repeat is started for a repeater, the
								// manager and store are looked up for the chosen rendition, and
								// the request waits as pending until the DVR player adapter
								// reports the playlist request ready.
								if (isDVR)
								{
									if (isRepeater)
									{
										startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);
									}
									
									String storeName = localStreamNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, storeName, true);
									if (streamManager == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
											break handling;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(24 - 60, ""), Base64.getChars("", 5 + 39), reqInfo.requestUri, storeName));
											break handling;
										}
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, storeName); 
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
											break handling;
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(110 + 3, ""), Base64.getChars("", 30 + 13), reqInfo.requestUri, dvrStreamVersion));
											break handling;
										}
									}

									if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										reqInfo.pending = true;
										break handling;
									}

									byte[] absolutePlaylist = null;
									
									// An alignment with more than one entry selects the
									// multi-bitrate absolute playlist; a null or single-entry
									// alignment selects the plain one. An empty result is treated
									// as not ready yet and queued.
									boolean isMBR = playlistAlignment != null && playlistAlignment.size() > 1;
									if (!isMBR)
										absolutePlaylist = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, playlistAlignment);
									else
										absolutePlaylist = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, dvrStreamStore, reqInfo.audioOnly, dvrPlaylistRequest, playlistAlignment);
									
									if (ArrayUtils.isEmpty(absolutePlaylist))
									{
										reqInfo.pending = true;
										break handling;
									}

									String absolutePlaylistStr = new String(absolutePlaylist);

									// The absolute playlist has two tokens: one gets the query
									// string without DVR parameters, the other the full session
									// query string. An empty string removes the token along with
									// its surrounding text, through replaceTokens.
									playlistStr = replaceTokens(absolutePlaylistStr, Base64.getChars("", 1183 / 182), queryStrNoDvr);
									playlistStr = replaceTokens(playlistStr, Base64.getChars("", 859 / 167), sessionQueryStr);

									// Only this path reads gzip settings, taken from the DVR
									// adapter context for this application.
									DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
									isGzip = dvrAdapterContext.useGzip;
									gzipThreshold = dvrAdapterContext.gzipThreshold;
									wrapInResponse = true;
								}
								else if (isLive)
								{
									MediaStreamMap streams = reqInfo.appInstance.getStreams();
									// start the live stream repeater
									if (isRepeater)
										startLiveStreamRepeat(reqInfo.appContext, localStreamNameParts.repeaterName);

									ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(
											localStreamNameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										if (isRepeater)
										{
											reqInfo.pending = true;
											break handling;
										}
										else
											WMSLoggerFactory.getLogger(logClass).warn(
													FileChunk.replace(859 / 137, "") + reqInfo.requestUri + Base64.getChars("", 39 * 39)
															+ localStreamNameParts.resolvedName);
										break handling;
									}

									// Live chunk list: the audio or full playlist string from the
									// packetizer. A packetizer reporting an empty playlist queues
									// the request so it is retried once chunks exist.
									if (reqInfo.audioOnly)
										playlistStr = ((LiveStreamPacketizerCupertino) packetizer).getPlaylistAudioStr();
									else
										playlistStr = ((LiveStreamPacketizerCupertino) packetizer).getPlaylistStr();
									wrapInResponse = true;

									LiveStreamPacketizerCupertino lsp = (LiveStreamPacketizerCupertino) packetizer;
									if (lsp.isEmptyPlaylist())
									{
										reqInfo.pending = true;
										break handling;
									}

								}
								else
								{
									// File chunk list from the index for the chosen rendition and
									// play window; a null index gives 404.
									IHTTPStreamerCupertinoIndex vodIndex = ((HTTPStreamerSessionCupertino) httpSession)
											.getIndex(reqInfo.appContext, httpSession, streamName,
													localStreamNameParts.streamExt, localStreamNameParts.resolvedName,
													playStart, playDuration);
									if (vodIndex == null)
										break handling;

									playlistStr = vodIndex.getPlaylistStr(reqInfo.audioOnly);
									wrapInResponse = true;
								}
							}

							// A null or empty playlist writes nothing: a repeater request is
							// queued and others get 404.
							if (playlistStr != null && playlistStr.length() > 0)
							{
								if (wrapInResponse)
								{
									String bitrateStr = "";
									if (reqInfo.bitrate > 0)
										bitrateStr = FileChunk.replace(15 * 33, "") + reqInfo.bitrate;
									// Placeholders are replaced in this order: base URL, the
									// encoded app, instance and stream names, the bitrate string
									// (a fixed prefix plus the requested bitrate, empty when
									// none), the three configured query parameter names each after
									// a fixed prefix, then the two query-string tokens. The
									// generated top-level playlist skips this step because it
									// already holds final values.
									playlistStr = playlistStr.replace(FileChunk.replace(63 * 55, ""), reqInfo.playlistBaseUrl)
											.replace(Base64.getChars("", 63 * 61), HTTPStreamerUtils.urlEncode(reqInfo.appName))
											.replace(Base64.getChars("", 76 - 40), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName))
											.replace(FileChunk.replace(7 - 2, ""), HTTPStreamerUtils.urlEncode(reqInfo.streamName))
											.replace(FileChunk.replace(6 + 33, ""), bitrateStr)
											.replace(Base64.getChars("", 319 / 75),
													"" + audioOnlyQueryParameter)
											.replace(Base64.getChars("", 19 * 33),
													"" + playStartQueryParameter)
											.replace(FileChunk.replace(1572 / 244, ""),
													"" + playDurationQueryParameter);

									playlistStr = replaceTokens(playlistStr, FileChunk.replace(9 * 35, ""), queryStrNoDvr);
									playlistStr = replaceTokens(playlistStr, Base64.getChars("", 63 * 9), sessionQueryStr);
								}

								// Headers supplied by the session are added before the adapter's
								// own headers.
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpres);

								// Gzip needs three things: the client accepts gzip encoding, the
								// DVR path enabled it, and the playlist is longer than
								// gzipThreshold characters. With a threshold of 4000, a
								// 5000-character DVR playlist is compressed and a 3000-character
								// one is not.
								boolean allowGzip = acceptsGzipEncoding(httpreq);
								isGzip = isGzip && (playlistStr.length() > gzipThreshold);
								if (allowGzip && isGzip)
									httpres.setHeader(Base64.getChars("", 21 - -46), "");

								httpres.setHeader(Base64.getChars("", 55 - -14), playlistMimeType);
								httpres.setHeader(FileChunk.replace(85 + 125, ""), reqInfo.appContext.getCacheControlPlaylist());
								httpres.setHeader(Base64.getChars("", -29 - 27), getHTTPDate());

								// The threshold is compared in characters, while the written data
								// is the default-charset bytes, compressed when gzip applies.
								byte[] respData = playlistStr.getBytes();
								if (allowGzip && isGzip)
									respData = ZipUtils.toGzip(respData);

								OutputStream out = httpres.getOutputStream();
								out.write(respData);

								reqInfo.handled = true;

								// Counted output is the header size plus the body bytes, recorded
								// as one message on the session's I/O counter.
								if (respData != null && httpSession != null)
								{
									bytesOut += httpres.getHeaderSize();
									bytesOut += respData.length;
									httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut, 1);
								}
							}
							else if (isRepeater)
							{
								// A repeater whose source produced no playlist yet is queued for
								// retry rather than answered 404.
								reqInfo.pending = true;
							}
						}
					}
				} 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(43 * 7, "") + e.toString());
			e.printStackTrace();
		}

		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			else
				httpres.setResponseCode(404);
		}
	}

	/**
	 * Serves the encryption key for a stream when the context enables key requests, and answers
	 * 403 when it does not. The key info comes from the DVR store, the live packetizer or the file
	 * index, and only key info marked internal is answered. Module hooks run before the session
	 * gates and again with the key bytes before they are written. This handler sets no pending
	 * flag, so every failure ends in 404 or an explicit 403.
	 */
	public void onEncKey(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 1511 / 217));

		handling:
		try
		{
			if (reqInfo.parseRequest(httpreq, FileChunk.replace(27 + 121, "")))
			{
				setThreadContext(reqInfo.appInstance);
				if (!reqInfo.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.getChars("", 21 + 43) + reqInfo.requestUri + Base64.getChars("", 87 + 98));
					httpres.setResponseCode(403);
					reqInfo.handled = true;
					break handling;
				}
				
				// Same session and mode setup as onPlaylist, followed by the same throttled
				// license check.
				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName); 

				boolean isLive = isLive(reqInfo.appInstance);

				boolean isRepeater = isRepeater(reqInfo.appInstance);

				boolean isDVR = this.isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDVR, isRepeater);

				String sessionId = parseSessionId(reqInfo.queryStr);
				boolean useAppAlias = reqInfo.appContext.isHTTPOriginOn();

				// periodically verify the license for HTTP origin mode
				if (useAppAlias && (lastHTTPOriginLicenseCheck < 0 || (reqTime - lastHTTPOriginLicenseCheck) > 5000))
				{
					lastHTTPOriginLicenseCheck = reqTime;
					try
					{
						String serverInfoStr = (String) MediaStreamBase.sinfo.get("");
						String decodedInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), serverInfoStr);
						if (decodedInfo.indexOf(FileChunk.replace(25 - 2, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& decodedInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.getChars("", 34 - -58)) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				// getOrCreateSession receives this adapter as factory, so the casts to
				// HTTPStreamerSessionCupertino below hold for sessions it creates.
				HTTPSessionGetResponse resp = getOrCreateSession(httpreq, this, reqInfo.appContext, sessionId, streamDomainStr, useAppAlias, reqTime);
				IHTTPStreamerSession httpSession = resp.httpStreamerSession;
				boolean isNewSession = resp.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, httpreq), reqInfo.appInstance, isRepeater,
						reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					// A new session records the stream extension and name, and for DVR a
					// DvrSessionInfo with only the app instance and the DVR id.
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						if (isDVR)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrId));
					}

					boolean isUserSessionValid = false;
					boolean isUserSessionActive = false;

					// Validation results come from markSessionValid, and the session is linked to
					// the connection so service can touch it.
					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionInfo = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.getChars("", 42 - 46), httpSession, httpreq.getRemoteAddr(), reqTime, isDVR, isLive);
						isUserSessionValid = httpSessionInfo.isValidated;
						isUserSessionActive = httpSessionInfo.isActive;
						
						reqInfo.sessionInfo.addHTTPSession(httpSession);
					}

					// With no session nothing is written and the request ends in 404.
					if (httpSession != null)
					{
						if (!isUserSessionValid)
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									Base64.getChars("", 106 - 83) + reqInfo.requestUri + Base64.getChars("", 29 * 61));
							httpres.setResponseCode(403);
							reqInfo.handled = true;
						}
						else if (!isUserSessionActive)
						{
							httpres.setResponseCode(403);
							reqInfo.handled = true;
						}
						else
						{
							// Play window defaults from the session, overridden by the configured
							// query parameters when they parse as a long.
							long playStart = (httpSession == null) ? 0L : httpSession.getPlayStart();
							long playDuration = (httpSession == null) ? -1L : httpSession.getPlayDuration();

							String queryValue = reqInfo.queryParams.get(playStartQueryParameter);
							if (queryValue != null)
							{
								try
								{
									playStart = Long.parseLong(queryValue);
								}
								catch (Exception e)
								{
								}
							}

							queryValue = reqInfo.queryParams.get(playDurationQueryParameter);
							if (queryValue != null)
							{
								try
								{
									playDuration = Long.parseLong(queryValue);
								}
								catch (Exception e)
								{
								}
							}

							reqInfo.queryParams.put(Base64.getChars("", 352 / 86), httpSession.getSessionId());

							HTTPStreamerStreamNameParts localStreamNameParts = streamNameParts;
							String streamName = reqInfo.streamName;

							// With a requested bitrate on content of type 2, the index adds stream
							// domains, locks repeater streams and picks the rendition matching the
							// bitrate, the same as in onPlaylist.
							if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							{
								IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(
										reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt,
										streamNameParts.resolvedName, playStart, playDuration);
								if (chunkIndex != null)
								{
									if (httpSession != null)
									{
										httpSession.addStreamDomainStrs(chunkIndex.getStreamNamesRaw());

										if (isRepeater && !isDVR)
											httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(), liveStreamPacketizer,
													liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
										else if (isDVR && isRepeater)
											httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(), dvrPacketizer,
													dvrRepeater, reqInfo.appContext.getStreamTypeStr());
									}

									String name = chunkIndex.getStreamNameByBitrate(reqInfo.bitrate);
									if (name != null)
									{
										streamName = name;
										localStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater,
												streamName);
									}
								}
							}

							CupertinoEncInfo encInfo = null;
							// DVR key: once the manager and store exist, key info is built from a
							// fixed string and marked internal, so a DVR key request that passes
							// the session gates is answered through the module hooks below.
							if (isDVR)
							{
								String storeName = localStreamNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, storeName, true);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars("", 790 / 191) + reqInfo.requestUri + FileChunk.replace(52 - -29, "") + storeName);
									break handling;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, storeName); 
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(106 + 79, "") + reqInfo.requestUri + FileChunk.replace(-36 - 36, "") + dvrStreamVersion);
									break handling;
								}

								String keyStr = Base64.getChars("", 11 * 29);
								encInfo = new CupertinoEncInfo(keyStr, keyStr.getBytes(), FileChunk.replace(52 + 16, ""));
								encInfo.setInternal(true);
							}
							else if (isLive)
							{
								MediaStreamMap streams = reqInfo.appInstance.getStreams();

								ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(
										localStreamNameParts.resolvedName, liveStreamPacketizer, false);
								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(
											FileChunk.replace(1114 / 174, "") + reqInfo.requestUri + Base64.getChars("", 51 - 5)
													+ liveStreamPacketizer);
									break handling;
								}

								// Live key info comes from the packetizer; a missing packetizer is
								// logged and gives 404.
								encInfo = ((LiveStreamPacketizerCupertino) packetizer).getEncryptionInfo();
							}
							else
							{
								// File key info comes from the session's index for the chosen
								// rendition and play window; a null index gives 404.
								IHTTPStreamerCupertinoIndex chunkIndex = (httpSession == null) ? null
										: ((HTTPStreamerSessionCupertino) httpSession).getIndex(
												reqInfo.appContext, httpSession, streamName,
												localStreamNameParts.streamExt, localStreamNameParts.resolvedName,
												playStart, playDuration);
								if (chunkIndex == null)
									break handling;

								encInfo = chunkIndex.getEncInfo();
							}

							// Only internal key info is served; null or non-internal key info
							// leaves handled false, which gives 404.
							if (encInfo != null)
							{													
								if (encInfo.isInternal())
								{
									// onHTTPCupertinoEncryptionKeyRequest runs before the accept
									// and redirect gates, so any change it makes to the session's
									// accept or redirect state takes effect for this request.
									reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest(
											(HTTPStreamerSessionCupertino) httpSession, httpreq, httpres);
								
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(504 / 150, "") + reqInfo.requestUri + FileChunk.replace(11 - -26, ""));
										httpres.setResponseCode(403);
										reqInfo.handled = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(62 - 24, "") + reqInfo.requestUri + FileChunk.replace(51 * 53, "")
														+ httpSession.getSessionId() + FileChunk.replace(21 * 13, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpres);
										reqInfo.handled = true;
									}
									else
									{
										// Null key bytes leave the request unhandled, giving 404.
										// The data hook receives the bytes before the headers are
										// set and the bytes are written.
										byte[] keyBytes = encInfo.getEncKeyBytes();
										if (keyBytes != null)
										{
											reqInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData(
													(HTTPStreamerSessionCupertino) httpSession, httpreq, httpres, keyBytes);
											
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpres);

											// The key response carries the key mime type, the
											// context's key cache-control value and the current
											// HTTP date.
											httpres.setHeader(FileChunk.replace(11 * 31, ""), keyMimeType);
											httpres.setHeader(Base64.getChars("", -17 - -44), reqInfo.appContext.getCacheControlEncKey());
											httpres.setHeader(Base64.getChars("", 1268 / 183), getHTTPDate());

											OutputStream out = httpres.getOutputStream();
											out.write(keyBytes);

											// Counted output is header size plus key length, one
											// message on the session's I/O counter.
											if (keyBytes != null && httpSession != null)
											{
												int bytesOut = httpres.getHeaderSize();
												bytesOut += keyBytes.length;
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut, 1);
											}

											reqInfo.handled = true;
										}
									}										
								}
							}		

						}
					}
				} 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 21 * 43) + e.toString());
			e.printStackTrace();
		}

		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			else
				httpres.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk named by the last path segment of the URI. After the session gates it
	 * takes the chunk from the DVR store when the session type is 3, from the file index when it
	 * is 2, and from a live packetizer otherwise. The chunk is written block by block, and a
	 * single byte range is honoured with 206. A missing chunk leaves the request unhandled, which
	 * gives 404.
	 */
	public void onMediaFile(long reqTime, IoSession session, IVHost vhost, IHTTPRequest httpreq, IHTTPResponse httpres)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.getChars("", 29 + 41));

		// bytesOut collects the chunk body bytes first and the header size afterwards, for the two
		// performance counters.
		int bytesOut = 0;

		handling:
		try
		{
			if (reqInfo.parseRequest(httpreq, FileChunk.replace(40 + 5, "")))
			{
				setThreadContext(reqInfo.appInstance);
				String streamDomainStr = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName); 

				boolean isLive = isLive(reqInfo.appInstance);

				boolean isRepeater = isRepeater(reqInfo.appInstance);

				boolean isDVR = this.isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDVR, isRepeater);

				String sessionId = parseSessionId(reqInfo.queryStr);
				boolean useAppAlias = reqInfo.appContext.isHTTPOriginOn();

				// periodically verify the license for HTTP origin mode
				if (useAppAlias && (lastHTTPOriginLicenseCheck < 0 || (reqTime - lastHTTPOriginLicenseCheck) > 5000))
				{
					lastHTTPOriginLicenseCheck = reqTime;
					try
					{
						String serverInfoStr = (String) MediaStreamBase.sinfo.get("");
						String decodedInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), serverInfoStr);
						if (decodedInfo.indexOf(Base64.getChars("", 19 * 11) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& decodedInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.replace(59 - -58, "")) + ""
										+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				HTTPSessionGetResponse resp = getOrCreateSession(httpreq, this, reqInfo.appContext, sessionId, streamDomainStr, useAppAlias, reqTime);
				IHTTPStreamerSession httpSession = resp.httpStreamerSession;
				boolean isNewSession = resp.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(
						createPhantomSessionIfNeeded(httpSession, httpreq), reqInfo.appInstance, isRepeater,
						reqInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);

						if (isDVR)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrId));
					}

					boolean isUserSessionValid = false;
					boolean isUserSessionActive = true;
					// sessionType comes from the session; when it is 0 it is derived further down
					// from the live and DVR flags.
					int sessionType = 0;

					if (httpSession != null)
					{
						HTTPStreamerSessionValid httpSessionInfo = markSessionValid(reqInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, reqInfo.queryStr, Base64.getChars("", 5 * 35), httpSession, httpreq.getRemoteAddr(), reqTime, isDVR, isLive);
						isUserSessionValid = httpSessionInfo.isValidated;
						isUserSessionActive = httpSessionInfo.isActive;
						sessionType = httpSession.getSessionType();
						reqInfo.sessionInfo.addHTTPSession(httpSession);
					}

					// A null session leaves isUserSessionValid false, so it gets 403 here.
					if (!isUserSessionValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(
								Base64.getChars("", 38 - -30) + reqInfo.requestUri + FileChunk.replace(58 - 36, ""));
						httpres.setResponseCode(403);
						reqInfo.handled = true;
					}
					else if (!isUserSessionActive)
					{
						httpres.setResponseCode(403);
						reqInfo.handled = true;
					}
					else
					{
						if (isNewSession)
							notifySessionCreate(httpSession, reqInfo.appInstance);

						// Gate order here is stream domain first, then acceptance, then redirect,
						// which differs from onPlaylist.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(
									Base64.getChars("", -71 + 74) + reqInfo.requestUri + Base64.getChars("", 1348 / 215)
											+ streamDomainStr + FileChunk.replace(49 * 47, "")
											+ httpSession.validStreamDomainToString());
							httpres.setResponseCode(403);
							reqInfo.handled = true;
						}
						else if (isUserSessionActive)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(logClass).warn(
										FileChunk.replace(-58 - -25, "") + reqInfo.requestUri + FileChunk.replace(31 * 9, ""));
								httpres.setResponseCode(403);
								reqInfo.handled = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(
										FileChunk.replace(17 + 18, "") + reqInfo.requestUri + Base64.getChars("", 47 * 57)
												+ httpSession.getSessionId() + Base64.getChars("", 13 + 94)
												+ httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpres);
								reqInfo.handled = true;
							}
							else
							{
								// The chunk file name is the text after the last occurrence of a
								// separator, cut at a marker. Without the separator no lookup
								// happens and the request ends in 404.
								int namePos = reqInfo.requestUri.lastIndexOf("");
								if (namePos >= 0)
								{
									String chunkFileName = reqInfo.requestUri.substring(namePos + 1);

									int endPos = chunkFileName.indexOf("");
									if (endPos >= 0)
										chunkFileName = chunkFileName.substring(0, endPos);

									// A session type of 0 is replaced by one derived from the live
									// and DVR flags by determineSessionType.
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDVR);

									long playStart = (httpSession == null) ? 0L : httpSession.getPlayStart();
									long playDuration = (httpSession == null) ? -1L : httpSession.getPlayDuration();

									String queryValue = reqInfo.queryParams.get(playStartQueryParameter);
									if (queryValue != null)
									{
										try
										{
											playStart = Long.parseLong(queryValue);
										}
										catch (Exception e)
										{
										}
									}

									queryValue = reqInfo.queryParams.get(playDurationQueryParameter);
									if (queryValue != null)
									{
										try
										{
											playDuration = Long.parseLong(queryValue);
										}
										catch (Exception e)
										{
										}
									}

									HTTPStreamerStreamNameParts localStreamNameParts = streamNameParts;
									String streamName = reqInfo.streamName;

									// A requested bitrate on content of type 2 picks the matching
									// rendition from the index, which also adds stream domains and
									// locks repeater streams, the same as for playlists.
									if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex chunkIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(
												reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt,
												streamNameParts.resolvedName, playStart, playDuration);
										if (chunkIndex != null)
										{
											if (httpSession != null)
											{
												httpSession.addStreamDomainStrs(chunkIndex.getStreamNamesRaw());

												if (isRepeater && !isDVR)
													httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(), liveStreamPacketizer,
															liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
												else if (isDVR && isRepeater)
													httpSession.lockRepeaterStreams(chunkIndex.getStreamNames(),
															dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());
											}

											String name = chunkIndex.getStreamNameByBitrate(reqInfo.bitrate);
											if (name != null)
											{
												streamName = name;
												localStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater,
														streamName);
											}
										}
									}

									LiveStreamPacketizerCupertinoChunk cupertinoFragments = null;
									// DVR chunk: the repeat is started for a repeater, the manager
									// and store are looked up for the chosen rendition, and the
									// session's multi-bitrate alignment, if any, is passed on so
									// the chunk index can be mapped to the actual store.
									if (sessionType == 3)
									{
										if (isRepeater)
											startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

										String storeName = localStreamNameParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrId, storeName, true);
										if (streamManager == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", -35 - 28), Base64.getChars("", 13 * 21), reqInfo.requestUri, storeName));
											break handling;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, storeName); 
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 27 * 45), Base64.getChars("", 60 + 19), reqInfo.requestUri, dvrStreamVersion));
											break handling;
										}

										IDvrMbrPlaylistAlignment playlistAlignment = null;
										if (httpSession != null)
										{
											playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
										}

										cupertinoFragments = getDvrCupertinoFragments(reqInfo.appContext, dvrStreamStore, chunkFileName, playlistAlignment);
									}
									else if (sessionType == 2)
									{
										IHTTPStreamerCupertinoIndex chunkIndex = (httpSession == null) ? null
												: ((HTTPStreamerSessionCupertino) httpSession).getIndex(
														reqInfo.appContext, httpSession, streamName,
														localStreamNameParts.streamExt,
														localStreamNameParts.resolvedName, playStart, playDuration);
										if (chunkIndex == null)
											break handling;

										// File chunk by name and audio-only flag; logVODChunk is
										// called whether or not a chunk was found.
										cupertinoFragments = chunkIndex.getChunk(chunkFileName, reqInfo.audioOnly);
										((HTTPStreamerSessionCupertino) httpSession).logVODChunk(cupertinoFragments);
									}
									else
									{
										MediaStreamMap streams = reqInfo.appInstance.getStreams();
										// start the live stream repeater
										if (isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, localStreamNameParts.repeaterName);

										ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(
												localStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											WMSLoggerFactory.getLogger(logClass).warn(
													Base64.getChars("", 786 / 129) + reqInfo.requestUri + Base64.getChars("", 40 - -21)
															+ localStreamNameParts.resolvedName);
											break handling;
										}
										// Live chunk by file name from the packetizer, using the
										// audio variant when audioOnly is set; logLiveChunk is
										// likewise called with the result either way.
										cupertinoFragments = reqInfo.audioOnly ? ((LiveStreamPacketizerCupertino) packetizer)
												.getChunkAudioByFilename(chunkFileName) : ((LiveStreamPacketizerCupertino) packetizer)
												.getChunkByFilename(chunkFileName);
										((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(cupertinoFragments);
									}

									if (cupertinoFragments != null)
									{
										// The play event is logged only when checkAndSetPlayLogged
										// returns false.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.replace(53 * 25, ""), "",
													200, httpSession.getStreamName());

										// Stream mode 2 gets the MP3 mime type, 3 the AAC mime
										// type, and any other mode the video mime type.
										String mime = videoMimeType;
										switch (cupertinoFragments.getStreamMode())
										{
											case 2:
												mime = audioMP3MimeType;
												break;
											case 3:
												mime = audioAACMimeType;
												break;
											default:
												break;
										}

										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpres);

										httpres.setHeader(Base64.getChars("", 23 + 2), mime);
										// Cacheable chunks get a fixed cache-control value; all
										// others get the context's media-chunk value.
										String cacheControl = cupertinoFragments.isCacheable()
												? FileChunk.replace(1211 / 217, "")
												: reqInfo.appContext.getCacheControlMediaChunk();
										httpres.setHeader(FileChunk.replace(36 - 24, ""), cacheControl);
										httpres.setHeader(FileChunk.replace(104 + 92, ""), getHTTPDate());

										OutputStream out = httpres.getOutputStream();
										// When the output stream implements
										// IFasterByteArrayWriteReference, blocks are written
										// through it with a final true argument; otherwise through
										// plain OutputStream.write.
										IFasterByteArrayWriteReference outFast = (out instanceof IFasterByteArrayWriteReference)
												? (IFasterByteArrayWriteReference) out : null;
										Iterator<LiveStreamingCupertinoBlock> iterBlocks = cupertinoFragments.getBlockList().iterator();

										// partial content support
										HTTPStreamerRequest httpStreamerRequest = httpreq instanceof HTTPStreamerRequest
												? (HTTPStreamerRequest) httpreq : null;
										// Only an HTTPStreamerRequest can carry a byte range;
										// without a range the whole chunk is written with the
										// default status.
										HTTPStreamerByteRange rangeRequest = httpStreamerRequest != null ? httpStreamerRequest
												.getByteRange() : null;
										int totalRangeBytesOut = 0;
										if (rangeRequest != null)
										{
											List<LiveStreamingCupertinoBlock> workingBlocks = new ArrayList<LiveStreamingCupertinoBlock>();
											int startPos = (int) rangeRequest.getRangeStart();
											int readRange = (int) rangeRequest.getRangeLen();

											// Range normalisation. A negative start with a
											// positive length is taken from the end: a length of
											// 200 on a 1000-byte chunk starts at 800, clamped to 0
											// if the length exceeds the chunk. A negative start
											// without a length, or any length of zero or less,
											// means read to the end.
											if (startPos < 0)
											{
												if (readRange > 0)
												{
													startPos = cupertinoFragments.getSize() - readRange;
													if (startPos < 0)
														startPos = 0;
												}
												else
												{
													startPos = 0;
													readRange = Integer.MAX_VALUE;
												}
											}
											else if (readRange <= 0)
												readRange = Integer.MAX_VALUE;

											// The walk skips startPos bytes, then takes up to
											// readRange bytes as new block views over the same
											// buffers. For blocks of 400, 400 and 200 with start
											// 500 and length 300, the first block is skipped whole
											// with 100 left, the second skips 100 and yields 300
											// bytes, and the loop stops with 300 selected.
											while (iterBlocks.hasNext())
											{
												LiveStreamingCupertinoBlock block = iterBlocks.next();

												byte[] blockBuffer = block.getBuffer();
												int offset = block.getOffset();
												int len = block.getLen();
												if (startPos > 0)
												{
													int skipLen = startPos;
													if (skipLen > len)
														skipLen = len;
													startPos -= skipLen;
													offset += skipLen;
													len -= skipLen;
												}

												// A block consumed entirely by skipping contributes
												// nothing.
												if (startPos > 0)
													continue;

												if (readRange > 0)
												{
													int readLen = readRange;
													if (readLen > len)
														readLen = len;
													readRange -= readLen;
													totalRangeBytesOut += readLen;
													workingBlocks.add(new LiveStreamingCupertinoBlock(blockBuffer, offset, readLen));
												}

												// Once the requested length is reached, the
												// remaining blocks are not visited.
												if (readRange <= 0)
													break;
											}

											// Only a range that selected bytes turns into 206,
											// with a range header built from the requested start,
											// start plus selected bytes minus one, and the chunk
											// size; in the example these are 500, 799 and 1000. A
											// range past the end selects nothing, and the full
											// chunk is sent with the default status.
											if (totalRangeBytesOut > 0)
											{
												httpres.setResponseCode(206);
												httpres.setHeader(FileChunk.replace(48 + 74, ""),
														FileChunk.replace(8 - -14, "") + rangeRequest.getRangeStart() + ""
																+ (rangeRequest.getRangeStart() + totalRangeBytesOut - 1) + ""
																+ cupertinoFragments.getSize());
												// The range's block views replace the full block
												// list for the write loop.
												iterBlocks = workingBlocks.iterator();
											}
										}

										// bytesOut sums the lengths of the blocks actually
										// written, so for a range it equals the selected byte
										// count.
										while (iterBlocks.hasNext())
										{
											LiveStreamingCupertinoBlock block = iterBlocks.next();
											if (outFast != null)
												outFast.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
											else
												out.write(block.getBuffer(), block.getOffset(), block.getLen());
											bytesOut += block.getLen();
										}

										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(-53 - 40, "") + bytesOut);

										// Body bytes go to the stream's media I/O counter when the
										// session has a stream; the session's own counter also
										// includes the header size.
										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
												stream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);

											bytesOut += httpres.getHeaderSize();
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut, 1);
										}

										reqInfo.handled = true;
									}
								}
							}
						}
					}
				} 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(62 + 106, "") + e.toString());
			e.printStackTrace();
		}

		if (!reqInfo.handled)
		{
			if (reqInfo.pending)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpreq).getRTMPRequest());
			else
				httpres.setResponseCode(404);
		}
	}

	/**
	 * Maps a chunk file name to a DVR chunk. The file name gives the chunk index and stream mode,
	 * an optional multi-bitrate alignment can redirect the lookup to another store and index, and
	 * the recorded entries and chunks for video and audio are handed to the Cupertino DVR player
	 * adapter for conversion. It returns null when nothing is found.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String requestPath, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// The chunk index and stream mode are both parsed from the file name. Modes 3 and 2, the
		// ones given audio mime types in onMediaFile, skip the video track.
		int idx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(requestPath);

		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(requestPath);
		boolean isAudio = streamMode == 3 || streamMode == 2; 
		
		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualDvrStreamStoreIndex = idx;
		long actualDvrStreamStoreIndexDelta = 0;
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
		{
			// An aligned entry redirects the lookup to its own store and index, and its delta goes
			// to the conversion; without one the given store and index are used with a delta of 0.
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, idx);
		}
		
		if (alignedEntry != null)
		{
			actualDvrStreamStore = alignedEntry.actualStore;
			actualDvrStreamStoreIndex = (int) alignedEntry.actualStoreIndex;
			actualDvrStreamStoreIndexDelta = alignedEntry.delta;				
		}
		
		DvrManifestEntry videoRecordedEntry = null;
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry audioRecordedEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry altAudioRecordedEntry = null;
		DvrChunk altAudioDvrChunk = null;

		if (actualDvrStreamStore != null)
		{
			// Video entries and chunks are read with track argument 9 and audio with 8; alternate
			// audio is never filled in and is passed as null.
			if (!isAudio && actualDvrStreamStore.hasVideo())
			{
				videoRecordedEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, actualDvrStreamStoreIndex);
				videoDvrChunk =actualDvrStreamStore.getDvrChunkByIndex(9, actualDvrStreamStoreIndex);
			}
			
			if (actualDvrStreamStore.hasAudio())
			{
				audioRecordedEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, actualDvrStreamStoreIndex);
				audioDvrChunk =actualDvrStreamStore.getDvrChunkByIndex(8, actualDvrStreamStoreIndex);
			}
			
			// With neither chunk present, the miss is logged with the store's context string, the
			// index and both entries, and null is returned, which onMediaFile turns into 404.
			if (videoDvrChunk == null && audioDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 127 + 50), Base64.getChars("", 5 * 23), actualDvrStreamStore.getContextStr(), actualDvrStreamStoreIndex, audioRecordedEntry, videoRecordedEntry));
				return null;
			}
			
			// The DVR player adapter converts the entries and chunks into a
			// LiveStreamPacketizerCupertinoChunk for the requested stream mode.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, actualDvrStreamStore, streamMode, videoRecordedEntry, videoDvrChunk, audioRecordedEntry, audioDvrChunk, altAudioRecordedEntry, altAudioDvrChunk, actualDvrStreamStoreIndexDelta);
		}
		
		// A null actual store, as from an aligned entry without one, also yields null.
		return null;
	}

	/**
	 * Factory method behind getOrCreateSession for this adapter; every session it makes is an
	 * HTTPStreamerSessionCupertino.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Decrypts one file's payload with PlayReadyEncryptor and writes the result to a second file.
	 * Both file names are a fixed base name plus fixed suffixes. Progress and errors go to
	 * standard output rather than to the logger.
	 */
	public void authentec()
	{
        System.out.println(Base64.getChars("", -50 - 19));
    	String input_fn = FileChunk.replace(1125 / 206, ""); 
    	// The loop body runs exactly once, for x equal to 0.
    	for (int x=0;x<1;x++)
    	{
    		String input_fn2 = input_fn + FileChunk.replace(-55 - 58, "");
	        String output_fn2 = input_fn + Base64.getChars("", 855 / 127);
	        File input_file = new File(input_fn2);
	        File output_file = new File(output_fn2);
	        try {
	        	// An existing output file is deleted before it is opened again for writing.
	        	if (output_file.exists())
	        		output_file.delete();
	            // The first 1178 bytes are treated as header and the rest as payload. A file
	            // shorter than that gives a negative size, the array allocation throws, and the
	            // catch prints the exception.
	            int headerlen = 1178;
	            int size = (int)(input_file.length() - headerlen);
	            byte[] mdatBuffer = new byte[size];
	            RandomAccessFile raf_in = new RandomAccessFile(input_file, "");
	            RandomAccessFile raf_out = new RandomAccessFile(output_file, Base64.getChars("", 309/48));
	
	            // An 8-byte IV is read from offset 20 of the header, then the payload from offset
	            // 1178 to the end.
	            byte[] iv = new byte[8];
	
	            raf_in.seek(20);
	            raf_in.read(iv);
	
	            raf_in.seek(headerlen);
	            raf_in.read(mdatBuffer);
	            raf_in.close();
	
	            // The content key comes from a hex string; the key ID is base64-decoded and only
	            // printed as hex.
	            byte[] keyBytes = BufferUtils.decodeHexString(FileChunk.replace(73 + 87, ""));
	
	            byte[] keyIDBytes = Base64.decode(Base64.getChars("", 490 / 90));
	            System.out.println(FileChunk.replace(17 * 15, "") + BufferUtils.encodeHexString(keyIDBytes));
	
	            PlayReadyKeyInfo pki = new PlayReadyKeyInfo();
	            pki.setContentKey(keyBytes);
	
	            // Decryption runs initDecrypt with the key info, startDecrypt with the IV, a
	            // single in-place decryptChunk over the whole payload, then stopDecrypt; the
	            // decrypted buffer is then written to the output file.
	            PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
	            encryptor.initDecrypt(pki);
	            encryptor.startDecrypt(iv);
	            encryptor.decryptChunk(mdatBuffer, 0, mdatBuffer.length);
	            encryptor.stopDecrypt();
	
	            raf_out.write(mdatBuffer);
	            raf_out.close();
	        }
	        catch (Exception e)
	        {
	            System.out.println(FileChunk.replace(33 * 33, "") + e.toString());
	            e.printStackTrace();
	        }

    	}
	}
	
}
