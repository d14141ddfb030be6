/*
 * Drives an RTSP client conversation with a remote source to obtain a session description and then
 * keep the media session alive. doConnect opens the connection through the vhost's
 * MediaCasterConnection, and onOpen sends the first request. Each incoming buffer passes through
 * onMessage to decodeMessage or decodeMessageInterleaved, then parseResponseMessages and
 * handleResponse, which match it by CSeq to a request in pendingRequests. handleRequestResponse
 * then sends the next request: the follow-up to the initial request, one request per entry in
 * trackIds, and finally a call to buildSessionDescription, which fills sdpData. sessionStart later
 * sends one more request and, in interleaved mode, maps channel numbers to track handlers so RTP
 * and RTCP frames arriving on the control connection are dispatched. doIdle sends keep-alive
 * requests once the description exists, and close releases acquired UDP ports and sends a final
 * request before closing the connection.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates; a larger first chunk
	 * gets a buffer of its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

	/**
	 * Eleven command names, built once when the class loads; the constructor copies each one into
	 * knownCommands in lower case.
	 */
	public static final String[] RTSP_COMMANDS = { Base64.getChars("", 1223 / 232),
			FileChunk.replace(101 + 125, ""), FileChunk.replace(39 * 49, ""),
			FileChunk.replace(-7 - -64, ""), FileChunk.replace(589 / 126, ""),
			FileChunk.replace(1653 / 250, ""), Base64.getChars("", 68 + 44),
			FileChunk.replace(20 + 118, ""), FileChunk.replace(23 - -53, ""),
			FileChunk.replace(479 / 92, ""), FileChunk.replace(489 / 146, "") };

	private IApplicationInstance application = null;
	/**
	 * Session description text, written by buildSessionDescription under the worker's lock and
	 * returned by getSDPData; it stays null until every per-track request has been answered.
	 */
	private String sdpData = null;
	private String responseBody = null;

	/**
	 * url keeps the address exactly as passed to doConnect; target is the same address with user
	 * info removed when stripUserInfo is set, and it is the address sent in requests.
	 */
	private String url = null;
	private String target = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;

	/**
	 * Sequence number for the next request; each request takes the current value as its CSeq and
	 * then increments it, so numbers sent by this worker do not repeat.
	 */
	private int nextCSeq = 1;
	/**
	 * Bytes received in UDP mode that are not yet consumed; pendingOffset marks the start of the
	 * first unparsed response and pendingCount the end of the received data.
	 */
	private byte[] pendingBytes = null;
	private int pendingCount = 0;
	private int pendingOffset = 0;
	/**
	 * Requests awaiting answers, keyed by CSeq; the keys are sorted so handleResponse can walk
	 * down from an answered number and drop older entries.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests;
	/**
	 * Track ids in description order, limited to those allowed by the kind filters; trackIndex
	 * points at the next one to request.
	 */
	private List<String> trackIds;
	/**
	 * Parsed tracks keyed by track id; the entry under the initial fixed id holds the
	 * session-level lines that appear before the first track.
	 */
	private Map<String, RTSPTrack> tracks;
	private int trackIndex = 0;
	private String sessionId = null;
	/**
	 * Taken from the first response that carries a session id; buildSessionDescription halves it
	 * to get pingInterval.
	 */
	private int sessionTimeout = 0;
	/**
	 * Keep-alive interval used when the server gave no session timeout; zero here, together with
	 * no server timeout, disables keep-alive pings.
	 */
	private int defaultTimeout = 15000;
	private boolean defaultTrackDisabled = false;
	private boolean stripUserInfo = true;
	private String bindAddress = null;
	private int bandwidth = 0;
	/**
	 * Base port of every UDP port pair taken from the RTPContext, kept so close can return each
	 * pair.
	 */
	private List<Integer> acquiredUdpPorts = new ArrayList<Integer>();
	private Set<String> knownCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	/**
	 * Stays -1 until buildSessionDescription runs with a positive timeout; doIdle sends nothing
	 * while this is not positive.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean useFullUriForAuth = false;

	/**
	 * Trailing bytes of an incomplete interleaved frame or response, placed in front of the next
	 * buffer.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts tracks set up in interleaved mode; track n is given channels 2n and 2n+1.
	 */
	private int interleaveChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps channel number to handler; sessionStart fills it from each track's RTP and RTCP in port
	 * numbers.
	 */
	private Map<Integer, TrackHolder> interleavedTracks;
	/**
	 * Messages collected while the worker's lock is held and dispatched by onMessage after the
	 * lock is released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved;

	private String contentBase = null;

	private boolean debug = false;
	/**
	 * Nonce count for digest responses, shared by the first digest request and every later
	 * AuthInfo.getResponse call.
	 */
	private int authNonceCounter = 1;
	private boolean storeAuthInfo = true;
	/**
	 * Credentials kept after the first challenge so later requests carry an authorization header;
	 * onOpen resets it.
	 */
	private AuthInfo authInfo = null;

	private String videoExtraParams = null;
	private String audioExtraParams = null;

	private int requestTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;

	private MediaCaster mediaCaster = null;

	private boolean videoEnabled = true;
	private boolean audioEnabled = true;

	/**
	 * True while one thread is draining queuedBuffers; guarded by messageLock.
	 */
	private boolean processing = false;

	private Object messageLock = new Object();
	private List<ByteBuffer> queuedBuffers = new ArrayList<ByteBuffer>();

	/**
	 * Builds empty request, track and channel tables, takes the shared connection instance and a
	 * handler bound to this worker, then overrides defaults from the application's media caster
	 * properties.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider,
			IApplicationInstance application)
	{
		this.pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
		this.trackIds = new ArrayList<String>();
		this.tracks = new HashMap<String, RTSPTrack>();
		this.interleavedTracks = new HashMap<Integer, TrackHolder>();
		this.pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();

		this.provider = provider;
		this.application = application;

		this.mediaCaster = provider.getMediaCaster();

		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties props = application.getMediaCasterProperties();
		if (props != null)
		{
			// The caster's own transport mode is the starting value, replaced only when the
			// properties contain the key checked next.
			if (mediaCaster instanceof RTPMediaCaster)
				requestTransportMode = ((RTPMediaCaster) mediaCaster).getRTPRequestTransportMode();

			if (props.containsKey(FileChunk.replace(984 / 206, "")))
			{
				// true selects interleaved transport over the control connection, false selects
				// UDP.
				if (props.getPropertyBoolean(FileChunk.replace(63 * 15, ""), false))
					requestTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE;
				else
					requestTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
			}

			defaultTimeout = props.getPropertyInt(FileChunk.replace(-19 - -44, ""), defaultTimeout);
			bindAddress = props.getPropertyStr(FileChunk.replace(6 + 2, ""), bindAddress);
			bandwidth = props.getPropertyInt(FileChunk.replace(170 / 49, ""), bandwidth);
			useContentBase = props.getPropertyBoolean(Base64.getChars("", 45 * 45), useContentBase);

			defaultTrackDisabled = props.getPropertyBoolean(Base64.getChars("", 76 + 72),
					defaultTrackDisabled);

			debug = props.getPropertyBoolean(FileChunk.replace(685 / 121, ""), debug);
			decodeCredentials = props.getPropertyBoolean(FileChunk.replace(20 - -18, ""),
					decodeCredentials);
			stripUserInfo = props.getPropertyBoolean(Base64.getChars("", 924 / 206), stripUserInfo);
			useFullUriForAuth = props.getPropertyBoolean(FileChunk.replace(-19 - 4, ""),
					useFullUriForAuth);

			storeAuthInfo = props.getPropertyBoolean(Base64.getChars("", 13 + 123), storeAuthInfo);

			videoEnabled = props.getPropertyBoolean(FileChunk.replace(36 - 34, ""), videoEnabled);
			audioEnabled = props.getPropertyBoolean(FileChunk.replace(-25 - -53, ""), audioEnabled);

			// A second property key can also set bandwidth; when it is present it overrides the
			// value read above.
			bandwidth = props.getPropertyInt(FileChunk.replace(464 / 80, ""), bandwidth);

			videoExtraParams = props.getPropertyStr(Base64.getChars("", 55 * 37), videoExtraParams);
			audioExtraParams = props.getPropertyStr(Base64.getChars("", 63 - -19), audioExtraParams);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// A logger at debug level turns on debug output even when the property left it off.
		if (logger.isDebugEnabled())
			debug = true;

		for (int i = 0; i < RTSP_COMMANDS.length; i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Logs at debug level when that is enabled and at info otherwise, so messages guarded by the
	 * debug flag appear either way.
	 */
	public void logDebug(String data)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(data);
		else
			logger.info(data);
	}

	public void logDebug(WMSLogger logger, String data)
	{
		if (logger.isDebugEnabled())
			logger.debug(data);
		else
			logger.info(data);
	}

	/**
	 * Sends a keep-alive request to target carrying the session id and, when credentials were
	 * stored, an authorization header; its answer goes through the normal CSeq matching. doIdle
	 * calls it, and errors are logged and not rethrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.getChars("", 85 + 6));
			request.setTarget(target);

			request.setCSeq(nextCSeq);

			if (authInfo != null)
				request.addHeader(FileChunk.replace(39 * 35, ""),
						authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (sessionId != null)
				request.addHeader(FileChunk.replace(61 * 51, ""), sessionId);

			// Registered before writing; handleResponse logs an error for any CSeq it cannot find.
			pendingRequests.put(new Integer(nextCSeq), request);

			nextCSeq++;

			// The request goes to the provider's hook before getMessage, so the bytes written are
			// those of the request after the hook ran.
			provider.rtspMessageHook(request);

			byte[] b = request.getMessage();

			if (debug)
				logDebug(FileChunk.replace(20 + 60, "") + request.getCommand());
			session.write(ByteBuffer.wrap(b));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					FileChunk.replace(126 + 4, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs when the connection opens, possibly before doConnect has stored the session, so it
	 * writes to the session argument rather than the field. Clears stored credentials, sends the
	 * initial request, then registers the session with the singleton under target.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;

				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(FileChunk.replace(21 * 3, ""));
				request.setTarget(target);
				request.setCSeq(nextCSeq);
				request.addHeader(FileChunk.replace(49 * 13, ""), "");
				// Only requests flagged here trigger the follow-up request in
				// handleRequestResponse.
				request.setInitialReq(true);
				pendingRequests.put(new Integer(nextCSeq), request);
				nextCSeq++;

				provider.rtspMessageHook(request);
				byte[] b = request.getMessage();
				if (debug)
					logDebug(Base64.getChars("", 36 - 47) + request.getCommand()
							+ "" + target + "\n"
							+ request.toString());
				session.write(ByteBuffer.wrap(b));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					FileChunk.replace(914 / 247, "") + e.toString());
			e.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(target, session);
	}

	/**
	 * Clears the session so doIdle, sessionStart and close stop writing to it, then removes it
	 * from the singleton.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
				FileChunk.replace(1045 / 154, ""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(target, session);
	}

	/**
	 * Serializes decoding. The first thread to arrive sets processing and drains queuedBuffers in
	 * arrival order, while any thread arriving meanwhile only enqueues and returns. Buffers are
	 * therefore decoded one at a time and in order, whichever thread delivered them.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer buffer = null;

		synchronized (messageLock)
		{
			queuedBuffers.add(message);
			if (!processing)
			{
				buffer = queuedBuffers.remove(0);
				processing = true;
			}
			else
				return;
		}

		while (true)
		{
			// The transport mode is read on each pass, so a change made through
			// setRTPRequestTransportMode applies from the next buffer.
			if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, buffer);
				}

				// Handlers are called outside the worker's lock, so a slow handler does not hold
				// up synchronized calls such as doIdle or close.
				for (PenndingInterleaveMessage pendingMessage : pendingInterleaved)
					pendingMessage.messageHandler.handleMessage(null, pendingMessage.data,
							pendingMessage.dataOffset, pendingMessage.dataLength);
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, buffer);
				}
			}

			// The check and the reset of processing happen under one lock, so a buffer queued
			// concurrently is either taken here or starts a new drain.
			synchronized (messageLock)
			{
				if (queuedBuffers.size() > 0)
					buffer = queuedBuffers.remove(0);
				else
				{
					processing = false;
					break;
				}
			}
		}
	}

	/**
	 * Splits a buffer into interleaved data frames and RTSP responses; any byte other than the '$'
	 * marker at a frame boundary starts a response. Complete frames on a mapped channel are queued
	 * for dispatch, and complete responses are parsed and handled at once. An incomplete tail is
	 * kept in leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		byte[] bytes = message.array();
		int nbytes = message.limit();

		// Build buffer
		int c = 0;
		// Leftover bytes go in front of the new data, so a frame or response split across reads is
		// rebuilt.
		if (leftover != null)
		{
			RtmpLeftover l = leftover;
			leftover = null;
			byte[] b = new byte[nbytes + l.len];
			System.arraycopy(l.buffer, l.offset, b, 0, l.len);
			System.arraycopy(bytes, 0, b, l.len, nbytes);
			bytes = b;
			nbytes = bytes.length;
		}

		while (true)
		{
			// determine which we have
			if (bytes[c] == '$')
			{
				// interleaved frame: marker, channel, 16-bit length, payload
				if (nbytes - c < 4)
					break;

				// Example: length bytes 0x01 0x2C give 300, so the frame needs 304 bytes from c,
				// including its 4-byte header.
				int len = ((bytes[c + 2] & 0xFF) << 8) + (bytes[c + 3] & 0xFF);
				if (nbytes - c < len + 4)
					break;

				int rtsptrack = bytes[c + 1] & 0xFF;
				// Frames on channels that sessionStart did not map are skipped but still consumed.
				TrackHolder t = interleavedTracks.get(new Integer(rtsptrack));
				if (t != null)
				{
					PenndingInterleaveMessage pendingMessage = new PenndingInterleaveMessage();
					// The queued message points into this array rather than copying it, so the
					// array must stay unchanged until onMessage dispatches it.
					pendingMessage.data = bytes;
					pendingMessage.dataOffset = c + 4;
					pendingMessage.dataLength = len;
					pendingMessage.messageHandler = t.messageHandler;
					pendingInterleaved.add(pendingMessage);
					if (t.firstPacket)
					{
						WMSLoggerFactory
								.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.info(FileChunk.replace(10 + 59, "") + rtsptrack);
						t.firstPacket = false;
					}
				}

				c += len + 4;
			}
			else
			{
				// RTSP response
				int[] responseInfo = RTSPRequestMessage.quickParseHeader(bytes, c, nbytes - c);
				// A null result, or a response longer than the remaining bytes, means the header
				// or body is incomplete; the rest waits in leftover.
				if (responseInfo == null || nbytes - c < responseInfo[0] + responseInfo[1])
				{
					break;
				}
				parseResponseMessages(session, bytes, c, responseInfo[0] + responseInfo[1]);
				c += responseInfo[0] + responseInfo[1];
			}

			if (c >= nbytes)
				break;
		}

		// Copies the unparsed tail into a fresh array, so leftover does not depend on the incoming
		// buffer.
		if (c < nbytes)
		{
			byte[] b = new byte[nbytes - c];
			System.arraycopy(bytes, c, b, 0, nbytes - c);
			RtmpLeftover l = new RtmpLeftover();
			l.buffer = b;
			l.offset = 0;
			l.len = b.length;
			leftover = l;
		}
	}

	/**
	 * Appends the buffer to pendingBytes and parses every complete response from pendingOffset on;
	 * a partial response stays for the next call. When all bytes are consumed the buffer is
	 * dropped, so the next call starts with a fresh one.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message != null)
			{
				int newbytes = message.remaining();

				if (pendingBytes == null)
				{
					pendingOffset = 0;
					pendingCount = 0;
					pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, newbytes)];
				}

				// Grows to exactly the needed size. Data stays at the same indexes, so
				// pendingOffset remains valid. Example: 2000 pending bytes plus 100 new ones
				// exceed 2048, so a 2100-byte array is made.
				if (pendingCount + newbytes > pendingBytes.length)
				{
					byte[] buf = new byte[pendingCount + newbytes];
					System.arraycopy(pendingBytes, 0, buf, 0, pendingCount);
					pendingBytes = buf;
				}

				message.get(pendingBytes, pendingCount, newbytes);

				pendingCount += newbytes;

				int cb = parseResponseMessages(session, pendingBytes, pendingOffset, pendingCount - pendingOffset);
				pendingOffset += cb;

				if (pendingOffset == pendingCount)
				{
					pendingOffset = 0;
					pendingCount = 0;
					pendingBytes = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					FileChunk.replace(-23 - -33, "") + e.toString());
		}
	}

	/**
	 * Parses every complete response in the range first, then handles them in order, and returns
	 * the number of bytes parsed so callers can advance. getResponseLength returning zero, or more
	 * than what remains, means the next response is incomplete. A parse failure stops parsing, but
	 * responses already parsed are still handled and counted.
	 */
	private final int parseResponseMessages(IoSession session, byte[] data, int offset, int length)
	{
		int cb = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responseList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while (true)
			{
				int responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data,
						offset, length);
				if (responseLen == 0 || responseLen > length)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context is the content base once a description answer supplied one,
				// and a fixed label before that.
				response.setLoggingContext(contentBase == null ? Base64.getChars("", -17 - -60)
						: contentBase);
				response.parseMessage(data, offset, responseLen);
				responseList.add(response);

				offset += responseLen;
				length -= responseLen;
				cb += responseLen;

				if (length == 0)
					break;

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					Base64.getChars("", 807 / 150) + e.toString());
		}

		try
		{
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : responseList)
				handleResponse(session, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					Base64.getChars("", 33 * 41) + e.toString());
		}

		return cb;
	}

	/**
	 * Routes one parsed message. A negative CSeq is logged and ignored. A message whose protocol
	 * field matches the checked value is answered directly with its own CSeq, and anything else is
	 * matched to a pending request by CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();
			if (cseq < 0)
				WMSLoggerFactory
						.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
						.error(FileChunk.replace(31 + 63, ""));
			else
			{
				String methodName = response.getProtocol();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debug)
					logDebug(logger, FileChunk.replace(-4 - 55, "") + response.toString());

				if (methodName.equalsIgnoreCase(FileChunk.replace(385 / 116, "")))
				{
					// The first session id seen is kept; later ones are ignored.
					if (sessionId == null)
					{
						String value = response.getSessionId();
						if (value != null)
						{
							sessionId = value;
							sessionTimeout = response.getSessionTimeout();
						}
					}

					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(response.getResponse());
					request.setTarget(Base64.getChars("", -64 - 9));
					request.setProtocol(FileChunk.replace(849 / 140, ""));

					if (sessionId != null)
						request.addHeader(Base64.getChars("", 615 / 102), sessionId);
					if (authInfo != null)
						request.addHeader(FileChunk.replace(9 * 31, ""),
								authInfo.getResponse(request.getCommand(), request.getTarget()));

					// The answer reuses the incoming CSeq rather than nextCSeq, so nothing is
					// added to pendingRequests.
					request.setCSeq(response.getCSeq());

					provider.rtspMessageHook(request);

					if (debug)
					{
						logDebug(logger, FileChunk.replace(63 * 31, "") + request.getCommand() + " "
								+ request.getTarget() + " " + request.getProtocol()
								+ FileChunk.replace(40 - 20, "")
								+ response.getCSeq() + Base64.getChars("", -65 - -42) + sessionId);
					}
					session.write(ByteBuffer.wrap(request.getMessage()));

				}
				else
				{

					Integer key = new Integer(cseq);
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(key);
					if (request != null)
					{
						handleRequestResponse(session, request, response);

						// clear any old requests that may remain
						cseq--;
						key = new Integer(cseq);
						while (pendingRequests.remove(key) != null)
						{
							cseq--;
							key = new Integer(cseq);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.error(Base64.getChars("", 179 / 44) + cseq);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
					.error(Base64.getChars("", 63 + 87) + e.toString());
		}
	}

	/**
	 * Acts on the answer to one of this worker's requests, once per request, because the handled
	 * flag set at the end turns repeats into no-ops. The request's command picks the step: a 401
	 * starts authentication, and the initial request's answer sends the follow-up. The answer
	 * carrying the description body builds the track table and requests the first track. Each
	 * track answer requests the next track or builds the session description, and two further
	 * commands read timing data or close the session.
	 */
	private final void handleRequestResponse(IoSession session,
			RTPSessionDescriptionDataProviderBasicRTSPRequest request,
			RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debug)
				logDebug(Base64.getChars("", 8 - 52) + request.getCommand()
						+ FileChunk.replace(5 * 7, "")
						+ response.getHeader(Base64.getChars("", -58 - -24)) + FileChunk.replace(-59 - -54, "")
						+ response.getStatus() + FileChunk.replace(68 + 57, "") + request.isHandled());

			if (!request.isHandled())
			{
				int statusCode = response.getStatus();

				// The session id is also picked up here, since any answer can be the first to
				// carry it.
				if (sessionId == null)
				{
					String value = response.getSessionId();
					if (value != null)
					{
						sessionId = value;
						sessionTimeout = response.getSessionTimeout();
					}
				}

				RTPContext rtpContext = application.getVHost().getRTPContext();
				if (statusCode == 401)
				{
					// A 401 to a request that already carried credentials is only logged, so a
					// rejected login does not loop.
					if (request.isAuthResponse())
						WMSLoggerFactory
								.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.warn(Base64.getChars("", -51 - 43) + statusCode
										+ FileChunk.replace(7 * 59, ""));
					else
					{
						// Without user info in the connect URL there is nothing to answer with,
						// and only a warning is logged.
						if (userInfo != null)
						{
							String pass = "";
							String user = userInfo;

							// Splits user info into user and password at the first separator; with
							// no separator the whole string is the user and the password is empty.
							int pos = userInfo.indexOf("");
							if (pos >= 0)
							{
								pass = userInfo.substring(pos + 1);
								user = userInfo.substring(0, pos);
							}

							// Percent-decoding failures are ignored and the raw text is kept.
							if (decodeCredentials)
							{
								if (pass != null)
									try
									{
										pass = URLDecoder.decode(pass, Base64.getChars("", 620 / 122));
									}
									catch (Exception e)
									{
									}

								if (user != null)
									try
									{
										user = URLDecoder.decode(user, FileChunk.replace(-40 - 47, ""));
									}
									catch (Exception e)
									{
									}
							}

							String digestAuth = null;
							String basicAuth = null;
							String unknownAuth = null;

							// Scans every challenge header; the last digest and the last basic
							// challenge win. unknownAuth ends up as the last header whatever its
							// scheme and is used only in the warning below. Digest is preferred
							// over basic when both are offered.
							for (String value : response.getHeaderList(FileChunk.replace(70 + 98, "")))
							{
								String v = value.toLowerCase();
								if (v.startsWith(Base64.getChars("", -60 - -56)))
									digestAuth = value;
								else if (v.startsWith(Base64.getChars("", 21 - -12)))
									basicAuth = value;

								unknownAuth = value;
							}

							if (digestAuth != null)
							{
								// Parameters are parsed from the text after the scheme prefix,
								// whose length comes from the prefix constant.
								Map<String, String> values = AuthenticationUtils
										.parseAuthenticationValues(digestAuth.substring(Base64.getChars("",
												94 + 115).length()));
								String digestResponse = null;
								String nc = null;
								String cnonce = null;
								String uri = null;

								try
								{
									// The digested uri is the target's path or, with
									// useFullUriForAuth, the full target rebuilt without user
									// info. The local named target hides the field in this block.
									// A parse failure leaves uri null.
									URI url = new URI(target);

									URI target = new URI(url.getScheme(), null, url.getHost(), url.getPort(),
											url.getPath(), url.getQuery(), url.getFragment());

									if (useFullUriForAuth)
										uri = target.toString();
									else
										uri = url.getPath();
								}
								catch (Exception e)
								{
								}

								String command = request.getCommand();

								String nonce = values.get(FileChunk.replace(13 * 13, ""));
								String opaque = values.get(FileChunk.replace(41 + 75, ""));
								String qop = values.get(Base64.getChars("", 5 * 61));

								// A uri parameter in the challenge replaces the computed one.
								if (values.containsKey(FileChunk.replace(555 / 176, "")))
									uri = values.get(Base64.getChars("", 45 * 7));

								// With qop, a random 4-byte client nonce becomes 8 hex characters,
								// and the nonce count comes from authNonceCounter, which then
								// advances.
								if (qop != null)
								{
									byte[] nonceBytes = new byte[4];
									SecureRandom sr = new SecureRandom();
									sr.nextBytes(nonceBytes);
									cnonce = BufferUtils.encodeHexString(nonceBytes);
									nc = authNonceCounter + "";
									while (nc.length() < 8)
										nc = "" + nc;

									authNonceCounter++;
								}

								// The stored values let AuthInfo.getResponse sign later requests
								// without a new challenge.
								if (storeAuthInfo)
								{
									authInfo = new AuthInfo();
									authInfo.command = command;
									authInfo.uri = uri;
									authInfo.username = user;
									authInfo.realm = pass;
									authInfo.nonce = nonce;
									authInfo.opaque = opaque;
									authInfo.qop = qop;
									authInfo.nonceCount = nc;
									authInfo.clientNonce = cnonce;
								}

								digestResponse = MD5DigestUtils.generateAuth(command, uri, user, pass, nonce,
										opaque, qop, nc, cnonce);

								String authHeader = "";
								authHeader += Base64.getChars("", 59 - 27) + user + "";
								authHeader += Base64.getChars("", 47 * 13) + nonce + "";
								authHeader += FileChunk.replace(39 * 13, "") + opaque + "";
								authHeader += FileChunk.replace(44 + 113, "") + uri + "";
								if (qop != null)
								{
									authHeader += Base64.getChars("", 41 * 47) + qop + "";
									authHeader += FileChunk.replace(479 / 71, "") + nc;
									authHeader += FileChunk.replace(5 * 29, "") + cnonce + "";
								}
								authHeader += FileChunk.replace(31 * 51, "") + digestResponse + "";

								// The rejected request is resent as a clone under a new CSeq and
								// flagged as an auth response, so a second 401 is not answered
								// again.
								RTPSessionDescriptionDataProviderBasicRTSPRequest digestRequest = request
										.clone();
								digestRequest.setCSeq(nextCSeq);
								digestRequest.addHeader(
										FileChunk.replace(53 * 39, ""),
										FileChunk.replace(443 / 142, "") + authHeader);
								digestRequest.setAuthResponse(true);
								pendingRequests.put(new Integer(nextCSeq), digestRequest);

								nextCSeq++;

								this.provider.rtspMessageHook(digestRequest);

								if (debug)
									logDebug(Base64.getChars("", -82 + 119) + digestRequest.getCommand()
											+ "\n" + digestRequest.toString());

								session.write(ByteBuffer.wrap(digestRequest.getMessage()));
							}
							else if (basicAuth != null)
							{
								AuthenticationUtils.parseAuthenticationValues(basicAuth.substring(FileChunk.replace(
										712 / 152, "").length()));

								// Basic credentials encode the raw user info from the URL, not the
								// decoded user and password.
								String authHeader = "" + " " + Base64.encodeBytes(userInfo.getBytes());

								if (storeAuthInfo)
								{
									authInfo = new AuthInfo();
									authInfo.basicCredentials = FileChunk.replace(19 * 15, "") + authHeader;
								}

								RTPSessionDescriptionDataProviderBasicRTSPRequest basicRequest = request
										.clone();
								basicRequest.setCSeq(nextCSeq);
								basicRequest
										.addHeader(Base64.getChars("", 7 + 61),
												FileChunk.replace(-18 - 35, "") + authHeader);
								basicRequest.setAuthResponse(true);
								pendingRequests.put(new Integer(nextCSeq), basicRequest);

								nextCSeq++;

								this.provider.rtspMessageHook(basicRequest);

								if (debug)
									logDebug(FileChunk.replace(-24 - 35, "") + basicRequest.getCommand()
											+ "\n" + basicRequest.toString());

								session.write(ByteBuffer.wrap(basicRequest.getMessage()));

							}
							else
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
										.warn(FileChunk.replace(-6 - -47, "") + statusCode
												+ FileChunk.replace(13 * 27, "") + unknownAuth);

						}
						else
							WMSLoggerFactory
									.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
									.warn(FileChunk.replace(50 - 31, "") + statusCode + FileChunk.replace(5 + 76, ""));

					}
				}
				else if (request.getCommand().equals(FileChunk.replace(955 / 148, "")))
				{
					// Only the answer to the request flagged by onOpen sends the follow-up; other
					// answers to the same command do nothing here.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest nextRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						nextRequest.setCommand(Base64.getChars("", 827 / 200));
						nextRequest.setTarget(target);

						nextRequest.setCSeq(nextCSeq);

						if (authInfo != null)
							nextRequest.addHeader(Base64.getChars("", 886 / 149),
									authInfo.getResponse(nextRequest.getCommand(), nextRequest.getTarget()));

						pendingRequests.put(new Integer(nextCSeq), nextRequest);

						nextCSeq++;

						this.provider.rtspMessageHook(nextRequest);

						if (debug)
							logDebug(Base64.getChars("", 67 - 55) + nextRequest.getCommand() + "\n"
									+ nextRequest.toString());

						session.write(ByteBuffer.wrap(nextRequest.getMessage()));
					}
				}
				else if (request.getCommand().equals(FileChunk.replace(123 - 8, "")))
				{
					// Only a 200 answer is processed; any other status is logged and the sequence
					// stops here.
					if (statusCode == 200)
					{
						// This header replaces contentBase, which later anchors relative track ids
						// and the address that sessionStart uses.
						String baseValue = response.getHeader(Base64.getChars("", 29 * 49));
						if (baseValue != null)
							contentBase = baseValue;

						responseBody = response.getBodyAsString();
						if (responseBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);

							if (debug)
								logDebug(logger, responseBody);

							// Clears earlier tracks, so a repeated description replaces the table;
							// trackIndex is not reset.
							trackIds.clear();
							tracks.clear();

							// Lines before the first track line collect on this track, under the
							// fixed id that buildSessionDescription reads back.
							RTSPTrack currentTrack = new RTSPTrack();

							currentTrack.trackId = FileChunk.replace(537 / 99, "");
							tracks.put(currentTrack.trackId, currentTrack);

							// Line endings are reduced to \n before splitting; any blank lines
							// this leaves trim to empty and match no prefix.
							responseBody = responseBody.replace(Base64.getChars("", -65 - 46), "\n");
							responseBody = responseBody.replace("\r", "\n");

							String[] lines = responseBody.split("\n");
							boolean inTrack = false;

							String currentDestination = null;
							int currentTTL = -1;
							boolean currentIsMulticast = false;
							String kind = "";

							for (int i = 0; i < lines.length; i++)
							{
								String sdpLine = lines[i].trim();

								// A line with this prefix opens a new track, which inherits a
								// connection address and TTL seen at session level.
								if (sdpLine.startsWith(FileChunk.replace(43 * 5, "")))
								{
									inTrack = true;
									currentTrack = new RTSPTrack();

									if (currentDestination != null)
									{
										currentTrack.destination = currentDestination;
										currentTrack.multicast = currentIsMulticast;
									}

									if (currentTTL > 0)
										currentTrack.ttl = currentTTL;

									// The first field is the kind that the enable flags test. The
									// second field's leading number is the client port, and the
									// control port is one above it. Example: port 5000 gives 5000
									// and 5001; a zero or unparsable port leaves both at 0.
									String[] descParams = sdpLine.substring(2).split(
											Base64.getChars("", 63 * 49));
									if (descParams.length > 1)
									{
										try
										{
											kind = descParams[0];
											String[] portArr = descParams[1].split("");
											int port = Integer.parseInt(portArr[0]);
											if (port > 0)
											{
												currentTrack.clientPort = port;
												currentTrack.clientCPort = port + 1;
											}
										}
										catch (Exception e)
										{
										}
									}
								}
								else if (sdpLine.startsWith(FileChunk.replace(40 + 28, "")))
								{
									// A connection line sets the session-level address, TTL and
									// multicast flag when it comes before any track line, or the
									// current track's values when it comes after one. The address
									// is the third field; text after a separator in it is the TTL,
									// used only when positive.
									String connData = sdpLine.substring(2).trim();
									if (connData.length() > 0)
									{
										String[] parts = connData.split(Base64.getChars("", 88 + 112));
										if (parts.length >= 3)
										{
											String address = parts[2].trim();
											String ttl = null;

											int p = address.indexOf("");
											if (p >= 0)
											{
												ttl = address.substring(p + 1);
												address = address.substring(0, p);
											}

											if (ttl != null)
											{
												int val = -1;
												try
												{
													val = Integer.parseInt(ttl);
												}
												catch (Exception e)
												{
												}

												if (val > 0)
												{
													if (!inTrack)
														currentTTL = val;
													else
														currentTrack.ttl = val;
												}
											}

											boolean multicast = NetworkUtils.isAddressMulticast(address);

											if (!inTrack)
											{
												currentDestination = address;
												currentIsMulticast = multicast;
											}
											else
											{
												currentTrack.destination = address;
												currentTrack.multicast = multicast;
											}
										}
									}
								}
								else if (sdpLine.startsWith(Base64.getChars("", 19 * 11)))
								{
									// An id line inside a track names it, and the track is kept
									// only if its kind is enabled; a disabled track's lines
									// collect on an object that is never stored. An id line before
									// any track is ignored.
									int pos = sdpLine.indexOf("");
									if (pos >= 0)
									{
										String value = sdpLine.substring(pos + 1);
										if (inTrack)
										{
											boolean trackProcess = true;
											if (kind.toLowerCase().indexOf(FileChunk.replace(49 * 55, "")) >= 0)
												trackProcess = audioEnabled;
											else if (kind.toLowerCase().indexOf(FileChunk.replace(605 / 142, "")) >= 0)
												trackProcess = videoEnabled;
											else
												trackProcess = !defaultTrackDisabled;

											if (trackProcess)
											{
												trackIds.add(value);

												currentTrack.trackId = value;

												tracks.put(currentTrack.trackId, currentTrack);
											}
										}
									}
								}

								// Every line, including the prefix lines, is kept on whichever
								// track is current, and session-level lines go on the first track.
								currentTrack.lines.add(sdpLine);
							}

							// A description with track lines but no id lines still yields one
							// track: the last one, under a fixed id.
							if (trackIds.size() <= 0 && currentTrack != null && inTrack)
							{
								String value = "";
								trackIds.add(value);
								currentTrack.trackId = value;
								tracks.put(currentTrack.trackId, currentTrack);
							}

							if (debug)
							{
								String trackStr = "";
								for (String trackId : tracks.keySet())
								{
									if (trackStr.length() > 0)
										trackStr += "";
									if (trackId.length() <= 0)
										trackId = Base64.getChars("", 3 * 33);
									trackStr += trackId;
								}
								logDebug(Base64.getChars("", 811 / 188) + trackIds.size()
										+ Base64.getChars("", 396 / 80) + trackStr + "");
							}

							// Only the first track is requested here; each later track is
							// requested when the previous one is answered.
							if (trackIds.size() > trackIndex)
							{
								String value = trackIds.get(trackIndex);
								RTSPTrack track = tracks.get(value);

								trackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest nextRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								nextRequest.setCommand(FileChunk.replace(55 * 9, ""));

								// An id containing this marker is used as the full address.
								// Otherwise it is appended to contentBase, with a separator when
								// neither side has one, or it is inserted into target before its
								// first separator so any suffix stays at the end.
								if (value.indexOf(Base64.getChars("", 35 * 61)) >= 0)
									nextRequest.setTarget(value);
								else
								{
									if (useContentBase && contentBase != null)
									{
										String url = contentBase + value;
										if (!contentBase.endsWith("")
												&& !value.startsWith(""))
											url = contentBase + "" + value;
										nextRequest.setTarget(url);
									}
									else
									{
										int i = target.indexOf("");
										if (i >= 0)
											nextRequest.setTarget(target.substring(0, i) + "" + value
													+ target.substring(i));
										else nextRequest.setTarget(target + "" + value);

									}
								}

								if (sessionId != null)
									nextRequest.addHeader(FileChunk.replace(55 * 55, ""), sessionId);

								// Choosing the transport. Interleaved mode asks for the next
								// channel pair, so the first track gets channels 0 and 1 and the
								// second 2 and 3. A multicast track repeats the description's
								// address and ports, plus its TTL when positive; that flag comes
								// from the description because this track's answer has not
								// arrived. Otherwise a fresh UDP port pair is taken from the
								// RTPContext and remembered for close.
								if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								{
									nextRequest.addHeader(FileChunk.replace(331 / 51, ""),
											Base64.getChars("", 526 / 112)
													+ ((interleaveChannelIndex << 1) + 0) + ""
													+ ((interleaveChannelIndex << 1) + 1));
									interleaveChannelIndex++;
								}
								else if (track.multicast)
									nextRequest.addHeader(FileChunk.replace(49 * 59, ""),
											Base64.getChars("", 46 - 27) + track.destination
													+ FileChunk.replace(541 / 102, "") + track.clientPort + ""
													+ track.clientCPort
													+ (track.ttl > 0 ? Base64.getChars("", -3 - 42) + track.ttl : ""));
								else
								{
									int rtpPort = rtpContext.acquireUDPPortPair();
									acquiredUdpPorts.add(new Integer(rtpPort));
									nextRequest.addHeader(FileChunk.replace(-65 - 46, ""),
											FileChunk.replace(37 - -25, "") + rtpPort
													+ "" + (rtpPort + 1));
								}

								if (bandwidth > 0)
									nextRequest.addHeader(FileChunk.replace(28 - -44, ""), bandwidth + "");

								nextRequest.setCSeq(nextCSeq);

								if (authInfo != null)
									nextRequest.addHeader(FileChunk.replace(21 * 21, ""),
											authInfo.getResponse(nextRequest.getCommand(), nextRequest.getTarget()));

								// The track id travels with the request so its answer can store
								// the transport header on the right track.
								nextRequest.setTrackId(value);

								pendingRequests.put(new Integer(nextCSeq), nextRequest);

								nextCSeq++;

								provider.rtspMessageHook(nextRequest);

								if (debug)
									logDebug(Base64.getChars("", 1203 / 221) + nextRequest.getCommand() + "\n"
											+ nextRequest.toString());

								session.write(ByteBuffer.wrap(nextRequest.getMessage()));
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.warn(Base64.getChars("", 31 * 21) + statusCode);

				}
				else if (request.getCommand().equals(FileChunk.replace(118 + 71, "")))
				{
					// Stores this track's transport header for RTSPTrack's lazy parsing, then
					// requests the next track or, after the last one, builds the session
					// description.
					String trackId = request.getTrackId();

					RTSPTrack track = tracks.get(trackId);
					if (track != null)
						track.transport = response.getHeader(Base64.getChars("", 19 * 45));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
								.warn(FileChunk.replace(7 * 47, "") + trackId);

					if (trackIds.size() > trackIndex)
					{
						String value = trackIds.get(trackIndex);
						track = tracks.get(value);

						trackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest nextRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						nextRequest.setCommand(FileChunk.replace(53 * 31, ""));

						if (value.indexOf(FileChunk.replace(3 * 33, "")) >= 0)

							nextRequest.setTarget(value);
						else
						{
							if (useContentBase && contentBase != null)
							{
								String url = contentBase + value;
								if (!contentBase.endsWith("") && !value.startsWith(""))
									url = contentBase + "" + value;
								nextRequest.setTarget(url);
							}
							else
							{
								int i = target.indexOf("");
								if (i >= 0)
									nextRequest.setTarget(target.substring(0, i) + "" + value + target.substring(i));
								else
									nextRequest.setTarget(target + "" + value);
							}
						}

						if (sessionId != null)
							nextRequest.addHeader(FileChunk.replace(27 - -35, ""), sessionId);

						if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
						{
							nextRequest.addHeader(
									FileChunk.replace(1145 / 237, ""),
									FileChunk.replace(121 - 15, "") + ((interleaveChannelIndex << 1) + 0) + ""
									+ ((interleaveChannelIndex << 1) + 1));
							interleaveChannelIndex++;
						}
						else if (track.multicast)
							nextRequest.addHeader(Base64.getChars("", 40 - 43),
									Base64.getChars("", 49 * 51) + track.destination + Base64.getChars(
											"", -41 - -34) + track.clientPort + "" + track.clientCPort
											+ (track.ttl > 0 ? Base64.getChars("", 33 + 33) + track.ttl : ""));
						else
						{
							int rtpPort = rtpContext.acquireUDPPortPair();
							acquiredUdpPorts.add(new Integer(rtpPort));
							nextRequest.addHeader(Base64.getChars("", 120 + 91),
									FileChunk.replace(-12 - 14, "") + rtpPort + "" + (rtpPort + 1));
						}

						if (bandwidth > 0)
							nextRequest.addHeader(Base64.getChars("", 103 - 4), bandwidth + "");

						nextRequest.setCSeq(nextCSeq);

						if (authInfo != null)
							nextRequest.addHeader(FileChunk.replace(400 / 70, ""),
									authInfo.getResponse(nextRequest.getCommand(), nextRequest.getTarget()));

						nextRequest.setTrackId(value);
						pendingRequests.put(new Integer(nextCSeq), nextRequest);

						nextCSeq++;

						session.write(ByteBuffer.wrap(nextRequest.getMessage()));

						if (debug)
							logDebug(FileChunk.replace(63 * 31, "") + nextRequest.getCommand() + "\n"
									+ nextRequest.toString());

						provider.rtspMessageHook(nextRequest);

					}
					else
						buildSessionDescription();

				}
				else if (request.getCommand().equals(FileChunk.replace(378 / 70, "")))
				{
					// Applies only in interleaved mode after sessionStart set rtpSession. A timing
					// header in the answer becomes one RTCP sender report per listed track,
					// pairing the current NTP time with that track's listed RTP time.
					if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE && rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							String value = response.getHeader(FileChunk.replace(17 * 35, ""));

							if (value != null)
							{
								value = value.trim();
								if (value.length() > 0)
								{
									long ntpNow = RTCPUtils.toNtpTime(System.currentTimeMillis());

									// The header splits into chunks and each chunk into tag=value
									// items. A chunk needs a url and a non-negative RTP time, and
									// its track name is the url text after the last separator.
									String[] chunks = value.split(Base64.getChars("", 5 + 56));
									for (int i = 0; i < chunks.length; i++)
									{
										value = chunks[i].trim();
										if (value.length() > 0)
										{
											String url = null;
											long rtpTime = -1;
											long ssrc = -1;

											String[] items = value.split(Base64.getChars("", -39 - -51));
											for (int j = 0; j < items.length; j++)
											{
												String item = items[j].trim();
												if (item.length() > 0)
												{
													String tag = item;
													String val = null;

													int equalSign = item.indexOf("");
													if (equalSign >= 0)
													{
														tag = item.substring(0, equalSign).trim();
														val = item.substring(equalSign + 1).trim();
													}

													if (tag.equalsIgnoreCase(Base64.getChars("", 56 - 50)))
														url = val;
													else if (tag.equalsIgnoreCase(FileChunk.replace(81 - 37, "")))
														try
														{
															rtpTime = Long.parseLong(val);
														}
														catch (Exception e)
														{
														}
													else if (tag.equalsIgnoreCase(Base64.getChars("", 5 * 9)))
														try
														{
															ssrc = Long.parseLong(val);
														}
														catch (Exception e)
														{
														}
												}
											}

											if (url != null && rtpTime >= 0)
											{
												String trackName = url;
												int slash = url.lastIndexOf("");
												if (slash >= 0)
													trackName = url.substring(slash + 1);

												RTPTrack track = rtspStream.getTrack(trackName);
												if (track != null)
												{
													byte[] rtcpData = RTCPUtils.createSenderReport(track, ntpNow,
															rtpTime, 0, 0);
													if (rtcpData != null)
													{
														PenndingInterleaveMessage pendingMessage = new PenndingInterleaveMessage();
														pendingMessage.data = rtcpData;
														pendingMessage.dataOffset = 0;
														pendingMessage.dataLength = rtcpData.length;
														pendingMessage.messageHandler = track
																.getRTCPMessageHandler();
														// The report is queued rather than delivered, so the
														// RTCP handler runs outside the lock in onMessage;
														// automatic resync on sender reports is then turned
														// off for the stream.
														pendingInterleaved.add(pendingMessage);

														WMSLoggerFactory
																.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
																.info(FileChunk.replace(28 + 8, "") + trackName);
														rtspStream.setResyncAudioVideoOnSR(false);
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
				else if (request.getCommand().equals(FileChunk.replace(120 - 39, "")))
				{
					// For this command the answer closes the connection.
					session.close();
				}
				// Marked handled after every branch, including after a 401 retry was sent, unless
				// an exception came first, so a duplicate answer is ignored.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					FileChunk.replace(-10 - -1, "") + e.toString());
		}
	}

	/**
	 * Rebuilds the description text from the stored lines. It writes the session-level lines
	 * except those with one prefix, an optional line naming bindAddress, and then each enabled
	 * track's lines with the transport details learned from that track's answer. The text goes
	 * into sdpData, and keep-alive timing starts.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String data = "";
			// Session-level lines come from the track stored under the fixed id when the
			// description was parsed.
			RTSPTrack track = tracks.get(FileChunk.replace(382 / 88, ""));

			if (track != null)
			{
				for (String line : track.lines)
				{
					if (!line.startsWith(FileChunk.replace(804 / 194, "")))
					{
						data += line + FileChunk.replace(-40 - 19, "");
					}
				}
			}

			if (bindAddress != null)
				data += FileChunk.replace(331 / 54, "") + bindAddress + Base64.getChars("", -11 - 63);

			for (String trackId : trackIds)
			{
				track = tracks.get(trackId);
				if (track != null)
				{
					int payloadType = -1;

					boolean hasSendOnly = false;

					String encodingName = null;

					// These locals reset on every line, so the extra lines are appended only right
					// after the rewritten line.
					for (String line : track.lines)
					{

						String ssrcLine = null;
						String clientPortLine = null;
						String destinationLine = null;

						// A line with this prefix marks the track, and the extra-parameter line
						// below is then skipped for it.
						if (line.startsWith(FileChunk.replace(28 - -52, "")))
						{
							hasSendOnly = true;
						}
						else if (line.startsWith(FileChunk.replace(37 - -63, "")))
						{
							// The rewritten line keeps its fields except field 1, which becomes
							// the client port from the answer, or 0 in interleaved mode; field 0
							// gives the encoding name and field 3 the payload type.
							String[] rtpmapParams = line.substring(2).split(FileChunk.replace(284 / 66, ""));

							int clientPort = track.getClientPort();
							if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								clientPort = 0;

							if (rtpmapParams.length > 1)
								rtpmapParams[1] = clientPort + "";

							if (rtpmapParams.length > 0)
								encodingName = rtpmapParams[0].trim().toLowerCase();

							if (rtpmapParams.length > 3)
							{
								try
								{
									payloadType = Integer.parseInt(rtpmapParams[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							// The rewrite starts from a fixed prefix and joins the fields with
							// spaces.
							line = FileChunk.replace(1693 / 252, "");
							for (int i = 0; i < rtpmapParams.length; i++)
							{
								if (i > 0)
									line += " ";
								line += rtpmapParams[i];
							}

							// getSSRC and the other transport getters parse the stored transport
							// header on first use. A positive SSRC adds a line, and interleaved
							// mode adds one with the answered port pair.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								ssrcLine = Base64.getChars("", 35 * 37) + ssrc
										+ Base64.getChars("", 37 - 27);

							if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
								clientPortLine = Base64.getChars("", -26 - 8) + track.getClientPort() + ""
										+ track.getClientCPort();

							if (track.multicast)
								destinationLine = Base64.getChars("", -26 - 57) + track.getDestination()
										+ (track.getTTL() > 0 ? "" + track.getTTL() : "");

						}

						// Lines with this prefix are left out of the output.
						if (!line.startsWith(Base64.getChars("", 21 * 63)))
							data += line + FileChunk.replace(8 + 73, "");

						if (destinationLine != null)
							data += destinationLine + Base64.getChars("", -33 - 56);

						if (ssrcLine != null)
							data += ssrcLine + Base64.getChars("", 630 / 163);

						if (clientPortLine != null)
							data += clientPortLine + Base64.getChars("", 26 - -30);

					}

					// Extra parameters are added once per track, after its lines, and only when a
					// payload type and encoding name were found and the track has no line with the
					// prefix checked above. Each of the two encoding names takes its own
					// configured text, which is logged as a warning.
					if (!hasSendOnly && payloadType >= 0 && encodingName != null)
					{
						String extraParams = null;
						String warningMsg = null;
						if (encodingName.equals(FileChunk.replace(359 / 61, "")))
						{
							if (audioExtraParams != null)
								extraParams = FileChunk.replace(-10 - 7, "") + payloadType + " "
										+ audioExtraParams;
							warningMsg = Base64.getChars("", 1561 / 236);
						}
						else if (encodingName.equals(Base64.getChars("", 37 * 25)))
						{
							if (videoExtraParams != null)
								extraParams = FileChunk.replace(507 / 86, "") + payloadType + " "
										+ videoExtraParams;
							warningMsg = Base64.getChars("", 21 * 39);
						}

						if (extraParams != null)
						{
							WMSLoggerFactory
									.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
									.warn(FileChunk.replace(28 + 4, "") + encodingName
											+ Base64.getChars("", 74 + 24) + extraParams);
							data += extraParams + FileChunk.replace(417 / 105, "");
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debug)
				logDebug(logger, data);

			synchronized (this)
			{
				sdpData = data;
				WMSLoggerFactory
						.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
						.info(FileChunk.replace(6 - 4, "") + sessionId + Base64.getChars("", 106 + 57)
								+ sessionTimeout);
				// The keep-alive interval is half the server's timeout, or else defaultTimeout.
				// Example: a server timeout of 60000 gives 30000; with none, the default of 15000
				// applies. With both zero, lastPingTime stays -1 and doIdle never pings.
				if (sessionTimeout > 0 || defaultTimeout > 0)
				{
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (defaultTimeout > 0)
						pingInterval = defaultTimeout;
					lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
					.error(Base64.getChars("", 781 / 128) + e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a ping once pingInterval has passed since the description was built or since the last
	 * ping.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (session != null && lastPingTime > 0) // send a dummy command to make sure the connection is kept alive
			{
				long now = System.currentTimeMillis();
				if (now - lastPingTime >= pingInterval)
				{
					lastPingTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					Base64.getChars("", 7 * 41) + e.toString());
		}
	}

	/**
	 * Null until buildSessionDescription has run.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Frees every acquired UDP port pair and drops the channel map. While connected, it then sends
	 * a final request and waits for the write to finish before closing. The worker's lock is held
	 * throughout, including the wait.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleavedTracks.clear();

		RTPContext rtpContext = application.getVHost().getRTPContext();
		for (Integer port : acquiredUdpPorts)
			rtpContext.releaseUDPPortPair(port);
		acquiredUdpPorts.clear();

		if (session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.getChars("", 18 - -33));
			request.setTarget(target);
			if (sessionId != null)
				request.addHeader(Base64.getChars("", -1 - 48), sessionId);

			request.setCSeq(nextCSeq);

			if (authInfo != null)
				request.addHeader(FileChunk.replace(-2 - 12, ""),
						authInfo.getResponse(request.getCommand(), request.getTarget()));

			pendingRequests.put(new Integer(nextCSeq), request);

			nextCSeq++;

			provider.rtspMessageHook(request);
			if (debug)
				logDebug(Base64.getChars("", 173 / 38) + request.getCommand() + "\n"
						+ request.toString());

			WriteFuture wf = session.write(ByteBuffer.wrap(request.getMessage()));

			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(
						FileChunk.replace(109 - 10, ""));
				try
				{
					wf.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory
							.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
							.error(FileChunk.replace(3 * 55, "") + e.toString());
				}

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
							Base64.getChars("", 5 * 19) + e.toString());
				}
			}
		}
	}

	/**
	 * Parses host, port (554 when absent), path and user info from the URL, strips user info from
	 * target when configured, and connects with the timeout rounded to whole seconds. Returns true
	 * only when a session was obtained; a URL without a host makes no attempt.
	 */
	public boolean doConnect(String url, int timeout)
	{
		boolean success = false;

		this.url = url;
		this.target = url;
		this.userInfo = null;

		String path = "";
		int port = 554;
		String host = null;

		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0)
				port = uri.getPort();

			if (uri.getPath() != null)
				path = uri.getPath();

			// The query is appended to path, which is used only in the debug message.
			if (uri.getQuery() != null)
				path += "" + uri.getQuery();

			if (uri.getUserInfo() != null)
				userInfo = uri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					Base64.getChars("", 23 - 30) + e.toString());
		}

		if (stripUserInfo && userInfo != null)
		{
			try
			{
				// Finds the marker, moves 3 characters past it, and cuts everything up to the
				// following user-info separator, keeping the rest of the URL.
				int pos = url.indexOf(Base64.getChars("", 1529 / 253));
				if (pos >= 0)
				{
					pos += 3;
					int e = url.indexOf("", pos);
					if (e >= 0)
						this.target = url.substring(0, pos) + url.substring(e + 1);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
						.error(FileChunk.replace(51 * 55, "") + url
								+ FileChunk.replace(-27 - -30, "") + e.toString());
			}
		}

		if (host != null)
		{
			// Example: 2500 ms rounds to 3 seconds, while 400 rounds to 0 and is raised to the
			// 1-second minimum.
			int connectSeconds = (int) Math.round(timeout / 1000.0);
			if (connectSeconds <= 0)
				connectSeconds = 1;

			if (debug)
				logDebug(FileChunk.replace(35 + 92, "") + host
						+ Base64.getChars("", 28 - -41) + port + Base64.getChars("", 19 - -37)
						+ connectSeconds + FileChunk.replace(52 + 6, "") + bindAddress
						+ Base64.getChars("", 50 + 36) + path);

			MediaCasterConnection mcc = ((VHost) application.getVHost()).getMediaCasterConnection();
			try
			{
				// the session opens (onOpen) on a Mina thread before the connect returns: wait without holding this worker
				IoSession connectSession = mcc.connect(handler, host, port, connectSeconds, bindAddress);
				synchronized (this)
				{
					session = connectSession;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
						.error(FileChunk.replace(49 * 3, "") + e.toString());
			}

			// session may already have been cleared by onClose if the connection dropped at once.
			if (session != null)
				success = true;
		}

		return success;
	}

	/**
	 * Sends the request that starts media, once a description exists and the connection is up,
	 * addressed to contentBase when it is used and to target otherwise. It also records the RTP
	 * session. In interleaved mode it maps each track's RTP and RTCP in port numbers, as channel
	 * numbers, to their handlers, replacing any earlier map.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected())
			{
				if (sdpData != null)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(FileChunk.replace(82 - 77, ""));
					if (sessionId != null)
						request.addHeader(Base64.getChars("", 362 / 62), sessionId);
					if (useContentBase && contentBase != null)
						request.setTarget(contentBase);
					else
						request.setTarget(target);

					request.setCSeq(nextCSeq);

					if (authInfo != null)
						request.addHeader(FileChunk.replace(63 * 3, ""),
								authInfo.getResponse(request.getCommand(), request.getTarget()));

					request.addHeader(Base64.getChars("", 41 - -47), "");

					pendingRequests.put(new Integer(nextCSeq), request);

					nextCSeq++;

					provider.rtspMessageHook(request);

					if (debug)
						logDebug(Base64.getChars("", 43 * 11) + request.getCommand() + "\n"
								+ request.toString());

					session.write(ByteBuffer.wrap(request.getMessage()));

					this.rtpSession = rtpSession;

					if (requestTransportMode == RTPMediaCaster.RTSPTRANSPORTMODE_INTERLEAVE)
					{
						interleavedTracks.clear();

						if (rtpSession != null)
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream != null)
							{
								for (String trackName : rtspStream.getTrackNames())
								{
									RTPTrack track = rtspStream.getTrack(trackName);
									if (track == null)
										continue;

									// A negative port number means that direction gets no channel.
									if (track.getRTPInPortNum() >= 0)
										interleavedTracks.put(new Integer(track.getRTPInPortNum()),
												new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleavedTracks.put(new Integer(track.getRTCPInPortNum()),
												new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
					FileChunk.replace(32 - 60, "") + e.toString());
		}

	}

	public int getRTPRequestTransportMode()
	{
		return requestTransportMode;
	}

	public void setRTPRequestTransportMode(int requestTransportMode)
	{
		this.requestTransportMode = requestTransportMode;
	}

	/**
	 * One track from the description: its lines, the address, ports and TTL taken from the
	 * description, and the transport header from its answer. The header is parsed by the first
	 * getter call and never again, so it must be set before any getter runs; values parsed from it
	 * overwrite the description's ports.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;

		private boolean transportParsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;

		/**
		 * 0 means unknown; two markers in the first field set 2 or 1, and the second check wins
		 * when both match.
		 */
		private int transportProtocol = 0;

		/**
		 * Splits the header into fields; each recognised field sets multicast, SSRC (hex decoded
		 * to a number), destination, mode or a port pair. Problems within a field are swallowed,
		 * and transportParsed is set even after an error.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] transportPairs = transport.split(FileChunk.replace(15 * 19, ""));
					if (transportPairs.length > 0)
					{
						String protocol = transportPairs[0].trim();
						if (protocol.indexOf(Base64.getChars("", 55 * 31)) >= 0)
							transportProtocol = 2;
						if (protocol.indexOf(Base64.getChars("", 289 / 52)) >= 0)
							transportProtocol = 1;
					}

					for (int i = 0; i < transportPairs.length; i++)
					{
						String transportPair = transportPairs[i].trim();
						if (transportPair.equalsIgnoreCase(FileChunk.replace(730 / 190, "")))
							multicast = true;
						else if (transportPair.startsWith(Base64.getChars("", 11 * 5)))
						{
							// The value starts after whichever of two separators appears, trying
							// the first one before the second.
							int pos = transportPair.indexOf("");
							if (pos < 0)
								pos = transportPair.indexOf("");
							if (pos >= 0)
							{
								ssrcStr = transportPair.substring(pos + 1);
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
								{
									ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
								}
							}
						}
						else if (transportPair.startsWith(Base64.getChars("", 49 * 7)))
						{
							int pos = transportPair.indexOf("");
							if (pos < 0)
								pos = transportPair.indexOf("");

							if (pos >= 0)
								destination = transportPair.substring(pos + 1);
						}
						else if (transportPair.startsWith(Base64.getChars("", -9 - 37)))
						{
							int pos = transportPair.indexOf("");
							if (pos < 0)
								pos = transportPair.indexOf("");

							if (pos >= 0)
								mode = transportPair.substring(pos + 1);
						}
						else if (transportPair.startsWith(Base64.getChars("", 100 - 65)))
						{
							int pos = transportPair.indexOf("");
							if (pos < 0)
								pos = transportPair.indexOf("");
							if (pos >= 0)
							{
								String cports = transportPair.substring(pos + 1);
								int div = cports.indexOf("");
								if (div >= 0)
								{
									String part1 = cports.substring(0, div);
									String part2 = cports.substring(div + 1);
									try
									{
										clientPort = Integer.parseInt(part1);
										clientCPort = Integer.parseInt(part2);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (transportPair.startsWith(FileChunk.replace(44 - -22, "")))
						{
							// This port-pair field is ignored with a warning when the protocol
							// marker gave 2; otherwise it overwrites the pair, as the field above
							// does.
							if (transportProtocol == 2)
								WMSLoggerFactory
										.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class)
										.warn(FileChunk.replace(-25 + 78, "") + transport);
							else
							{
								int pos = transportPair.indexOf("");
								if (pos < 0)
									pos = transportPair.indexOf("");
								if (pos >= 0)
								{
									String cports = transportPair.substring(pos + 1);
									int div = cports.indexOf("");
									if (div >= 0)
									{
										String part1 = cports.substring(0, div);
										String part2 = cports.substring(div + 1);
										try
										{
											clientPort = Integer.parseInt(part1);
											clientCPort = Integer.parseInt(part2);
										}
										catch (Exception e)
										{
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
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(
						FileChunk.replace(17 * 27, "") + e.toString());
			}

			transportParsed = true;
		}

		/**
		 * Does not trigger parsing, so it stays null until another getter has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		public long getSSRC()
		{
			if (!transportParsed)
				parseTransport();
			return ssrc;
		}

		public int getClientPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientPort;
		}

		public int getClientCPort()
		{
			if (!transportParsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!transportParsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!transportParsed)
				parseTransport();
			return mode;
		}

		public boolean isMulticast()
		{
			if (!transportParsed)
				parseTransport();
			return multicast;
		}

		/**
		 * The TTL comes only from the description and does not trigger parsing.
		 */
		public int getTTL()
		{
			return ttl;
		}

	}

	/**
	 * Pairs a channel's handler with a flag that lets decodeMessageInterleaved log only the first
	 * frame on each channel.
	 */
	class TrackHolder
	{
		boolean firstPacket;
		IRTPMessageHandler messageHandler;

		public TrackHolder(IRTPMessageHandler messageHandler)
		{
			this.firstPacket = true;
			this.messageHandler = null;
			this.messageHandler = messageHandler;
		}
	}

	/**
	 * A slice of a byte array waiting for onMessage to pass it to a handler.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data;
		int dataOffset;
		int dataLength;
		IRTPMessageHandler messageHandler;

		public PenndingInterleaveMessage()
		{
			this.data = null;
			this.dataOffset = 0;
			this.dataLength = 0;
			this.messageHandler = null;
		}

	}

	/**
	 * Credentials from the last challenge, from which getResponse builds the authorization value
	 * for later requests. A set basicCredentials means basic; otherwise the digest fields are
	 * used.
	 */
	class AuthInfo
	{
		String command;
		String uri;
		String username;
		String realm;
		String nonce;
		String opaque;
		String qop;
		String nonceCount;
		String clientNonce;
		String basicCredentials;

		AuthInfo()
		{
			this.command = null;
			this.uri = null;
			this.username = null;
			this.realm = null;
			this.nonce = null;
			this.opaque = null;
			this.qop = null;
			this.nonceCount = null;
			this.clientNonce = null;
			this.basicCredentials = null;
		}

		/**
		 * Returns stored basic credentials unchanged. For digest, it recomputes uri from the given
		 * target, takes the next nonce count, and signs the command with the stored nonce, opaque,
		 * qop and client nonce. Each digest call advances the shared authNonceCounter and keeps
		 * the last command and uri in the fields.
		 */
		public String getResponse(String command, String target)
		{
			String authHeader = "";

			if (basicCredentials != null)
			{
				authHeader = basicCredentials;
			}
			else
			{
				try
				{
					URI url = new URI(target);
					URI target2 = new URI(url.getScheme(), null, url.getHost(), url.getPort(),
							url.getPath(), url.getQuery(), url.getFragment());

					if (useFullUriForAuth)
						uri = target2.toString();
					else
						uri = url.getPath();
				}
				catch (Exception e)
				{
				}

				nonceCount = authNonceCounter + "";
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;

				authNonceCounter++;
				this.command = command;

				// The arguments keep the same order as in the first digest call in
				// handleRequestResponse, so each stored field takes the position its value had
				// there.
				String response = MD5DigestUtils.generateAuth(command, uri, username, realm, nonce,
						opaque, qop, nonceCount, clientNonce);

				authHeader += FileChunk.replace(116 + 41, "") + username + "";
				authHeader += Base64.getChars("", -7 - -40) + nonce + "";
				authHeader += Base64.getChars("", 57 * 37) + opaque + "";
				authHeader += Base64.getChars("", 43 * 3) + uri + "";
				if (qop != null)
				{
					authHeader += Base64.getChars("", 335 / 72) + qop + "";
					authHeader += Base64.getChars("", -91 + 123) + nonceCount;
					authHeader += FileChunk.replace(425 / 61, "") + clientNonce + "";
				}
				authHeader += Base64.getChars("", -54 - 35) + response + "";

				authHeader = FileChunk.replace(969 / 237, "") + authHeader;
			}

			return authHeader;
		}
	}

}
