/*
 * Pulls a remote audio stream over a network session and republishes it as a live server stream.
 * init reads properties, creates and publishes a clientless stream, then resolves the stream alias
 * to a URL; a successful resolve queues a Reconnector on the vhost thread pool, which calls
 * connect and registers the resulting session. Received bytes go through onData into a
 * ShoutCastDecoder, which calls back into FrameReceiver to turn MP3 or AAC frames into audio
 * packets timed from sample counts, and metadata maps into AMF data packets that MetaDataProvider
 * replays to players who join later. The inherited lock guards URLs, decoder, stream and packet
 * state, while reconnectLock guards only the reconnectScheduled and watchdogRunning flags. The
 * watchdog skips its check while a reconnect is pending, and the reconnect loop waits while the
 * watchdog is running.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Created lazily by onData and set back to null by connect, so every new session parses its
	 * bytes with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the timecode and format state for a connection; resetStream drops it so the next
	 * decoder gets a new one that starts again at timecode zero.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * Target parsed from the resolved alias; while it is null, connect returns no session and the
	 * Reconnector stops.
	 */
	private ShoutCastURL configUrl = null;
	/**
	 * Set by doRedirect and preferred over configUrl by connect; closeStream clears it.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Decides whether a closed current session or a reset queues a new reconnect; closeStream
	 * clears it so teardown does not reconnect.
	 */
	private boolean shouldReconnect = false;
	/**
	 * True from the moment scheduleReconnect queues a Reconnector until that Reconnector finishes,
	 * so at most one is queued at a time.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * Set only for the duration of doWatchdog; the reconnect loop keeps sleeping while it is true.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	/**
	 * Latest header metadata packet, handed first to each player that starts the stream; connect
	 * clears it for a new session.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timed metadata packets in the order they were added; onStreamStart scans them by absolute
	 * timecode and prunes old ones.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = FileChunk.replace(35 * 45, "");
	/**
	 * Number of MP3 frames grouped into one outgoing audio packet; a value of 1 or less sends each
	 * frame as its own packet.
	 */
	private int packetBufferCount = 4;
	private int packetBufferLimit = 1;
    /**
     * Guarded by its own monitor, not by lock; the notify methods copy it before calling out, so a
     * listener may add or remove listeners during a callback.
     */
    private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
    /**
     * When false, metadata and header events still reach listeners but no AMF packets are built or
     * sent.
     */
    private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		// The session handler is built once and reused by every connect, which only changes its
		// path.
		sessionHandler = new ShoutCastSessionHandler(this,this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((659 / 187), ""));
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem,mediaCasterItem,appInstance,streamName,streamExt);
		
		// Each property read falls back to the current field value, so a missing key keeps the
		// default, such as a packetBufferCount of 4.
		streamTimeout = getProperties().getPropertyInt(Base64.getChars("",((2 - -60))), streamTimeout);
		characterEncoding = getProperties().getPropertyStr(Base64.getChars("",((142 / 34))), characterEncoding);
		packetBufferCount = getProperties().getPropertyInt(Base64.getChars("",((86 - 7))), packetBufferCount);
		packetBufferLimit = getProperties().getPropertyInt(FileChunk.replace((21 * 43), ""), packetBufferLimit);
		
		// The stream takes the next free index in the application's stream map and is published
		// without any client connection.
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(),mediaCasterItem.getStreamType());

		WMSLoggerFactory.getLogger(null).info(null,stream,(FileChunk.replace(69 - 22, "")),"",200,null);

		// The external name is what resolveUrl later resolves into a URL, so it is computed from
		// streamName before the stream is configured.
		String externalName = mediaCasterItem.idStringToName(streamName);
		
		// set stream properties
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);

		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		
		// The provider lets new players receive the stored header and metadata packets before live
		// data.
		stream.setMetaDataProvider(new MetaDataProvider());

		// Register the stream with the app stream manager		
		streams.notifyPlayPublish(stream);
		stream.startPublishing();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",(15 - 5)), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",(57 * 17)), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",(38 + 109)), appInstance.getName());

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.getChars("",(61 * 9)),"",200,streamName);
		stream.notifyActionPublish(streamName, isRecord, isAppend);	
		
		// The stream must be set before resolveUrl runs, because the Reconnector and the frame
		// callbacks reach it through getStream.
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.replace((460 / 114), "") + packetBufferCount);

		// Resolving last means the first reconnect is queued only after the stream is published
		// and stored.
		resolveUrl(externalName);
	}
	
	/**
	 * Opens a session to the redirect URL if one is set, else to the configured URL, and returns
	 * null when no URL is set or the connection throws. Stored metadata from an earlier session is
	 * cleared so late joiners never get it, and the decoder is dropped so onData builds a new one
	 * for the new byte stream. The Reconnector calls this while already holding lock, which is
	 * fine because Java monitors are reentrant.
	 */
	private final IoSession connect()
	{
		synchronized(lock)
		{
			if (configUrl == null)
				return null;
			
			ShoutCastURL connectUrl = redirectUrl == null ? configUrl : redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.getChars("",(17 - 28)) + connectUrl.toString());
			
			headerMetaDataPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			// The shared session handler is given the path and query of whichever URL is being
			// used.
			sessionHandler.setPath(connectUrl.getPathWithQuery());
			decoder = null;
			
			int timeout = getMediaCasterDef().getConnectionTimeout();
			IoSession session = null;
			try
			{
				session = mediaCasterConnection.connect(sessionHandler, connectUrl.getIp(), connectUrl.getPort(), timeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.getChars("",(50 - 4)) + e.toString());
			}
			
			return session;
		}
	}
	
	private final ShoutCastURL parseUrl(String urlstr)
	{
		ShoutCastURL url = null;
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		try
		{
			URI uri = new URI(urlstr);
			
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.getChars("",(59 * 39)) + e.toString());
		}
		
		if (port == -1)
			port = 80;

		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((37 - -49), "") + urlstr + FileChunk.replace((42 - -55), "") + host + Base64.getChars("",(656 / 161)) + port + FileChunk.replace((-11 - 35), "") + path);
		
		// Only a URL with a host becomes a ShoutCastURL; the query is attached separately so
		// connect can rebuild the path with it.
		if (host != null)
		{
			url = new ShoutCastURL(host, port, path);
			if (query != null)
				url.setQuery(query);
		}
		
		return url;
	}
	
	/**
	 * Test-and-set on reconnectScheduled happens under reconnectLock, while the thread pool
	 * submission runs outside it. A call made while a reconnect is already pending does nothing,
	 * and the Reconnector clears the flag on every way it exits.
	 */
	private final void scheduleReconnect()
	{
		boolean schedReconnect = false;
		synchronized(reconnectLock)
		{
			if (!reconnectScheduled)
			{
				reconnectScheduled = true;
				schedReconnect = true;
			}
		}
	
		if (schedReconnect)
		{
			// Schedule the reconnect
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
		
	}
	
	/**
	 * Turns the stream alias into configUrl. There are three outcomes: an alias that resolves to a
	 * usable URL enables reconnects and queues one; an alias that resolves to something
	 * unparseable sets configUrl to null and disables reconnects; an alias that does not resolve
	 * enables reconnects but queues none and leaves configUrl unchanged. It returns true only in
	 * the first case.
	 */
	private final boolean resolveUrl(String streamName)
	{
		boolean wasResolved = false;
		
		synchronized(lock)
		{
		
			String externalName = streamName;
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);

			if (resolvedName!=null)
			{
				configUrl = parseUrl(resolvedName);
				if (configUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.getChars("",(30 + 9)) + resolvedName + "" + configUrl.toString());
					shouldReconnect = true;
					wasResolved = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((161 + 60), ""));
					shouldReconnect = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.getChars("",(-33 - -15)) + externalName);
				shouldReconnect = true;
			}
		}
		
		return wasResolved;
	}
	
	/**
	 * Stops the receiver for good: clearing both URLs and shouldReconnect first means the
	 * sessionClosed callback caused by session.close does not queue a reconnect, and a Reconnector
	 * that is still running exits at its next check.
	 */
	private final void closeStream()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((45 * 43), "") + configUrl);
			configUrl = null;
			redirectUrl = null;
			shouldReconnect = false;
	
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((55 - -63), ""));
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source index is read before teardown, because the stream is removed from the
				// map by that index afterwards.
				int streamSrc = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null){
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",(53 * 17)), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("",(-23 - -31)), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.replace((21 * 7), ""), appInstance.getName());
					}
	
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, FileChunk.replace((23 * 35), ""),"",200, stream.getName());
					// Failures during unpublish are only logged, so the stream is still removed
					// from the map and cleared even if one of these calls throws.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.replace((-49 - -32), "") + e.toString());
				}
				
				streams.removeStream(streamSrc);
				setStream(null);
			}
		}
	
	}
		
	/**
	 * Feeds one received buffer to the decoder, building the decoder and, if needed, a frame
	 * receiver on first use after a reset. The decoder runs under lock, so all frame and metadata
	 * callbacks it makes run under lock too. Both the stream and the application count each call
	 * as one message of limit() bytes.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
	        {
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this,frameReceiver);
	        }

			byte[] buffer = null;
			
			int length = data.limit();
			
			// The backing array is used directly when the buffer exposes one; otherwise the bytes
			// are copied out.
			try
			{
				buffer = data.array();
			}
			catch (Exception e){}
			
			if (buffer == null)
			{
				buffer = new byte[data.limit()];
				data.get(buffer);
			}
	
			decoder.addData(buffer,0,length);
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(length, 1);
			}		
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(length,1);
		}
	}
	
	public void sessionOpened(IoSession session) 
	{
		
	}

	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.replace((81 - 30), ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.replace((9 * 63), ""));
		}
	}
	
	/**
	 * Clears decoder and frame state and the watchdog's sequence and missing-time tracking, so a
	 * new connection starts at timecode zero and is not judged stale at once. Only the Reconnector
	 * calls it here, right before connect.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Only the closing of the current session can queue a reconnect; closing any other session
	 * just removes it.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.replace((63 + 61), ""));
		synchronized(lock)
		{
			boolean isCurrent = isCurrentSession(session);
			
			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.replace((11 * 47), "") + isCurrent + Base64.getChars("",(123 + 81)) + shouldReconnect);
		
			if (isCurrent && shouldReconnect)
				scheduleReconnect();
		}
	}
	
	public void shutdown(boolean blocking)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.replace((60 + 31), "") + configUrl);
		closeStream();
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Drops and closes the latest session and, if reconnects are enabled, queues a new connection.
	 * The session is removed before it is closed, and scheduleReconnect ignores a second request
	 * while one is pending.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.replace((29 * 41),"") + session);
			if (session != null)
			{
				removeSession(session);		
				session.close();
			}
			if (shouldReconnect)
				scheduleReconnect();
		}
	}

	@Override
	public void forceReset() {
		resetConnection();
	}
	
	/**
	 * Only records the redirect target, which connect uses on the next connection. If the URL does
	 * not parse, redirectUrl becomes null and connect falls back to configUrl.
	 */
	public void doRedirect(String url)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(url);
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.replace((1226 / 190),"") + redirectUrl);
	}
	
	/**
	 * Runs the stream timeout check unless a reconnect is pending. watchdogRunning is set for the
	 * length of the check so the reconnect loop waits, and exceptions are caught so the flag is
	 * always cleared. The result is always false, because doWatchdogInternal returns false and a
	 * caught exception leaves it false.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
		
		boolean closeSession = false;
		
		try
		{
			closeSession = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.replace((7 * 35), "") + e.toString());
		}
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return closeSession;
	}
	
	/**
	 * Detects a stream that has stopped producing packets and forces a reconnect after
	 * streamTimeout milliseconds. Each tick compares the sequence number of the newest play packet
	 * with the one seen last time. The first stale tick records streamMissingTime, and a later
	 * stale tick resets the connection once more time than streamTimeout has passed. For example,
	 * with a streamTimeout of 12000, a stale tick at 0 records the time and a still-stale tick at
	 * 13000 triggers the reset. Any new packet clears the missing time. It records the status and
	 * check time whenever validateMediaCaster passes.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			boolean checkWatchdogData = false;
			int channelStatus = -1;
			
			long currentTime = System.currentTimeMillis();
    		if (streamTimeout <= 0)
    		{
    			channelStatus = 1; // timeout check disabled
    		}
    		else
    		{
    			synchronized(lock)
    			{
    				IoSession lastSession = getLastSession();
    				if (lastSession == null)
    				{
    					channelStatus = 2; // no session
    				}
    				else
    				{
    					IMediaStream stream = getStream();
    					if (stream == null)
    					{
    						channelStatus = 4; // no stream
    					}
    					else
    					{
    						channelStatus = 100; // monitoring
    						// Monitor
    						List<AMFPacket> playPackets = stream.getPlayPackets();
    						boolean isTimedOut = false;
    						
    						// Check for empty or missed packets
    						if (playPackets.size() == 0)
    						{
    							isTimedOut = true;
    						}
    						else
    						{
    							AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
    							
    							long lastseq = lastPacket.getSeq();
    			        		if (lastseq == streamLastSeq)
    			        		{
    								isTimedOut = true;
    			        		}
    							else
    							{
    			        			streamLastSeq = lastseq;
    			        		}
    						}
    						
    						// Handle stream timeout
    		        		if (isTimedOut)
    		        		{
    		        			channelStatus = 101; // no new packets
    		        			if (streamMissingTime == -1)
    		        			{
    		        				streamMissingTime = currentTime;
    		        			}
    		        			else if ((currentTime - streamMissingTime) > streamTimeout)
    		        			{
    		    	        		checkWatchdogData = true;
    		        			}
    		        		}
    		        		else
    		        		{
    		        			streamMissingTime = -1;
    		        		}
    		        		
    		        		if (checkWatchdogData)
    		        		{
    		        			// resetMediaCaster decides whether a reset may happen now;
    		        			// forceReset then calls resetConnection while still holding lock,
    		        			// which the reentrant monitor allows.
    		        			if (resetMediaCaster())
    		        			{
    	        					setStreamRunning(false);
    	        					setStreamTimeoutLastReset(currentTime);
    	        					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.replace((115 - 81),"") + configUrl + Base64.getChars("",(60 + -58)));
    		        				forceReset();
    		        			}
    		        		}
    		        		else if (!isTimedOut)
    		        		{
    		        			setStreamRunning(true);
    		        		}
    					}
    				}
    			}
    		}
    		
    		setStreamTimeoutReason(channelStatus);
    		setStreamTimeoutLastTime(currentTime);
		}
		return false;
	}
	
	
	/**
	 * Keeps trying to connect until it succeeds or reconnects are no longer wanted. Each try
	 * sleeps for the reconnect delay, at least 100 ms, waits again while the watchdog runs, then
	 * gives up if configUrl is null, the receiver's shouldReconnect is off, or the stream item is
	 * no longer valid. The local shouldReconnect holds the stream item's validity, which is why
	 * the field is read through ShoutCastReceiver.this. A failed connect notifies the application
	 * and loops; any exception, including an interrupted sleep, ends the loop and clears
	 * reconnectScheduled so a later request can queue again.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				// Frame state and timecodes are reset before any try, so the new session's audio
				// starts again from zero.
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long millis = System.currentTimeMillis();
					int reconnectDelay = Math.max(getReconnectDelay(millis),100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace((7 * 15),"") + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized(reconnectLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					boolean shouldReconnect = getMediaCasterStreamItem().isValid();
					
					long currTime = System.currentTimeMillis();
					setConnectLastAttempt(currTime);
					
					resetStreamTimeout();
					
					synchronized(lock)
					{
						if (configUrl == null || !ShoutCastReceiver.this.shouldReconnect || !shouldReconnect)
						{
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							
							return;
						}
							
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(this.receiver);
						
						IoSession session = connect();
						if (session != null)
						{
							setConnectLastSuccess(currTime);
	
							// The session is added before reconnectScheduled is cleared, so the
							// watchdog cannot run its check before a session exists.
							addSession(session);
							
							synchronized(reconnectLock)
							{
								reconnectScheduled = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(this.receiver);
							return;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(this.receiver);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.getChars("",(3 * 43)) + e.toString());
				synchronized(reconnectLock)
				{
					reconnectScheduled = false;
				}
			}
		}
		
	}
	
	/**
	 * Gives a starting player the header packet, then the newest timed metadata packet at or
	 * before its start timecode. The scan stops at the first later packet, so it assumes packets
	 * are in ascending timecode order. It then prunes packets from the front that are more than
	 * ten minutes older than the start time, stopping at the chosen packet. For example, with
	 * packets at 0, 300000 and 900000 and a start of 1000000, the packet at 900000 is sent and the
	 * two older ones are removed.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		@Override
		public void onStreamStart(List playPackets, long absoluteTimecode)
		{
			// The header is read through the atomic reference outside lock; the timed list needs
			// lock because onMetaData appends to it.
			AMFPacket headerPacket = (AMFPacket) headerMetaDataPacket.get();
			if (headerPacket != null)
				playPackets.add(headerPacket);
			
			synchronized(lock)
			{
				AMFPacket lastHeader=null;
				long lastHeaderTC = -1;
				
				for(AMFPacket packet:metaDataPackets)
				{
					if(absoluteTimecode >= packet.getAbsTimecode())
					{
						lastHeader=packet;
						lastHeaderTC = packet.getAbsTimecode();
					}
					else
						break;
				}
				
				if(lastHeader != null)
				{
					playPackets.add(lastHeader);

					Iterator<AMFPacket> itr = metaDataPackets.iterator();
					while(itr.hasNext())
					{
						AMFPacket p=itr.next();
						long diffTC = absoluteTimecode - p.getAbsTimecode();
						
						if(p.getAbsTimecode() == lastHeaderTC || diffTC <= 10*60*1000)
						{
							break;
						}
						else
							itr.remove();
					}
				}				
			}
		}
	}
	
	/**
	 * Turns decoded frames into stream packets with millisecond timecodes worked out from
	 * cumulative sample counts. timecode is the running time of the last frame sent, and
	 * samplesSeen counts samples since the format's base timecode. A format change moves the base
	 * to the current timecode and restarts the count at the new sample rate. The state belongs to
	 * one connection and is replaced when resetStream drops it.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long streamStartTimecode = 0;
		long samplesSeen = 0;
		long timecode = 0;
		
		int unusedCount = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		PacketInfo packetInfo = new PacketInfo();
		
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
			
		}

		/**
		 * Works from the running total rather than per frame, so integer truncation does not build
		 * up. For example, with 1152 samples at 44100 Hz each step is mostly 26 ms, but the ninth
		 * frame's step is 27, because 10368 samples give 235 ms rather than 9 times 26. frequency
		 * must not be zero.
		 */
		private final long samplesToMillis(long numSamples, int frequency)
		{
			return (numSamples * 1000L) / frequency;
		}
		
		/**
		 * Builds an AMF data packet of type 18 whose body is the event name followed by a mixed
		 * array of the metadata. Four particular keys are parsed as integers and stored as
		 * numbers, with unparseable values stored as 0; every other key is stored as a string.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String,String> metaData, String metaDataName, int streamId)
		{
			AMFDataList amfDataList = new AMFDataList();
			AMFDataMixedArray amfMixedArray = new AMFDataMixedArray();

			WMSLogger logger = null;
			// The logger is kept only when debug is enabled, so the per-key log strings are not
			// built otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
		
			if (logger != null)
				logger.debug(Base64.getChars("",(-63 - 40)));
			
			Set<String> keys = metaData.keySet();
			for(String key:keys)
			{
				String value = metaData.get(key);

				if (logger != null)
					logger.debug(Base64.getChars("",(732 / 171)) + key + Base64.getChars("",(53 * 13)) + value);
				
				if (key.equals(Base64.getChars("",(11 + 4))))
				{
					int iVal = 0;
					try{iVal=Integer.parseInt(value);}catch(Exception e){iVal=0;}
					amfMixedArray.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(Base64.getChars("",(8 - -54))))
				{
					int iVal = 0;
					try{iVal=Integer.parseInt(value);}catch(Exception e){iVal=0;}
					amfMixedArray.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(FileChunk.replace((6 + 125), "")))
				{
					int iVal = 0;
					try{iVal=Integer.parseInt(value);}catch(Exception e){iVal=0;}
					amfMixedArray.put(key, new AMFDataItem((double)iVal));
				}
				else if (key.equals(Base64.getChars("",(41 - -24))))
				{
					int iVal = 0;
					try{iVal=Integer.parseInt(value);}catch(Exception e){iVal=0;}
					amfMixedArray.put(key, new AMFDataItem((double)iVal));
				}
				else
				{
					amfMixedArray.put(key, new AMFDataItem(value));
				}
				
			}
			
			amfDataList.add(new AMFDataItem(metaDataName));
			amfDataList.add(amfMixedArray);
					
			byte[] buffer = amfDataList.serialize();
			int size = buffer.length;
			
			AMFPacket amfPacket = new AMFPacket(18,streamId,size);
			amfPacket.addData(buffer, 0, size);
			
			return amfPacket;
		}
		
		@Override
		public void onMetaData(Map<String, String> metaData)
		{
	        try
	        {
	        	notifyMetaDataMetaData(metaData);
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.replace((9 - 53), "") + e.toString());
	        }
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// One packet is stored with the current timecode for players joining later; a
					// second one is sent live as a data packet at the same timecode.
					AMFPacket mPacket = buildMetaDataPacket(metaData,Base64.getChars("",(723 / 137)),stream.getSrc());
					mPacket.setAbsTimecode(timecode);
					metaDataPackets.add(mPacket);
					
					AMFPacket mDataPacket = buildMetaDataPacket(metaData,FileChunk.replace((-41 - -48), ""),stream.getSrc());
					new AMFDataList(mDataPacket.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(mDataPacket.getSize());
					stream.startDataPacket();
					
					stream.addDataData(mDataPacket.getData(), 0, mDataPacket.getSize());
				}
			}
		}

		@Override
		public void onHeaderData(Map<String, String> metaData)
		{
	        try
	        {
	        	notifyMetaDataHeaderData(metaData);
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.getChars("",(3 * 57)) + e.toString());
	        }
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket mPacket = buildMetaDataPacket(metaData,FileChunk.replace((455 / 141), ""),stream.getSrc());
					headerMetaDataPacket.set(mPacket);
				}
			}
		}

		@Override
		public void onCodecConfigAAC(AACFrame frame, byte[] fullFrame,long length)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);
					
					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();
					byte[] outBuffer = new byte[4];
					outBuffer[0]=(byte)0xAF;
					outBuffer[1]=(byte)0;
					AACUtils.encodeAACCodecConfig(frame, outBuffer, 2);
					
					stream.setAudioSize(outBuffer.length);
		
					stream.startAudioPacket();
					stream.addAudioData(outBuffer, 0, outBuffer.length);
				}
			}

		}

		@Override
		public void onFrameAAC(AACFrame frame, byte[] fullFrame,long length)
		{
			synchronized(lock)
			{
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int numSamplesPerFrame = frame.getSampleCount();
					int newFrequency = frame.getSampleRate();
					int newChannels = frame.getChannels();
					
					// Handle AAC encode info changes
					if (aacFrequency == -1)
					{
						aacFrequency = newFrequency;
						aacSamplesPerFrame = numSamplesPerFrame;
						aacChannels = newChannels;
						
						notifyAACEncodeInfo(aacFrequency,aacChannels,aacSamplesPerFrame);
					}
					
					if (aacFrequency != newFrequency || aacSamplesPerFrame != numSamplesPerFrame || aacChannels != newChannels)
					{
						aacFrequency = newFrequency;
						aacSamplesPerFrame = numSamplesPerFrame;
						aacChannels = newChannels;

						notifyAACEncodeInfo(aacFrequency,aacChannels,aacSamplesPerFrame);

						aacBaseTimecode = timecode;
						samplesSeen = 0;
					}
					
					// Handle timecode
					long tc = 0;
					// The first frame is sent at 0 with the flag set; each later frame's step is
					// the previous frames' total duration minus the running timecode.
					if (firstFrame)
					{
						tc = 0;
						samplesSeen = 0;
						timecode = 0;
					}
					else
					{
						samplesSeen += numSamplesPerFrame;
						long absoluteTC = aacBaseTimecode + samplesToMillis(samplesSeen,aacFrequency);
						tc = absoluteTC - timecode;
						timecode += tc;
					}
					stream.setAudioTC(tc, firstFrame);

					byte[] outBuffer = new byte[2];
					outBuffer[0]=(byte)0xAF;
					outBuffer[1]=(byte)0x01;
					// Skip the 7-byte ADTS header
					stream.setAudioSize(outBuffer.length + frame.getSize() - 7);
		
					stream.startAudioPacket();
					stream.addAudioData(outBuffer, 0, outBuffer.length);
					stream.addAudioData(fullFrame, (int)(length + 7), frame.getSize() - 7);

					firstFrame = false;
				}
			}
		}

		@Override
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] mp3Data, byte[] headerBytes, byte[] frameBytes)
		{
            synchronized(lock)
            {            
            	// Handle MP3 encode info changes
            	if (mp3Frequency == -1)
            	{
            		mp3Frequency = frequency;
            		mp3SamplesPerFrame = samplesPerFrame;
            		mp3Channels = channels;

            		notifyMP3EncodeInfo(mp3Frequency, mp3Channels,mp3SamplesPerFrame);
            	}
            	
            	if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
    			{
            		mp3Frequency = frequency;
            		mp3SamplesPerFrame = samplesPerFrame;
            		mp3Channels = channels;
            		
            		notifyMP3EncodeInfo(mp3Frequency, mp3Channels,mp3SamplesPerFrame);
            		
    				mp3BaseTimecode = timecode;
    				samplesSeen = 0;
    			}
            	
            	IMediaStream stream = getStream();
            	if (stream != null)
            	{
					// Handle timecode
					long tc = 0;
					if (firstFrame)
					{
						tc = 0;
						samplesSeen = 0;
						timecode = 0;
					}
					else
					{
						samplesSeen += samplesPerFrame;
						long absoluteTC = mp3BaseTimecode + samplesToMillis(samplesSeen,mp3Frequency);
						tc = absoluteTC - timecode;
						timecode += tc;
					}


					// With buffering, packets hold up to packetBufferCount frames and carry
					// headerBytes once at the front, followed by each frame's mp3Data and
					// frameBytes. A packet goes out when it is full, or before a frame whose
					// format differs from the last buffered one. For example, with a count of 4
					// and 26 ms frames, the first packet goes out at timecode 0 and the next 104
					// ms later.
					if (packetBufferCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(packetBufferCount);
						
						// Flush packet buffers
						if (packetInfo.isSet())
						{
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
								packetBuffer.flush(stream,headerBytes);
						}
						
						// Update packet buffer info
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(mp3Data.length+frameBytes.length);
						packetBuffer.add(mp3Data, 0, mp3Data.length);
						packetBuffer.add(frameBytes, 0, frameBytes.length);
						packetBuffer.inc();
	
						// Flush if packet buffer reached limits
						if (packetBuffer.count >= packetBufferCount)
							packetBuffer.flush(stream,headerBytes);
						
						// Update packet info
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);						
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);						
					}
					else
					{
						// Without buffering, each frame is sent at once as headerBytes, mp3Data
						// and frameBytes, in that order.
						stream.setAudioTC(tc, firstFrame);
						stream.setAudioSize(mp3Data.length+headerBytes.length+frameBytes.length);
						stream.startAudioPacket();
						
						// Add the audio data to the audio packet
						stream.addAudioData(headerBytes, 0, headerBytes.length);
						stream.addAudioData(mp3Data, 0, mp3Data.length);
						stream.addAudioData(frameBytes, 0, frameBytes.length);
					}
					firstFrame = false;
            	}
            }
		}

		@Override
		public void onTrim()
		{
			// The stream is read outside lock, but trimming runs under it, like the other stream
			// writes.
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}

	/**
	 * Remembers the format of the last buffered MP3 frame so onFrameMP3 can flush before a format
	 * change; isSet stays false until a frequency has been stored.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet(){return mp3Frequency != -1 || aacFrequency != -1;}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels){return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;}
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels){return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}

	}
	
	/**
	 * Builds one audio packet from several MP3 frames. startTimecode is the timecode of the first
	 * frame since the last flush, and lastStartTimecode is that of the packet sent before it.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int length = 0;
		int count = 0;
		long timecode = 0;
		int sizeMultiplier = 0;
		long startTimecode = -1;
		long lastStartTimecode = -1;
		
		public PacketBuffer(int multiplier)
		{
			this.sizeMultiplier = multiplier;
		}
		
		/**
		 * The first packet ever sent goes out at 0 with the flag set, and later packets at the gap
		 * between their start timecodes. The length and count are reset even when nothing was
		 * sent, and the buffer itself is kept for reuse.
		 */
		public void flush(IMediaStream stream, byte[] headerBytes)
		{
			if (buffer != null && length > 0)
			{
				if (lastStartTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(startTimecode - lastStartTimecode, false);
				
				lastStartTimecode = startTimecode;
				startTimecode = -1;
				
				stream.setAudioSize(headerBytes.length + length);
				stream.startAudioPacket();
				
				stream.addAudioData(headerBytes, 0, headerBytes.length);
				stream.addAudioData(buffer, 0, length);
			}
			
			length = 0;
			count = 0;
		}
		
		/**
		 * Only the first timecode after a flush is kept, so a packet takes the time of its first
		 * frame.
		 */
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode = timecode;
		}
		
		/**
		 * Allocates room for about twice sizeMultiplier frames of at least 512 bytes. For example,
		 * a 418-byte frame with a multiplier of 4 gives 512 * 4 << 1 = 4096 bytes; after that the
		 * size is left alone.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
			{
				int bsize = Math.max(size,512) * sizeMultiplier << 1;
				buffer = new byte[bsize];
			}
		}
		
		public void inc()
		{
			count++;
		}
		
		public void add(byte[] b, int off, int len) 
		{
			if (buffer == null)
			{
				int bsize = Math.max(len,512) * sizeMultiplier << 1;
				buffer = new byte[bsize];
			}
			// When full, the buffer grows to twice the length it now needs and keeps its contents.
			if (length + len > buffer.length)
				buffer = Arrays.copyOf(buffer, (length + len) << 1);
			
			System.arraycopy(b, off, buffer, length, len);
			length += len;
		}
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}
	
    public void addMetaDataListener(IShoutCastMetaDataNotify listener)
    {
    	synchronized (this.metaDataListeners)
    	{
    		this.metaDataListeners.add(listener);
    	}
    }
    
    public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
    {
    	boolean removed = false;
    	synchronized(this.metaDataListeners)
    	{
    		removed = this.metaDataListeners.remove(listener);
    	}
    	return removed;
    }
    
    /**
     * Every notify method copies the listener set under its monitor and calls the copy outside it,
     * so a slow listener does not block registration. Exceptions thrown by a listener pass to the
     * caller and stop the remaining listeners in that round.
     */
    public void notifyMetaDataHeaderData(Map<String, String> metaData)
    {
    	List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized (this.metaDataListeners)
    	{
    		listeners.addAll(this.metaDataListeners);
    	}

    	for(IShoutCastMetaDataNotify listener:listeners)
    		listener.onHeaderData(this, metaData);
    }
    
    public void notifyMetaDataMetaData(Map<String, String> metaData)
    {
    	List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized (this.metaDataListeners)
    	{
    		listeners.addAll(this.metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener:listeners)
    		listener.onMetaData(this, metaData);
    }
    
    public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
    {
    	List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized (this.metaDataListeners)
    	{
    		listeners.addAll(this.metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener:listeners)
    		listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
    }

    public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
    {
    	List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized (this.metaDataListeners)
    	{
    		listeners.addAll(this.metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener:listeners)
    		listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
    }
    
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * onStreamStart stops its scan at the first packet later than the join time, so a packet added
	 * out of timecode order can be missed there.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			metaDataPackets.add(amfPacket);		
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket mPacket)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(mPacket);
		}		
	}
}
