/*
 * Pulls a live stream from a remote source server over a NetConnection and republishes it locally
 * as a clientless stream. init creates and opens the local stream, then connect decodes the
 * resolved alias into a list of source URLs and schedules a Reconnector on the thread pool, which
 * sleeps the reconnect delay and tries the URLs round-robin until a session opens. Once a session
 * exists, a chain of callbacks runs: HandshakeResult sends the connect command, ConnectResult
 * checks the reply and asks for a stream, StreamCreateResult issues the play call, and
 * StreamOnStatus turns source status codes into local publish and unpublish notifications.
 * IdleHandler and PingResult validate idle connections, and doWatchdog resets to the next URL when
 * the packet sequence stops moving for longer than streamTimeout. The lock monitor guards the URL
 * list, index and sessions, while lockReconnector guards the reconnector and watchdog flags so the
 * two activities stay apart.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
		public static final String CLASSNAME = "";
		public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
		
		/**
		 * While true, session closes and resets restart the reconnector; disconnect and a failed
		 * URL decode clear it, and a running Reconnector returns at its next attempt once it is
		 * false.
		 */
		protected boolean tryConnect = false;
		/**
		 * URL index the next Reconnector run starts from: connect sets it to 0, resetConnection
		 * and advanceURLIndex set a chosen index, and the Reconnector copies it into
		 * liveMediaStreamURLIndex, reduced modulo the list length.
		 */
		protected int tryConnectStart = 0;
		/**
		 * Guarded by lockReconnector; startReconnector sets it before scheduling and the
		 * Reconnector clears it on each exit, so at most one reconnect loop is scheduled at a
		 * time.
		 */
		protected boolean isReconnectorRunning = false;
		/**
		 * True while doWatchdog runs; the Reconnector skips attempts while it is set, and
		 * doWatchdog returns early while a reconnect runs, which keeps the two from working on the
		 * connection together.
		 */
		protected boolean isReconnectorWatchdog = false;
		protected Object lockReconnector = new Object();
		
		/**
		 * Candidate source URLs decoded from the resolved alias. It is null after a failed decode
		 * or after disconnect, and the Reconnector stops when it finds it null.
		 */
		protected LiveMediaStreamURL[] liveMediaStreamURL = null;
		/**
		 * Position in the URL list of the source currently in use; the Reconnector and the reset
		 * paths wrap it modulo the list length.
		 */
		protected int liveMediaStreamURLIndex = 0;

		/**
		 * Replaced by a new NetConnection at the start of every Reconnector run; read under lock
		 * by getNetConnection and the watchdog.
		 */
		protected NetConnection netConnection = null;
		/**
		 * Handed to each new NetConnection through setHandshakeResult; the idle handler below is
		 * installed on the connection only once a handshake reply arrives.
		 */
		protected HandshakeResult handshakeResult = new HandshakeResult(this);
		protected IdleHandler idleHandler = new IdleHandler(this);
		/**
		 * Timecode taken from the source's publish status; resetStream sets it back to 0, and a
		 * publish status without a parsable timecode also stores 0.
		 */
		protected long streamTimecodeOffset = 0;
		/**
		 * True after a play-publish notification was sent for the local stream, so the matching
		 * unpublish notification is sent at most once, either on reset or on the source's
		 * unpublish status.
		 */
		protected boolean notifyUnpublish = false;
		protected String setStreamType = null;
		protected boolean callFCSubscribe = false;
		protected boolean removeDefaultAppInstance = false;

		/**
		 * Label built from the application, instance and stream name of the current URL; it is
		 * used only in log lines.
		 */
		protected String contextStr = FileChunk.replace(57 * 5, "");
		/**
		 * When set, the first status code handled in StreamOnStatus makes the receiver reset to
		 * the next source URL.
		 */
		protected boolean resetOnStreamNotFound = false;

		public LiveMediaStreamReceiver()
		{
			mediaCasterType = 1;
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.replace(122 + 113, ""));
		}
	
		/**
		 * Reads overrides from the caster properties, then creates a clientless local stream at
		 * the next free index of the application's stream map. The stream is marked open, not
		 * playing and not recording, keeps its append flag, is named, gets the item's packetizer
		 * and repeater, and is announced as published before any source connection exists. connect
		 * then starts the reconnect loop on the name parsed from the caster id.
		 */
		@Override
		public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt) 
		{
			super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);

			WMSProperties props = getProperties();
			if (props != null)
			{
				streamTimeout = props.getPropertyInt(FileChunk.replace(9 + 77, ""), streamTimeout);
				setStreamType = props.getPropertyStr(Base64.getChars("", 70 + 35), setStreamType);
				callFCSubscribe = props.getPropertyBoolean(FileChunk.replace(49 * 41, ""), callFCSubscribe);
				// The same setting is read under a second key, using the first read's result as
				// the default, so the second key wins when both are present.
				callFCSubscribe = props.getPropertyBoolean(Base64.getChars("", 12 - 36), callFCSubscribe);
				removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.replace(3 * 37, ""), removeDefaultAppInstance);
				resetOnStreamNotFound = props.getPropertyBoolean(FileChunk.replace(73 - 16, ""), resetOnStreamNotFound);
			}

			MediaStreamMap vhostStreamMap = appInstance.getStreams();

			int streamIdx = vhostStreamMap.getNextStreamIndex();
			
			// The stream has no client behind it; packets come from the NetConnection that the
			// Reconnector later points at it.
			IMediaStream stream = vhostStreamMap.getStreamClientless(streamIdx, mediaCasterItem.getStreamType());
			WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.replace(57 * 39, ""), "", 200, null);
			
			boolean isRecord = false;
			boolean isAppend = stream.isAppend();
			stream.setOpen(true);
			stream.setPlay(false);
			stream.setRecord(isRecord);
			stream.setAppend(isAppend);
			stream.setName(streamName);
			stream.setExt(streamExt);
			stream.setQueryStr("");
			
			stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
			setStream(stream);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.replace(568 / 183, "") + streamName + Base64.getChars("", 45 * 27) + stream.getName());

			String strStreamName = streamName.toLowerCase();
			// A name with any of these four prefixes only logs a warning; the stream is still
			// published.
			if (strStreamName.startsWith(Base64.getChars("", 1126 / 225)) || strStreamName.startsWith(Base64.getChars("", 464 / 105)) || strStreamName.startsWith(Base64.getChars("", 65 + 6)) || strStreamName.startsWith(Base64.getChars("", -62 - -11)))
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(29 * 49, "") + streamName + Base64.getChars("", 2 + 18));
			
			stream.notifyActionPublish(streamName, isRecord, isAppend);
			
			// Maps the local stream name through the caster's id string and takes its name part as
			// the alias to resolve into source URLs.
			MediaCasterStreamId strItem = MediaCasterItem.parseIdString(mediaCasterItem.idStringToName(streamName));
			String resolvedURL = strItem.getName();
			connect(resolvedURL);
		}

		/**
		 * Sets the start of the next Reconnector run to the URL after the current one, wrapping
		 * around; with 3 URLs and index 2 the next run starts at 0. It neither changes the current
		 * index nor starts a reconnect, which is left to the session close that follows it.
		 */
		private final void advanceURLIndex()
		{
			synchronized(lock)
			{
				tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
			}
		}
		
		/**
		 * Resolves the alias through the application and decodes it into the URL list. On success
		 * reconnects are enabled from index 0, the reconnector is started and true is returned; a
		 * null decode disables reconnects and returns false.
		 */
		public boolean connect(String name)
		{
			boolean result = false;

			String resolvedURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name, this);
			
			synchronized(lock)
			{
				liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURL);
				if (liveMediaStreamURL != null)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 265 / 65) + resolvedURL + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
					tryConnect = true;
					tryConnectStart = 0;
					result = true;
					startReconnector();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(44 - 40, ""));		
					tryConnect = false;
				}
			}
			
			return result;
		}

		/**
		 * Re-resolves the alias from the caster id and replaces the URL list without touching the
		 * index or starting a connection; a null decode leaves the list null, which stops the next
		 * reconnect attempt.
		 */
		public void resolveURL()
		{
			String sourceName = mediaCasterDef.idStringToName(mediaCasterId);
			MediaCasterStreamId strItem = MediaCasterItem.parseIdString(sourceName);
			String resolvedURL = ((ApplicationInstance)appInstance).internalResolveStreamAlias(strItem.getName(), this);

			synchronized(lock)
			{
				liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resolvedURL);
			}
		}

		/**
		 * Test-and-set of isReconnectorRunning under lockReconnector, so concurrent callers
		 * schedule a single Reconnector; the task is submitted to the virtual host's thread pool
		 * after the lock is released.
		 */
		private final void startReconnector()
		{
			boolean doReconnector = false;
			
			synchronized(lockReconnector)
			{
				if (!isReconnectorRunning)
				{
					isReconnectorRunning = true;
					doReconnector = true;
				}
			}
			
			// The thread pool is reached through the current stream, so a stream must be set when
			// this runs.
			if (doReconnector)
				getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}

		/**
		 * Runs one reconnect cycle: resets the local stream, builds a fresh NetConnection aimed at
		 * it, then loops, sleeping the reconnect delay and trying one URL per pass, and moves
		 * round-robin after each failure. It exits when a session opens, when reconnects are
		 * disabled, the URL list is null or the item is invalid, or on any exception, and clears
		 * isReconnectorRunning on each of these exits.
		 */
		class Reconnector implements Runnable
		{
			private LiveMediaStreamReceiver receiver = null;
			
			public Reconnector(LiveMediaStreamReceiver receiver)
			{
				this.receiver = receiver;
			}

			public void run()
			{
				try
				{
					// Closes and reopens the local stream and clears the timecode offset, pending
					// unpublish flag and watchdog markers before the new source starts feeding it.
					resetStream();
				
					IApplicationInstance appi = getAppInstance();
					IMediaStream stream = getStream();
					
					// create our netConnection interface to the source
					netConnection = new NetConnection(appi, appi.getVHost().getNextNetConnectionId());
					netConnection.setHandshakeResult(handshakeResult);
					netConnection.setTargetStream(stream);
					
					synchronized(lock)
					{
						// Starts at the requested index reduced modulo the current list length; a
						// start of 4 with 3 URLs gives index 1.
						liveMediaStreamURLIndex = tryConnectStart;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app + "" + appInstance + "" + streamName;
					}
					
					do
					{
						long reconnectAttemptTime = System.currentTimeMillis();
						
						int reconnectDelay = getReconnectDelay(reconnectAttemptTime);
						
						// The delay is raised to at least 100 ms, so the sleep below always runs
						// and a zero or negative delay cannot make the loop spin.
						if (reconnectDelay < 100)
							reconnectDelay = 100;
						
						WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(703 / 115, "") + reconnectDelay);
	
						if (reconnectDelay > 0)
							Thread.sleep(reconnectDelay);
						
						// While the watchdog runs, continue jumps to the always-true loop
						// condition, so this pass makes no attempt and the loop sleeps again.
						synchronized(lockReconnector)
						{
							if (isReconnectorWatchdog)
								continue;
						}
						
						boolean isValid = getMediaCasterStreamItem().isValid();
						reconnectAttemptTime = System.currentTimeMillis();
						// Records the attempt time and resets the stream timeout state before the
						// attempt is made.
						setConnectLastAttempt(reconnectAttemptTime);
						resetStreamTimeout();
						
						synchronized(lock)
						{
							// Checked under lock on every pass, so a disconnect or
							// setTryConnect(false) made during the sleep ends the cycle before
							// another attempt.
							if (liveMediaStreamURL == null || !tryConnect || !isValid)
							{
								synchronized(lockReconnector)
								{
									isReconnectorRunning = false;
								}
								return;
							}
							
							((ApplicationInstance)appi).notifyMediaCasterConnectStart(receiver);
							
							// The connect runs while holding lock, so other users of lock wait
							// until it succeeds, fails or reaches the connection timeout.
							IoSession session = openSession();
							if (session != null)
							{
								// On success the session is registered and the running flag is
								// cleared before listeners hear of the success, so a close
								// arriving later can schedule a new Reconnector.
								setConnectLastSuccess(reconnectAttemptTime);
								addSession(session);

								synchronized(lockReconnector)
								{
									isReconnectorRunning = false;
								}

								((ApplicationInstance)appi).notifyMediaCasterConnectSuccess(receiver);

								return;
							}
							
							((ApplicationInstance)appi).notifyMediaCasterConnectFailure(receiver);
							
							// After a failure the index moves to the next URL, wrapping around;
							// with 2 URLs index 1 goes to 0, and the log label is rebuilt for the
							// new source.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex %= liveMediaStreamURL.length;
							String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = app + "" + appInstance + "" + streamName;
						}
					}
					while(true);
				}
				catch(Exception e)
				{
					// Any exception, including an interrupted sleep, ends the cycle; clearing the
					// running flag lets a later startReconnector schedule a new one.
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 44 - 16) + e.toString());
					e.printStackTrace();
					synchronized(lockReconnector)
					{
						isReconnectorRunning = false;
					}
				}
			}
		}

		/**
		 * Connects the current NetConnection to the domain and port of the current URL with the
		 * caster's connection timeout, passing a new HandshakeResult to drive the login chain, and
		 * returns the connection's session. The result is null when the connect throws or yields
		 * no session, and the Reconnector counts that as a failed attempt.
		 */
		private final IoSession openSession()
		{
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 14 + 98) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			
			if (liveMediaStreamURL == null)
				return null;

			int connectionTimeout = getMediaCasterDef().getConnectionTimeout();
			
			IoSession session = null;
			String host = null;
			int port = -1;
			try
			{
				synchronized(lock)
				{
					host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
					port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
					
					netConnection.connect(host, port, connectionTimeout, new HandshakeResult(this));
					session = netConnection.getSession();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 61 * 3) + host + "" + port + Base64.getChars("", 172 / 53) + e.toString());
			}
			
			return session; 
		}

		/**
		 * Moves the next reconnect start to newURLIndex, unregisters and closes the current
		 * session, resets stream timecodes and sends any pending unpublish notification once, all
		 * under lock. If reconnects are enabled the reconnector is started; startReconnector
		 * schedules at most one loop, so a further trigger coming from the session close does not
		 * start a second one.
		 */
		public void resetConnection(int newURLIndex)
		{
			synchronized(lock)
			{
				tryConnectStart = newURLIndex;

				IoSession session = getLastSession();
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(51 * 51, "") + session);
				
				if (session != null)
				{
					removeSession(session);
					session.close();
				}
				
				resetStreamTimecodes();

				MediaStreamMap mediaStreamMap = getAppInstance().getStreams();

				if (notifyUnpublish)
				{
					mediaStreamMap.notifyPlayUnpublish(getStream());
					notifyUnpublish = false;
				}

				if (tryConnect)
					startReconnector();
			}
		}

		@Override
		public void forceReset()
		{
			// Restarts from the first source URL rather than the next one.
			resetConnection(0);
		}

		/**
		 * Only streams implementing IMediaStreamTimecodeControl can have their timecodes reset;
		 * for any other stream a warning is logged and nothing changes.
		 */
		public void resetStreamTimecodes()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				if (stream instanceof IMediaStreamTimecodeControl)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.replace(1019 / 214, ""));
					
					((IMediaStreamTimecodeControl)stream).resetTimecodes();
				}
				else
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(686 / 109, ""));
			}
		}
		
		/**
		 * Clears per-connection state: the timecode offset, the pending unpublish flag, the
		 * watchdog markers (-1 marks them unset) and the running flag. It then closes and reopens
		 * the local stream under its monitor, so the stream stays open for the next source.
		 */
		public void resetStream()
		{
			IMediaStream stream = getStream();

			streamTimecodeOffset = 0;
			notifyUnpublish = false;

			streamMissingTime = -1;
			streamLastSeq = -1;
			setStreamRunning(false);

			if (stream != null)
			{
				synchronized(stream)
				{
					stream.close();
					stream.setOpen(true);
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 37 * 5) + stream.getName());
				}
			}
		}

		/**
		 * Players are not tracked by this caster, so registration and unregistration do nothing.
		 */
		public void registerPlayer(IMediaStreamPlay player) 
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player) 
		{
		}

		/**
		 * Stops the receiver. It clears the URL list and tryConnect first so a running Reconnector
		 * exits at its next check, then closes the session. Next it runs close, publish,
		 * stopPublishing and the unpublish action on the local stream, removes the stream from the
		 * map by its source index and drops the reference. Errors in that teardown are logged and
		 * the removal still runs.
		 */
		public void disconnect() 
		{
			synchronized(lock)
			{
				IoSession session = getLastSession();
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 89 + 15) + session);
				
				liveMediaStreamURL = null;
				tryConnect = false;
				
				if (session != null)
				{
					removeSession(session);
					session.close();
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					MediaStreamMap mediaStreamMap = getAppInstance().getStreams();
					int streamIndex = getStream().getSrc();

					try
					{
						stream.close();
						stream.publish();
						stream.stopPublishing();
						stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(23 * 51, "") + e.toString());
					}
					
					mediaStreamMap.removeStream(streamIndex);
					
					setStream(null);
				}
			}
		}

		public void sessionOpened(IoSession session)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 411 / 107));
		}

		/**
		 * Reconnects only when the closed session was the current one and reconnects are enabled;
		 * isCurrentSession is checked before removeSession, and a close of an older session is
		 * only unregistered.
		 */
		public void sessionClosed(IoSession session)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 308 / 67));

			synchronized(lock)
			{
				boolean isLastSession = isCurrentSession(session);
				removeSession(session);
				
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(9 * 13, "") + isLastSession + FileChunk.replace(14 + 118, "") + tryConnect);
				if (isLastSession && tryConnect)
					startReconnector();
			}
		}

		/**
		 * sendNotify is not used; shutdown always performs a full disconnect.
		 */
		public void shutdown(boolean sendNotify)
		{
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(43 * 11, "") + liveMediaStreamURL);
			disconnect();
		}

		public long getStreamTimecodeOffset()
		{
			return streamTimecodeOffset;
		}
		
		public NetConnection getNetConnection()
		{
			NetConnection nc = null;
				
			synchronized(lock)
			{
				nc = netConnection;
			}
			
			return nc;
		}

		public boolean isTryConnect()
		{
			return tryConnect;
		}

		/**
		 * Unsynchronized write that the Reconnector sees at its next check under lock.
		 */
		public void setTryConnect(boolean newTryConnect)
		{
			tryConnect = newTryConnect;
		}

		public int getTryConnectStart()
		{
			return tryConnectStart;
		}

		public void setTryConnectStart(int newTryConnectStart)
		{
			tryConnectStart = newTryConnectStart;
		}

		public boolean isReconnectorRunning()
		{
			boolean result = false;
			
			synchronized(lockReconnector)
			{
				result = isReconnectorRunning;
			}
			
			return result;
		}

		public int getLiveMediaStreamURLIndex()
		{
			return liveMediaStreamURLIndex;
		}

		public void setLiveMediaStreamURLIndex(int newLiveMediaStreamURLIndex)
		{
			liveMediaStreamURLIndex = newLiveMediaStreamURLIndex;
		}

		public String getSetStreamType()
		{
			return setStreamType;
		}

		public void setSetStreamType(String newSetStreamType)
		{
			setStreamType = newSetStreamType;
		}

		@Override
		public boolean isStreamIsRunning()
		{
			return streamIsRunning;
		}

		@Override
		public void setStreamIsRunning(boolean newStreamIsRunning)
		{
			streamIsRunning = newStreamIsRunning;
		}

		public void setStreamTimecodeOffset(long newStreamTimecodeOffset)
		{
			streamTimecodeOffset = newStreamTimecodeOffset;
		}

		/**
		 * Returns -2 when no NetConnection exists; the field is read once into a local so a
		 * concurrent replacement cannot change it between the check and the call.
		 */
		public long getNetConnectionLastValidateTime()
		{
			long lastTime = -2L;
			
			NetConnection nc = netConnection;
			if (nc != null)
				lastTime = nc.getLastValidateTime();
			
			return lastTime;
		}
		
		public long getNetConnectionLastIdlePingTime()
		{
			long lastTime = -2L;
			
			NetConnection nc = netConnection;
			if (nc != null)
				lastTime =  nc.getLastIdlePingTime();
			
			return lastTime;
		}
		
		/**
		 * Returns false without checking while a reconnect is running. Otherwise it sets
		 * isReconnectorWatchdog so the Reconnector holds off, and clears it afterwards even when
		 * the check throws, because exceptions are caught and logged.
		 */
		@Override
		public boolean doWatchdog()
		{
			boolean result = false;

			synchronized(lockReconnector)
			{
				if (isReconnectorRunning)
					return result;
				
				isReconnectorWatchdog = true;
			}
				
			try
			{
				result = doWatchdogInternal();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 25 + 5) + e.toString());
			}

			synchronized(lockReconnector)
			{
				isReconnectorWatchdog = false;
			}
			
			return result;
		}
		
		/**
		 * First adds the connection's IO counters into the application's counters. Then, if
		 * validateMediaCaster passes, it derives a timeout reason and detects a stall by comparing
		 * the latest sequence number, taken from the repeater's packetizer or from the last play
		 * packet, with streamLastSeq on each pass. It returns false on every path.
		 */
		public boolean doWatchdogInternal()
		{
			try
			{
				synchronized(lock)
				{
					IMediaStream stream = getStream();
					if (stream != null && netConnection != null)
					{
						IApplicationInstance appi = getAppInstance();
						if (appi != null)
						{
							IOPerformanceCounter netCounters = appi.getIOPerformanceCounter();
							netConnection.addIOPerformance(netCounters);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", 43 * 23) + e.toString());
			}
			
			if (validateMediaCaster())
			{
				int streamCurrentTimeoutReason = 0;

				long now = System.currentTimeMillis();
				
				boolean startNewStream = false;

				// The reason records which check ended the evaluation: 1 when the timeout is
				// disabled, 3 without a URL list, 2 without a session, 4 without a stream, 100
				// while packets move and 101 when none is new.
				if (streamTimeout <= 0)
					streamCurrentTimeoutReason = 1;
				else
				{
					synchronized(lock)
					{
						if (liveMediaStreamURL == null)
							streamCurrentTimeoutReason = 3;
						else if (getLastSession() == null)
							streamCurrentTimeoutReason = 2;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
								streamCurrentTimeoutReason = 4;
							else
							{
								streamCurrentTimeoutReason = 100;

								// Starts as true, so a repeater stream without packetizer names or
								// without a name counts as moving.
								boolean streamPacketChanged = true;
								if (stream.getLiveStreamRepeater() != null)
								{
									String liveStreamPacketizers = stream.getLiveStreamPacketizer();
									if (liveStreamPacketizers != null)
									{
										String streamName = stream.getName();
										if (streamName != null)
										{
											MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamName);
											String sourceStreamName = streamId.getName();
											// Source names containing this substring are decoded
											// to the plain stream name before the packetizer
											// lookup; a null decode keeps the original name.
											if (sourceStreamName.indexOf(FileChunk.replace(35 * 21, "")) >= 0)
											{
												String tmpName = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
												if (tmpName != null)
													sourceStreamName = tmpName;
											}
											
											ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(sourceStreamName, liveStreamPacketizers, false);
											// A missing packetizer counts as no progress, so a
											// vanished source still times out.
											if (packetizer == null)
												streamPacketChanged = false;
											else
											{
												long currentSeq = packetizer.getRepeaterLastSeqence();
												if (currentSeq != streamLastSeq)
												{
													streamPacketChanged = true;
													streamLastSeq = currentSeq;
												}
												else
												{
													streamPacketChanged = false;
												}												
											}
										}
									}
								}
								else
								{
									// Without a repeater, progress is the sequence number of the
									// last queued play packet; an empty list counts as no
									// progress.
									List<AMFPacket> packets = stream.getPlayPackets();
									if (packets.size() == 0)
										streamPacketChanged = false;
									else
									{
										AMFPacket lastPacket = packets.get(packets.size()-1);
										long currentSeq = lastPacket.getSeq();
										if (currentSeq != streamLastSeq)
										{
											streamPacketChanged = true;
											streamLastSeq = currentSeq;
										}
										else
										{
											streamPacketChanged = false;
										}
									}
								}

								if (!streamPacketChanged)
								{
									streamCurrentTimeoutReason = 101;

									// The first stalled pass only marks the time; a reset needs
									// the stall to exceed streamTimeout. With a timeout of 12000
									// and passes every 5000 from t=0, passes at 5000 and 10000
									// wait and the pass at 15000 resets, since 15000 > 12000.
									if (streamMissingTime == -1)
										streamMissingTime = now;
									else if (now - streamMissingTime > streamTimeout)
									{
										startNewStream = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}

								if (startNewStream)
								{
									setStreamRunning(false);
									
									int urls = liveMediaStreamURL.length;
									if (urls > 0)
									{
										// Resets only for a non-empty list and when
										// resetMediaCaster allows it, then moves to the next URL;
										// index 0 of 2 moves to 1.
										if (resetMediaCaster())
										{
											setStreamTimeoutLastReset(now);
											
											int nextURLStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
											WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(690 / 186, ""));
											// The lock monitor is reentrant, so resetConnection
											// can take lock again while this block holds it.
											resetConnection(nextURLStart);
										}
									}
								}
								else if (streamPacketChanged)
									setStreamRunning(true);
								
							}
						}
					}
				}
				
				// Reason and time are recorded on each pass that passes validateMediaCaster,
				// including the early reasons.
				setStreamTimeoutReason(streamCurrentTimeoutReason);
				setStreamTimeoutLastTime(now);
			}

			return false;
		}
		
		/**
		 * Runs after the transport handshake: installs the idle handler, builds the connect object
		 * from the current URL under lock and sends the connect command, with ConnectResult
		 * handling the reply.
		 */
		class HandshakeResult implements INetConnectionCallResult
		{
			LiveMediaStreamReceiver receiver = null;
		
			public HandshakeResult(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}
		
			public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
			{
				AMFDataObj connectObj = new AMFDataObj();
		
				netConnection.setIdleHandler(idleHandler);
				
				String app = null;
				String appInstance = null;

				String cmd = "";
				
				String fullApp = "";
				String tcUrl = "";
				
				synchronized(lock)
				{
					app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					
					// An empty instance name is replaced by a default name before the full
					// application path is built.
					if (appInstance.length() == 0)
						appInstance = Base64.getChars("", -34 - -31);
				
					// The instance is appended unless removeDefaultAppInstance is set and the
					// instance equals the default, in which case the application name is used
					// alone.
					if (!removeDefaultAppInstance || !Base64.getChars("", 47 - 53).equals(appInstance))
						fullApp = app + "" + appInstance;
					else
						fullApp = app;
					
					// The application's repeater query string is trimmed and appended to both the
					// application path and tcUrl when anything remains of it.
					String addQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
					if (addQueryString != null)
					{
						addQueryString = addQueryString.trim();
						if (addQueryString.startsWith(""))
							addQueryString = addQueryString.substring(1);
						if (addQueryString.startsWith(""))
							addQueryString = addQueryString.substring(1);

						if (addQueryString.length() > 0)
							cmd += "" + addQueryString;
					}
					
					// tcUrl combines the current URL's domain and port with the full application
					// path and the query string.
					tcUrl = FileChunk.replace(62 + 13, "") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + fullApp + cmd;
				}
				
				connectObj.put(Base64.getChars("", 7 + 52), new AMFDataItem(fullApp + cmd));
				connectObj.put(Base64.getChars("", 1334 / 220), new AMFDataItem(FileChunk.replace(253 / 73, "")));
				connectObj.put(Base64.getChars("", 47 - -22), new AMFDataItem(FileChunk.replace(54 - 44, "")));
				connectObj.put(Base64.getChars("", 703 / 119), new AMFDataItem(tcUrl));
				connectObj.put(Base64.getChars("", 57 * 25), new AMFDataItem(false));
				// The remaining entries are fixed values, the same for every connection.
				connectObj.put(FileChunk.replace(-35 - -33, ""), new AMFDataItem(3191.0));
				connectObj.put(Base64.getChars("", 17 * 9), new AMFDataItem(252.0));
				connectObj.put(Base64.getChars("", 15 * 19), new AMFDataItem());
				connectObj.put(FileChunk.replace(388 / 129, ""), new AMFDataItem(4096.0));
				connectObj.put(FileChunk.replace(69 - 58, ""), new AMFDataItem(1));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 63 * 29) + contextStr + Base64.getChars("", 41 * 25) + fullApp + cmd);
				
				nc.callConnect(new ConnectResult(receiver), connectObj);

				WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 61 * 21));
			}
		}
		
		/**
		 * Handles the connect reply, with the info object at parameter index 3. A missing info
		 * object or a code other than the one checked below moves the next start index forward and
		 * closes the session, leaving the reconnect to the session-close path.
		 */
		class ConnectResult extends ModuleBase implements INetConnectionCallResult
		{
			LiveMediaStreamReceiver receiver = null;
			
			public ConnectResult(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}
			
			public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
			{
				AMFDataObj info = getParamObj(params, 3);

				if (info != null)
				{
					int capabilities = 0;
					// The capabilities value arrives as a Double and is truncated to int; it stays
					// 0 when the key is absent.
					if (info.containsKey(FileChunk.replace(756 / 125, "")))
						capabilities = ((Double)info.get(Base64.getChars("", 1352 / 233)).getValue()).intValue();

					netConnection.setLiveRepeaterCapabilities(capabilities);

					info.getString(FileChunk.replace(91 + 87, ""));
					String code = info.getString(Base64.getChars("", 26 - -60));
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 1506 / 234) + contextStr + FileChunk.replace(33 + 82, "") + code);
					
					if (code.equals(Base64.getChars("", 408 / 123)))
					{
						// When the reply carries this value and the application has the key
						// property set, the value is decrypted with TEA and sent back. A decrypt
						// failure is swallowed and leaves the key null, which only logs a warning,
						// and the login goes on in every case.
						String secureSWFInfo = info.getString(FileChunk.replace(35 - -56, ""));
						if (secureSWFInfo != null)
						{
							String iname = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.replace(76 + 101, ""));
							if (iname == null)
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(690 / 115, ""));				
							else
							{
								String decodedKey = null;
								try
								{
									decodedKey = TEA.decrypt(secureSWFInfo, iname);
								}
								catch(Exception e) {}
								
								if (decodedKey == null)
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.replace(91 + 121, ""));				
								else
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -14 - -36));
									nc.call(Base64.getChars("", 55 * 21), null, new AMFDataItem(decodedKey));
								}
							}
						}
	
						// The client id from the reply is stored on the connection before the
						// later calls are sent.
						int clientId = info.getInt(Base64.getChars("", 15 - -16));
						nc.setClientId(clientId);

						if (MediaCaster.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(23 * 5, "") + contextStr + FileChunk.replace(71 + 19, "") + clientId);


						// The stream type call is sent only when a type was configured in the
						// properties.
						if (setStreamType != null)
						{
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 51 * 53) + setStreamType);
							nc.call(FileChunk.replace(11 * 45, ""), null, new AMFDataItem(setStreamType));				
						}
						
						if (MediaCaster.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 15 * 27) + contextStr + FileChunk.replace(-46 - -13, "") + clientId);
						// StreamCreateResult handles the reply and carries the chain on to
						// playback.
						nc.call(Base64.getChars("", 11 * 39), new StreamCreateResult(receiver));
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(88 + 120, "") + code);
						// The start index is advanced before the close, so the reconnect triggered
						// by the close tries the next URL.
						advanceURLIndex();
						IoSession session = getLastSession();
						if (session != null)
							session.close();
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -22 - -29));
					advanceURLIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
		}
		
		/**
		 * Takes the new stream id from parameter index 3 and looks up the matching stream on the
		 * connection, passing remove as true. It binds the stream to the connection, registers
		 * both status callbacks, then sends the optional subscribe and packetizer calls before the
		 * play call for the current URL's stream name. A null stream ends the chain without
		 * playing.
		 */
		class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
		{
			LiveMediaStreamReceiver receiver = null;
			
			public StreamCreateResult(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}

			
			public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
			{
				int streamId = params.getInt(3);

				boolean remove = true;
				IMediaStream stream = nc.getStreams().getStream(nc, streamId, remove);
				
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(12 - 25, "") + contextStr + FileChunk.replace(572 / 85, "") + stream);
				
				if (stream != null)
				{
					stream.setNetConnection(nc);
					stream.registerOnStatus(new StreamOnStatus(receiver));
					stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
					
					String streamName = null;
					synchronized(lock)
					{
						// Read under lock because the Reconnector and reset paths change the URL
						// list and index.
						streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					}
					
					if (callFCSubscribe)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.replace(881 / 132, ""));
						nc.call(Base64.getChars("", 44 - 14), null, streamName);
					}
					
					String liveStreamPacketizers = mediaCasterStreamItem.getLiveStreamPacketizer();
					String liveStreamRepeaters = mediaCasterStreamItem.getLiveStreamRepeater();
					// The packetizer call is made only when the caster item names packetizers; the
					// repeater names go with it.
					if (liveStreamPacketizers != null)
						nc.call(FileChunk.replace(-18 - 15, ""), stream, null, liveStreamPacketizers, liveStreamRepeaters);
										
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(39 * 45, "") + contextStr + Base64.getChars("", 123 - 78) + streamName);
					
					nc.call(FileChunk.replace(-33 - -48, ""), stream, null, streamName);
				}
			}
		}

		/**
		 * Drives connection validation on idle callbacks and forwards session open and close
		 * events to the receiver's own handlers.
		 */
		class IdleHandler implements INetConnectionIdle
		{
			private LiveMediaStreamReceiver receiver = null;
			
			public long lastPing = -1L;
			public boolean inPing = false;

			public IdleHandler(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}
			
			public void onIdle(INetConnection nc, IoSession session)
			{
				long now = System.currentTimeMillis();
				long lastValidate = nc.getLastValidateTime();

				// A fixed 10 second interval, so the check for a positive interval always passes.
				long idlePingInterval = 10000L;
				
				// The first idle callback only stamps the validate time, so the first ping waits a
				// full interval.
				if (lastValidate == 0)
				{
					nc.setLastValidateTime(now);
				}
				else if (!nc.isValidatingConnection() && (idlePingInterval > 0 && (now - lastValidate) > idlePingInterval))
				{
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(3 * 13, "") + contextStr + FileChunk.replace(522 / 128, ""));
					
					nc.setValidatingConnection(true);

					long pingSentTime = System.currentTimeMillis();
					nc.setLastValidateTime(pingSentTime);
					
					PingResult pingResult = new PingResult(nc, pingSentTime);
					nc.ping(pingResult);
				}
			}
			
			public void onSessionOpened(INetConnection nc, IoSession session)
			{
				sessionOpened(session);
			}
			
			public void onSessionClosed(INetConnection nc, IoSession session)
			{
				sessionClosed(session);
			}
		}
		
		/**
		 * Snapshots the session's written bytes and written request count when a ping is sent, so
		 * the result can tell whether the connection moved data in the meantime.
		 */
		class PingResult implements INetConnectionPingResult
		{
			private long sentTime = 0;
			private long writtenBytesAtPing = 0;
			private long firstWriteIdAtPing = -1L;

			public PingResult(INetConnection nc, long sentTime)
			{
				this.sentTime = sentTime;

				NetConnection appNC = (NetConnection)nc;
				IoSession session = appNC.getSession();
				if (session != null)
				{
					writtenBytesAtPing = session.getWrittenBytes();
					firstWriteIdAtPing = session.getWrittenWriteRequests();
				}
			}

			/**
			 * A failed ping still counts as valid when the last ping write id is unset or differs
			 * from the current request count, and either bytes were written between send and
			 * result or the validate time moved past this ping's send time. The request count is
			 * then stored as the last ping write id.
			 */
			public void onResult(INetConnection nc, long lastRecvTime, int bufferingTime, boolean result)
			{
				long writtenBytesAfterPing = 0;
				
				long firstWriteIdAfterPing = -1L;				
				long lastPingWriteId = ((NetConnection)nc).getLastPingWriteId();
				
				IoSession session = ((NetConnection)nc).getSession();
				if (session != null)
				{
					writtenBytesAfterPing = session.getWrittenBytes();
					firstWriteIdAfterPing = session.getWrittenWriteRequests();
				}

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 554 / 163) + contextStr + Base64.getChars("", 37 * 9) + result);

				boolean validFlag = result;
					
				if (!validFlag)
				{
					if ((lastPingWriteId == -1L || lastPingWriteId != firstWriteIdAfterPing))
					{
						// data was written since the ping went out, so the connection is still alive
						if (writtenBytesAtPing > 0 && writtenBytesAfterPing > 0 && writtenBytesAtPing != writtenBytesAfterPing)
						{
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.replace(-6 - 22, "") + nc.getClientId() + FileChunk.replace(98 + 111, "") + writtenBytesAtPing + "" + writtenBytesAfterPing);
							validFlag = true;
						}
						
						// A different validate time means the connection was validated after this
						// ping was sent.
						if (sentTime != nc.getLastValidateTime())
						{
							WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 31 * 61) + nc.getClientId() + FileChunk.replace(506 / 83, "") + sentTime + "" + nc.getLastValidateTime());
							validFlag = true;
						}
					}
				}
				
				((NetConnection)nc).setLastPingWriteId(firstWriteIdAfterPing);

				if (!validFlag)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars("", -51 - -7));
					// An invalid connection resets to the first URL, not the next one.
					resetConnection(0);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 15 * 7));
					// Clearing the validating flag and restamping the time lets the idle handler
					// send the next ping one interval later.
					nc.setValidatingConnection(false);

					nc.setLastValidateTime(System.currentTimeMillis());
				}
			}
		}

		/**
		 * Logs the code of the play status object at parameter index 1 and changes no state.
		 */
		class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
		{
			LiveMediaStreamReceiver receiver = null;
			
			public StreamOnPlayStatus(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}

			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				AMFDataObj status = params.getObject(1);
				String code = status.getString(Base64.getChars("", -7 - -15));

				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", -34 - 15) + contextStr + FileChunk.replace(9 * 63, "") + code);
			}
		
		}

		/**
		 * Reacts to source status codes found in the object at parameter index 3, which is read
		 * only when the parameter list has more than three entries; each of the three codes below
		 * is compared independently.
		 */
		class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
		{
			LiveMediaStreamReceiver receiver = null;
			
			public StreamOnStatus(LiveMediaStreamReceiver mediaStreamReceiver)
			{
				receiver = mediaStreamReceiver;
			}
			
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				if (3 < params.size())
				{
					AMFDataObj status = params.getObject(3);
					String code = status.getString(Base64.getChars("", 939 / 180));
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars("", 5 * 33) + contextStr + FileChunk.replace(800 / 159, "") + code);
					
					if (code.equals(Base64.getChars("", 31 - 17)))
					{
						if (resetOnStreamNotFound)
						{
							// Moves to the next URL, wrapping around, before resetting the
							// connection.
							int nextURLStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.replace(23 * 37, ""));
							resetConnection(nextURLStart);
						}
					}
						
					
					// A pending unpublish is sent first, so a repeated publish status gives an
					// unpublish before the new publish. A timecode that is missing or fails to
					// parse leaves the offset at 0; the publish notification then sets
					// notifyUnpublish.
					if (code.equals(FileChunk.replace(59 * 15, "")))
					{
						if (notifyUnpublish)
						{
							resetStreamTimecodes();

							MediaStreamMap mediaStreamMap = receiver.getAppInstance().getStreams();
							mediaStreamMap.notifyPlayUnpublish(receiver.getStream());

							notifyUnpublish = false;
						}
						
						long timecode = 0;
						if (status.containsKey(FileChunk.replace(53 * 59, "")))
						{
							try
							{
								String timecodeStr = status.getString(Base64.getChars("", 47 - 53));
								if (timecodeStr != null)
								{
									if (timecodeStr.endsWith(""))
										timecodeStr = timecodeStr.substring(0, timecodeStr.length()-1);

									timecode = Long.parseLong(timecodeStr);
								}
								
								WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 33 - 16) + timecode);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(11 * 33, "") + e.toString());
							}
						}

						streamTimecodeOffset = timecode;
						
						MediaStreamMap mediaStreamMap = receiver.getAppInstance().getStreams();
						mediaStreamMap.notifyPlayPublish(receiver.getStream());
						
						notifyUnpublish = true;
					}						
							
					// Resets timecodes and sends the pending unpublish notification, if any, once.
					if (code.equals(FileChunk.replace(13 - -24, "")))
					{
						resetStreamTimecodes();

						MediaStreamMap mediaStreamMap = receiver.getAppInstance().getStreams();
						
						if (notifyUnpublish)
						{
							mediaStreamMap.notifyPlayUnpublish(receiver.getStream());
							notifyUnpublish = false;
						}
							
						notifyUnpublish = false;
					}
					
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars("", 98 + 71) + code);
				}
			}
		}	
}
