/*
 * Streams a playlist of media files to one client as one continuous timeline, writing one slice of
 * packets per call to the six-argument play(). Each play() call opens a reader for the current
 * node if needed and applies any pending name switch. On a fresh start or a seek it sends status
 * messages, an absolute-timecode audio marker and metadata, then fills the client buffer. Later
 * calls pace writes against wall-clock time, and change the video filter level or drop audio when
 * the client lags. seek(), pause(), reset() and shutdown() change the shared cursor, reader and
 * node index under the stream's lock, and the next play() call acts on that state; lag is measured
 * through a chain of PlaylistTracker records attached to the client's write trackers.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Seek types stored on the cursor; play() uses them to choose between a fresh start of the
	 * node and resuming at a location that doSeek() has already resolved.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * A name-switch request built by switchName() and handed to play() through pendingSwitch;
	 * play() reads its name and stream extension to open the replacement reader.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String queryStr = null;
		String streamExt = null;
		String mediaPath = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;

		public PlaylistSwitch(String name, String queryStr, String streamExt, String mediaPath, double playStart, double playLen, int playReset)
		{
			super();
			this.name = name;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.mediaPath = mediaPath;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			return Base64.getChars("", -14 - -28) + name + FileChunk.replace(645 / 166, "");
		}
	}

	/**
	 * Record of one play() call's output: bytes sent, the first and last timecode written and the
	 * buffer time in force. Records are chained newest-first through previous from trackerHead.
	 * Each is attached to the client's pending write tracker, so the client's last finished write
	 * later points back at the record it carried.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long seqId = 0;
		/**
		 * True for the record made when a node starts playing; countPendingSends() and the lag
		 * walk in play() count only these.
		 */
		boolean countsPending = false;
		int sendBufferTime = 0;

		PlaylistTracker previous = null;

		public PlaylistTracker()
		{
			// Sequence numbers come from the player-wide trackerSeq and rise by one per record, so
			// seqId order is creation order; the lag code compares them to find which records the
			// client has already written.
			seqId = ++trackerSeq;
		}
	}

	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Per-node playback state (timecodes, seek request, flags, write control and results) shared
	 * between play() and the seek, pause and reset calls, which change it while holding the
	 * stream's lock.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the playlist node being played; doSeek() can move it to another node and
	 * finishNode() advances it, holding it at the last index once the playlist ends.
	 */
	private int nodeIndex = 0;
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer reused for chunked writes; ensureChunkBuffer() grows it to the current chunk
	 * size before each use.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Message header handed to StreamUtils.directOutput: slot 0 holds the message type, slot 1 the
	 * payload length and slot 2 the timecode, as filled in by sendMetadata(), finishNode() and
	 * play().
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime, which setBufferTime() may change from another thread while play() reads
	 * it.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;

	private boolean running = true;
	/**
	 * When false, each pacing call in play() advances by activeMinBuffer instead of following
	 * wall-clock catch-up; startPlay() sets it from the player's throttled flag.
	 */
	private boolean adaptiveBuffer = true;

	/**
	 * Set once a play start, seek or unpause message has gone out for the node, so a matching stop
	 * is sent before the next node's start or when the playlist finishes.
	 */
	private boolean playStopPending = false;

	private boolean skipVideoFilter = false;

	/**
	 * Lag thresholds in milliseconds: play() compares the measured client lag against them to pick
	 * the video filter level and to decide on dropping audio.
	 */
	private int thresholdLow = 1000;
	private int thresholdMid = 2000;
	private int thresholdHigh = 3000;
	private int thresholdMax = 3000;

	/**
	 * The video filter and audio dropping are held off until more than this many sends have been
	 * counted since the send sequence count was last reset.
	 */
	private int minSendSeqCount = 2;

	/**
	 * Configured buffer amounts in milliseconds: the start value bounds the first fill, the
	 * minimum is the smallest advance per pacing call, and the maximum is how far ahead of
	 * schedule the player may get before a call sends nothing.
	 */
	private int startBufferTime = 2000;
	private int minBufferTime = 2000;
	private int maxBufferTime = 1000;

	// effective buffer values, reloaded at the start of each node
	private int activeStartBuffer = 0;
	/**
	 * When the client's buffer time is zero or less, play() sets these to 1000, 1000 and 500
	 * instead.
	 */
	private int activeMinBuffer = 0;
	private int activeMaxBuffer = 0;

	/**
	 * Upper bound in milliseconds on how far past the start point the first fill may reach and on
	 * how much one pacing call may advance.
	 */
	private int maxLeadTC = 8000;

	/**
	 * Source of PlaylistTracker sequence numbers; lastTrackerSeq is the number of the record made
	 * when the current node started, and trackerHead is the newest record, or null after reset().
	 */
	private long trackerSeq = 0;
	private long lastTrackerSeq = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Video filter chosen by the previous pacing call; a debug line is logged only when the new
	 * choice differs, and reset() puts it back to 7.
	 */
	private int lastVideoFilter = 7;
	private long lastStatusTime = 0;

	/**
	 * Seek and unpause are refused while more than this many node-start records remain unwritten
	 * by the client; zero or less turns the check off.
	 */
	private int maxPendingSends = 4;

	/**
	 * Held atomically so switchName() can post a request without the stream's lock; play() takes
	 * it with getAndSet(null), so each request is used once and a newer request replaces one not
	 * yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * burstActive is decided once, on the first play() call that has an open reader, from useBurst
	 * and isBurstCapable(); it gates the burst start and end markers.
	 */
	private boolean burstActive = false;
	private boolean useBurst = true;
	private boolean firstPlayPending = true;

	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		header = new int[5];
		bufferLock = new Object();

		// Starts at the first node with the cursor marked as the first stream, so the first play
		// start goes out without the reset flag.
		synchronized (this.stream)
		{
			nodeIndex = 0;
			playlistEnded = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug output is on, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties properties = this.stream.getProperties();

			// Each property read keeps the field's current value as its default, so an absent
			// property leaves the setting unchanged.
			String seekTargetStr = properties.getPropertyStr(Base64.getChars("", -6 + 84), null);
			String seekVideoStr = properties.getPropertyStr(FileChunk.replace(26 - 59, ""), null);

			skipVideoFilter = properties.getPropertyBoolean(Base64.getChars("", -15 - 15), skipVideoFilter);
			thresholdLow = properties.getPropertyInt(FileChunk.replace(17 - -60, ""), thresholdLow);
			thresholdMid = properties.getPropertyInt(Base64.getChars("", -22 - 32), thresholdMid);
			thresholdHigh = properties.getPropertyInt(FileChunk.replace(17 * 29, ""), thresholdHigh);
			// thresholdMax defaults to the high threshold read just above, so without its own
			// property, audio dropping starts at the same lag as the strongest video filter.
			thresholdMax = thresholdHigh;
			thresholdMax = properties.getPropertyInt(Base64.getChars("", 913 / 151), thresholdMax);

			minSendSeqCount = properties.getPropertyInt(FileChunk.replace(55 * 43, ""), minSendSeqCount);

			maxPendingSends = properties.getPropertyInt(FileChunk.replace(585 / 186, ""), maxPendingSends);

			startBufferTime = properties.getPropertyInt(Base64.getChars("", 45 * 15), startBufferTime);
			minBufferTime = properties.getPropertyInt(Base64.getChars("", 579 / 118), minBufferTime);
			maxBufferTime = properties.getPropertyInt(FileChunk.replace(11 * 11, ""), maxBufferTime);
			maxLeadTC = properties.getPropertyInt(FileChunk.replace(21 * 43, ""), maxLeadTC);

			useBurst = properties.getPropertyBoolean(Base64.getChars("", 45 - 44), useBurst);

			// The active values start from the configured ones; play() reloads them at each node
			// start.
			activeStartBuffer = startBufferTime;
			activeMinBuffer = minBufferTime;
			activeMaxBuffer = maxBufferTime;

			if (logger != null)
			{
				logger.debug(FileChunk.replace(51 - 1, "") + skipVideoFilter);

				logger.debug(Base64.getChars("", 1 - 31) + thresholdLow);
				logger.debug(FileChunk.replace(45 * 3, "") + thresholdMid);
				logger.debug(FileChunk.replace(45 - -46, "") + thresholdHigh);
				logger.debug(FileChunk.replace(5 + 48, "") + thresholdMax);

				logger.debug(FileChunk.replace(581 / 89, "") + minSendSeqCount);

				logger.debug(Base64.getChars("", -12 - 47) + maxPendingSends);

				logger.debug(FileChunk.replace(40 + 30, "") + startBufferTime);
				logger.debug(FileChunk.replace(66 - 56, "") + minBufferTime);
				logger.debug(FileChunk.replace(25 * 9, "") + maxBufferTime);
				logger.debug(FileChunk.replace(49 * 41, "") + maxLeadTC);
			}

			// Three accepted seek-target values map to cursor targets 1, 3 and 4, each with a
			// matching video target; any other value is logged as an error and leaves the cursor's
			// own defaults.
			if (seekTargetStr != null)
			{
				if (seekTargetStr.trim().equalsIgnoreCase(Base64.getChars("", 35 * 13)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.getChars("", 249 / 53)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.getChars("", 112 - 94)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).error(FileChunk.replace(1249 / 206, "") + seekTargetStr);
				}

				if (logger != null)
					logger.debug(FileChunk.replace(36 + 2, "") + seekTargetStr);
			}
			
			// Applied after the seek target, so this setting overrides the video target that the
			// seek target chose; unlike the seek target, the value is compared without trimming.
			if (seekVideoStr != null)
			{
				if (seekVideoStr.equalsIgnoreCase(Base64.getChars("", 14 + 79)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoStr.equalsIgnoreCase(Base64.getChars("", 20 - 16)))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoStr.equalsIgnoreCase(FileChunk.replace(10 - 31, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).error(Base64.getChars("", 906 / 133) + seekVideoStr);
				}
				
				if (logger != null)
					logger.debug(Base64.getChars("", 5 * 17) + seekVideoStr);
			}
		}
	}
	
	/**
	 * Burst markers are used only when the stream has a client and that client's version test
	 * returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		
		if (client != null)
		{
			int ret = client.testFlashVersion(new int[] {});
			if (ret >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the stream's start marker only when bursting is enabled; a write failure is
	 * swallowed, so the packet writing that follows still runs.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream mediaStream)
	{
		if (burstActive)
		{
			byte[] startStop = mediaStream.getBurstStartStop(true);
			try
			{
				outStream.write(startStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart(), with the same enable check and the same handling of write
	 * failures.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream mediaStream)
	{
		if (burstActive)
		{
			byte[] startStop = mediaStream.getBurstStartStop(false);
			try
			{
				outStream.write(startStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only posts the request; nothing changes until the next play() call, which opens the new
	 * stream and swaps readers when the switch can be lined up.
	 */
	public void switchName(String name, String queryStr, String streamExt, String mediaPath, double playStart, double playLen, int playReset)
	{
		PlaylistSwitch switchReq = new PlaylistSwitch(name, queryStr, streamExt, mediaPath, playStart, playLen, playReset);
		pendingSwitch.set(switchReq);
	}

	/**
	 * The node is put in a global log value just for the info log call that follows, and
	 * clearLoggingNode() removes it right after, so that event is logged against that node.
	 */
	private final void setLoggingNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(39 + 70, ""), node);
	}

	/**
	 * Falls back to the current node when no logging node is set, which is the case for
	 * updateLoggingValues() outside those bracketed log calls.
	 */
	private final PlaylistNode getLoggingNode()
	{
		PlaylistNode node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(-49 - -63, ""));
		if (node == null)
		{
			node = playlist.get(nodeIndex);
		}
		return node;
	}
	private final void clearLoggingNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars("", 418 / 110));
	}

	/**
	 * Grows only: a 4096-byte buffer stays when 128 is asked for, and is replaced by a new array
	 * when 8192 is asked for, so old contents are not kept.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean allocateBuffer = false;
		if (chunkBuffer == null)
			allocateBuffer = true;
		else if (chunkBuffer.length < chunkSize)
			allocateBuffer = true;

		if (allocateBuffer)
			chunkBuffer = new byte[chunkSize];
	}

	/**
	 * Clearing running makes the running checks in play(), length(), size() and
	 * updateLoggingValues() stop early; the reader is closed under the same lock that play() holds
	 * while opening one.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
			{
				reader.close();
			}
			reader = null;
		}
	}

	/**
	 * With bReset the player returns to the first node, drops its reader and tracker chain, and
	 * marks the cursor so the next start sends a play reset; in every case the ended flag is
	 * cleared so play() can continue.
	 */
	public void reset(boolean bReset)
	{
		synchronized (stream)
		{
			if (bReset)
			{
				nodeIndex = 0;
				if (reader != null)
				{
					reader.close();
				}
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerSeq = -1;
				trackerHead = null;

				lastVideoFilter = 7;
			}

			playlistEnded = false;
		}
	}

	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Writes a data message built by ResponseFunction, then each metadata buffer from the reader
	 * as its own type 18 message at streamTC; stats[4] gains the bytes and stats[5] the message
	 * count for each buffer. Returns 0 when there is no reader or nothing when there is no
	 * metadata.
	 */
	public int sendMetadata(OutputStream out, long[] stats, AMFObj respAMFDataObj2, long streamTC)
	{
		int sentBytes = 0;

		if (reader == null)
			return 0;

		List<ByteBuffer> metaList = reader.getMetadata();

		if (metaList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);

			ByteBuffer byteBuffer = null;
			byte[] buffer = null;

			ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			rf.createSeekMessage(FileChunk.replace(975 / 146, ""));
			rf.setSrc(stream.getSrc());
			rf.setType(18);
			rf.setTimecode(streamTC);
			AMFDataObj bodyObj = new AMFDataObj();
			bodyObj.put(FileChunk.replace(184 / 32, ""), new AMFDataItem(Base64.getChars("", 41 * 5)));
			rf.addBody(bodyObj);

			sentBytes += rf.write(out, true, chunkSize);

			for (ByteBuffer meta : metaList)
			{
				// The whole backing array of each buffer is sent, so the buffers must be
				// array-backed.
				buffer = meta.array();
				header[0] = 18;
				header[1] = buffer.length;
				// Only the low 32 bits of the timecode go in the header: 0x100000005 becomes 5.
				header[2] = (int) (streamTC & 0xFFFFFFFFL);
				int writeSize = StreamUtils.directOutput(buffer, header, true, stream.getSrc(), out, respAMFDataObj2, chunkBuffer, chunkSize);
				sentBytes += writeSize;
				stats[4] += writeSize;
				stats[5]++;
			}
		}
		return sentBytes;
	}

	/**
	 * Ends the current node, moving on to the next one or ending the playlist.
	 */
	private final int sendEndOfNode(OutputStream out, PlaylistNode node)
	{
		return finishNode(out, node, true);
	}

	private final int finishNode(OutputStream out, PlaylistNode node, boolean finishing)
	{
		String nodeName = node.getName();

		int sentBytes = 0;
		// Does nothing once the playlist has ended, so a repeated call cannot advance past the
		// end.
		if (!playlistEnded)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class);
			if (!logger.isDebugEnabled())
				logger = null;

			if (finishing)
			{
				// The stop log event and action stop go out at most once per play start, since the
				// flag is cleared here and set again only by a fresh play or an unpause.
				if (stream.isSendPlayStopLogEvent())
				{
					setLoggingNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 1166 / 208), "", 200, nodeName);
					clearLoggingNode();

					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureChunkBuffer(chunkSize);

				// Advancing past the last node ends the playlist; otherwise the next node is set
				// up to start on the next play() call.
				nodeIndex++;
				if (nodeIndex >= playlist.size())	// end
				{
					// The end timecode is on the playlist timeline: a last written timecode of
					// 5000 in a node with offset 12000 gives 17000.
					long audioEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

					boolean pendingPlayStop = playStopPending;
					playStopPending = false;

					if (logger != null)
						logger.debug(Base64.getChars("", 7 - 46) + cursor.getLastTC() + FileChunk.replace(959 / 150, "") + audioEndTC);

					// A zero-length audio message carries the final timecode to the client.
					header[0] = 8;
					header[1] = 0;
					header[2] = (int) (audioEndTC & 0xFFFFFFFFL);

					sentBytes += StreamUtils.directOutput((byte[]) null, header, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);

					if (pendingPlayStop)
					{
						// Status 2 is sent when the playlist ends, while a move to another node
						// sends status 1 instead.
						sentBytes += stream.sendPlayStatus(out, audioEndTC, 2, 0.0d, 0d);

						if (logger != null)
							logger.debug(Base64.getChars("", -41 - -58) + cursor.getLastTC() + FileChunk.replace(1 - 45, "") + audioEndTC);

						sentBytes += stream.sendPlayStop(out, audioEndTC, nodeName);

					}

					// The index is held on the last node so later calls such as length() and
					// size() still find a node.
					nodeIndex = playlist.size() - 1;
					playlistEnded = true;
				}
				else
				{
					long audioEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

					// reset for new node
					playStopPending = false;

					if (logger != null)
						logger.debug(FileChunk.replace(48 - -27, "") + cursor.getLastTC() + FileChunk.replace(57 + 91, "") + audioEndTC);

					header[0] = 8;
					header[1] = 0;
					header[2] = (int) (audioEndTC & 0xFFFFFFFFL);
					sentBytes += StreamUtils.directOutput((byte[]) null, header, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
					sentBytes += stream.sendPlayStatus(out, audioEndTC, 1, 0.0d, 0d);

					// Closing the reader makes the next play() open one for the new node; the
					// cursor flags ask it to send the play start and absolute timecodes again.
					if (reader != null)
						reader.close();
					reader = null;
					
					// reset per node cursor items...
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Non-finishing path: sends the pending stop without moving to another node, then
				// resets the cursor.
				long audioEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

				boolean pendingPlayStop = playStopPending;
				playStopPending = false;

				if (pendingPlayStop)
				{
					if (logger != null)
						logger.debug(FileChunk.replace(9 + 51, "") + cursor.getLastTC() + FileChunk.replace(87 + 35, "") + audioEndTC);
					sentBytes += stream.sendPlayStop(out, audioEndTC, nodeName);
				}
				cursor.reset();
			}
		}

		return sentBytes;
	}
	
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node,false);
	}

	/**
	 * Picks a reader by the node's lower-cased stream extension and returns null when the factory
	 * has none for it. With open true, the reader is also opened from the application's storage
	 * path.
	 */
	private final IMediaReader createReader(PlaylistNode node,boolean open)
	{
		IMediaReader reader = null;
		String nodeStreamExt = node.getStreamExt().toLowerCase();
		reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), nodeStreamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			
			reader.init(appInstance, stream,
					node.getStreamExt(), streamStoragePath,
					node.getName());

			if(open)
				reader.open(streamStoragePath, node.getName());
		}
		return reader;
	}

	/**
	 * Fills in the node's start and stop timecodes when they are not yet valid and returns stop
	 * minus start, never below zero. With play start 2000 and length 5000, the start seek may land
	 * on 1980 and the end seek on 6960, giving 4980; with no length, the reader's duration is the
	 * stop. Each needed value opens and closes its own temporary reader.
	 */
	private final long computeNodeLength(PlaylistNode node)
	{
		long nodeLen = 0;

		IMediaReader reader = null;

		if(!node.isStartTCValid())
		{
			long ts = 0;

			if (node.getPlayStart() > 0)
			{
				ts = Math.round(node.getPlayStart());

				if(reader == null)
					reader = createReader(node,true);
				
				// The stored start is the timecode the reader reports for the seek, not the
				// requested one.
				PlaylistSeekResult seekResult = reader.seek(ts, 1);
				if (seekResult != null)
					ts = seekResult.getResultTimecode();
				
				if(reader != null)
					reader.close();
				
				reader = null;
			}

			node.setStartTC(ts);
		}

		if(!node.isStopTCValid())
		{
			long ts = 0;

			if (node.getPlayLen() > 0)
			{
				long start = 0;
				if (node.getPlayStart() > 0)
					start = Math.round(node.getPlayStart());

				ts = start + Math.round(node.getPlayLen());

				if(reader == null)
					reader = createReader(node,true);
				
				PlaylistSeekResult seekResult = reader.seek(ts, 4);
				if (seekResult != null)
					ts = seekResult.getResultTimecode();
				
				if(reader != null)
					reader.close();
				
				reader = null;
			}
			else	
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				{
					if(reader == null)
						reader = createReader(node,true);
					
					ts = reader.getDuration();
					
					if(reader != null)
						reader.close();
					
					reader = null;
				}
			}

			node.setStopTC(ts);
		}
		
		nodeLen = node.getStopTC() - node.getStartTC();
		
		if (nodeLen < 0)
			nodeLen = 0;

		return nodeLen;
	}

	/**
	 * Maps node-local timecodes onto the playlist timeline: the sum of all earlier node lengths
	 * minus this node's start. With a first node of 10000 ms and a second node starting at 3000,
	 * the offset is 7000, so local 3000 becomes 10000. Lengths of earlier nodes are computed, and
	 * cached on them, as needed.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long nodeOffset = 0;
		for(int i=0; i<nodeIndex; i++)
		{
			nodeOffset += computeNodeLength(this.playlist.get(i));
		}
		
		nodeOffset -= this.playlist.get(nodeIndex).getStartTC();
		
		return nodeOffset;
	}

	/**
	 * Reuses the record already made in this play() call, so one call adds at most one record to
	 * the chain.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean countsPending)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countsPending = countsPending;

			return tracker;
		}
		else
		{
			return tracker;
		}
	}

	/**
	 * Counts node-start records newer than the one the client last finished writing. The head
	 * record is skipped, and the walk stops at the first record older than the written one; when
	 * no written record is known, the search value stays -1 and every node-start record behind the
	 * head counts. Errors are logged and the count so far is returned.
	 */
	private final int countPendingSends(IMediaStream stream)
	{
		long currentSeq = -1;

		int count = 0;
		try
		{
			if (stream != null)
			{
				String trackerKey = FileChunk.replace(63 * 19, "") + stream.getSrc();

				Client streamClient = (Client)stream.getClient();
				if (streamClient != null)
				{
					ClientWriteListener writeListener = streamClient.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker responseTracker = writeListener.getLastTracker();
						if (responseTracker != null)
						{
							PlaylistTracker pt = (PlaylistTracker) responseTracker.getInfo(trackerKey);
							if (pt != null)
								currentSeq = pt.seqId;
						}
					}
				}
			}

			// With records 5 (head), 4, 3 and 2 and the client on record 3, records 4 and 3 are
			// checked, each counted if it is a node-start record, and the walk stops at 2.
			PlaylistTracker tracker = trackerHead;
			if (tracker != null)
			{
				tracker = tracker.previous;
				while (tracker != null)
				{
					if (tracker.seqId < currentSeq)
						break;

					if (tracker.countsPending)
					{
						count++;
					}
					tracker = tracker.previous;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).error(Base64.getChars("", 64 + 77) + e.toString());
		}

		return count;
	}

	/**
	 * Runs one step of playback and returns the bytes written. Every exit after enterReader() goes
	 * through break playBody, so leaveReader() always runs; a return inside the labelled block
	 * would not reach it.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioAMFObj,AMFObj videoAMFObj,AMFObj respAMFDataObj2, long[] stats)
	{
		int sentBytes = 0;

		if (playlist == null)
			return 0;

		if (playlist.size() <= 0)
		{
			return 0;
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class);
		if (!logger.isDebugEnabled())
			logger = null;

		synchronized (this.stream)
		{
			// A shut-down or interrupted player sends nothing and does not enter the reader.
			if (cursor.isBreakLoop() || !running)
				return 0;

			cursor.enterReader();
		}

		Client client = (Client) stream.getClient();
		// The client's chunk size is taken on every call, so later writes follow any change to it.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// debugging
		int debugVideoFilter = -1;
		long lastLagTC = -1;
		long lastMaxTC = -1;
		long lastCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener writeListener = client.getWriteListener();

		// The key includes the stream's source, so records of different streams on one client do
		// not mix.
		String trackerKey = FileChunk.replace(922 / 159, "") + stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);

		playBody:
		{
		if (node != null)
		{
			if (reader == null)
			{
				reader = openReader(node);
			}

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					// The running and break checks are repeated inside the lock because shutdown()
					// may have run since the first check.
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBody;

						cursor.reset();

						String streamsFolderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsFolderPath, node.getName());
							cursor.setStartPlaying(true);

							if (!reader.isOpen())
							{
								// Stream-not-found goes out once per node; the node is then ended,
								// so the next call moves on.
								if (!node.isSentStreamNotFound())
								{
									sentBytes += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).error(FileChunk.replace(43 * 5, "") + streamsFolderPath + "" + node.getName() + FileChunk.replace(21 * 49, "") + e.toString());
							e.printStackTrace();
						}
						
						if (!reader.isOpen())
						{
							sentBytes += sendEndOfNode(out, node);
							break playBody;
						}
					}
				}
				
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				writeResults = cursor.getWriteResults();

				FastPlaySettings fastReplaySettings = this.stream.getFastPlaySettings();
				boolean fastPlay = fastReplaySettings != null;

				// Only a play-reset value above 1 turns on reset for the write calls.
				boolean playReset = node.getPlayReset() <= 1 ? false : true;

				boolean isJpegPlayback = this.stream.getClient().getProtocol() == 1;
				
				// Burst capability is tested once per player, on its first call with an open
				// reader.
				if (firstPlayPending)
				{
					if (useBurst)
					{
						burstActive = isBurstCapable(this.stream);
					}
					firstPlayPending = false;
				}

				// A switch takes effect in one of two ways. Before anything has been written (last
				// timecode 0 or less), the new reader simply replaces the old one. Otherwise the
				// new stream is seeked to the last video timecode, and the old reader writes up to
				// the timecode found (12000 seeked to 12040 sends the old stream through 12040);
				// only then are the readers swapped and the client told of the switch. If no video
				// timecode or position is found, the request is dropped.
				PlaylistSwitch nextNode = pendingSwitch.getAndSet(null);
				if (nextNode != null)
				{
					PlaylistNode next = new PlaylistNode();

					next.setName(nextNode.name);
					next.setStreamExt(nextNode.streamExt);
					
					IMediaReader nextReader = createReader(next,true);
					if (nextReader != null)
					{
						long seekTC = cursor.getLastTC();
						long seekVideoTC = cursor.getLastVideoTC();

						if (seekTC <= 0)
						{
							node.setName(nextNode.name);
							node.setStreamExt(nextNode.streamExt);
							
							if(reader != null)
								reader.close();
							
							reader = nextReader;
							
							nextReader = null;
						}
						else
						{
							if (seekVideoTC > 0)
							{
								if (logger != null)
									logger.debug(Base64.getChars("", 11 * 61) + seekVideoTC);

								PlaylistSeekResult seekResult = nextReader.seek(seekVideoTC, 2);
								if(seekResult != null)
								{
									IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();
									if (streamPos != null)
									{
										long seekedTC = seekResult.getResultVideoTimecode();
										if (logger != null)
											logger.debug(Base64.getChars("", -49 - -10) + seekVideoTC + "" + seekedTC);

										writeControl.setMaxTC(seekedTC);
										sentBytes += reader.writePackets(stream, out,audioAMFObj,videoAMFObj,respAMFDataObj2, cursor, writeControl, writeResults, stats, fastReplaySettings, playReset);
										cursor.incSendSeqCount();

										// The cursor's wait-for-key-frame flag is set whenever
										// this write used a filter other than 7.
										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);

										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);

										if (logger != null)
											logger.debug(FileChunk.replace(915 / 229, ""));

										node.setName(nextNode.name);
										node.setStreamExt(nextNode.streamExt);
										
										if(reader != null)
											reader.close();
										
										reader = nextReader;
										
										nextReader = null;

										reader.setStreamPosition(streamPos);

										// send play
										this.stream.sendVODPlaySwitch(out, nextNode.name, seekedTC);
										
										cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					// A reader that was opened but not swapped in is closed here.
					if(nextReader != null)
						nextReader.close();		// unused extra reader instance	
				}
				
				boolean filledBuffer = false;
				boolean doBalancedFill = false;
				boolean finishNode = false;
				IMediaReaderStreamPosition seekVideoPos = null;

				// play items
				if (cursor.isStartPlaying())
				{
					
					// Start-of-node work runs under the stream's lock, so seek, pause and reset
					// cannot change the cursor midway.
					synchronized (this.stream)
					{						
						if (cursor.isBreakLoop() || !running)
							break playBody;

						cursor.setFastPlaySettings(fastReplaySettings);

						if(cursor.isPlaylistReset())
						{
							int bytes = this.stream.sendPlayReset(out,node.getName());
							sentBytes += bytes;
							cursor.setPlaylistReset(false);
						}
						
						long seekTC = 0;
						int seekTypeInt = -1;
				
						// SEEKTYPE_NONE is a fresh start of the node at its play start;
						// SEEKTYPE_SEEK and SEEKTYPE_UNPAUSE resume at the location doSeek()
						// resolved.
						switch ((seekTypeInt = cursor.getSeekType()))
						{
							case SEEKTYPE_NONE:
							{
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									seekTC = Math.round(node.getPlayStart());
									long t0 = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(seekTC, 1);
									long t1 = System.currentTimeMillis();
									// A failed seek falls back to the file's beginning. Otherwise
									// the seek target chooses the position: target 1 prefers the
									// video position when valid and keeps it for a generated key
									// frame only when the play length is zero, while targets 3 and
									// 4 start from the overall position and keep the video
									// position for that key frame.
									if (seekResult == null)
									{
										seekTC = 0;
										reader.rewind();
									}
									else
									{
										switch (cursor.getSeekTarget())
										{
											case 1:
											{
												IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();
												if (streamPos == null || !streamPos.isValid())
												{
													seekTC = seekResult.getResultTimecode();
													reader.setStreamPosition(seekResult.getStreamPos());
												}
												else
												{
													seekTC = seekResult.getResultVideoTimecode();
													reader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												seekVideoPos = null;
												if (node.getPlayLen() == 0.0)
												{
													seekVideoPos = streamPos;
												}
												break;
											}
											case 3:
											{
												seekTC = seekResult.getResultTimecode();
												seekVideoPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
											case 4:
											{
												seekTC = seekResult.getResultTimecode();
												seekVideoPos = seekResult.getVideoStreamPos();
												reader.setStreamPosition(seekResult.getStreamPos());
												break;
											}
										}
									}
									if (logger != null)
										logger.debug(Base64.getChars("", 62 - -63) + (t1 - t0) + FileChunk.replace(-56 - 1, "") + seekTC);

									cursor.setSeekReqLocation(seekTC);
									cursor.setSeekResLocation(seekTC);
								}
								
								// The absolute start is never negative: with an offset of -2000, a
								// local timecode of 500 is raised to 2000.
								if (seekTC + cursor.getStartTCOffset() < 0)
								{
									seekTC = -cursor.getStartTCOffset();
								}

								cursor.setFillBuffer(true);
								node.setStartTC(seekTC);

								// -1 means no end. A positive play length sets the end to where
								// the reader finds start plus length, and a length of exactly zero
								// finishes the node after this call's first write.
								cursor.setEndTC(-1);

								if (node.getPlayLen() > 0)
								{
									long start = 0;
									if (node.getPlayStart() > 0)
										start = Math.round(node.getPlayStart());

									long seekEndTC = start + Math.round(node.getPlayLen());

									PlaylistSeekResult seekResult = reader.seek(seekEndTC, 4);
									if (seekResult != null)
									{
										seekEndTC = seekResult.getResultTimecode();
									}

									cursor.setEndTC(seekEndTC);
									node.setStopTC(seekEndTC);
								}
								else if (node.getPlayLen() == 0.0)
								{
									finishNode = true;
								}

								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);

								// set TC offset:
								cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
								
								if (fastReplaySettings != null)
								{
									fastReplaySettings.setStartTC(seekTC);
									fastReplaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								// A stop still pending from the previous node is sent, with its
								// log event, before this node's start.
								if (playStopPending)
								{
									PlaylistNode lastNode = cursor.getNode();
									if (lastNode != null)
									{
										sentBytes += this.stream.sendPlayStop(out, -1, lastNode.getName());

										setLoggingNode(lastNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(73 - 16, ""), "", 200, lastNode.getName());
										clearLoggingNode();

										stream.notifyActionStop();
									}
									playStopPending = false;
								}

								// The first stream's start goes out without the reset flag; later
								// nodes set it.
								long playStartTC = seekTC + cursor.getStartTCOffset();
								sentBytes += this.stream.sendPlayStart(out, node.getName(), !cursor.isFirstStream(), playStartTC, cursor.getSeekTypes());
								
								playStopPending = true;
								break;
							}
							case SEEKTYPE_SEEK:
							case SEEKTYPE_UNPAUSE:
							{
								// The resolved location comes from doSeek(); a negative one
								// becomes 0 before the same absolute clamp used for a fresh start.
								seekTC = cursor.getSeekResLocation();
								seekVideoPos = cursor.getSeekVideoStreamPos();

								if (seekTC < 0)
								{
									seekTC = 0;
								}

								if (seekTC + cursor.getStartTCOffset() < 0)
								{
									seekTC = -cursor.getStartTCOffset();
								}

								long playStartTC = seekTC + cursor.getStartTCOffset();
								
								if (fastReplaySettings != null)
								{
									fastReplaySettings.setStartTC(seekTC);
									fastReplaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								if (seekTypeInt == SEEKTYPE_SEEK)
									sentBytes += this.stream.sendPlaySeek(out, cursor.getSeekReqLocation(), playStartTC, node.getName(), cursor.getSeekTypes());
								else
									sentBytes += this.stream.sendUnpauseNotify(out, playStartTC, node.getName(), cursor.getSeekTypes());

								playStopPending = true;
								break;
							}
						}

						// The play notification and play log event happen only for a fresh start,
						// when no seek type was queued or SEEKTYPE_NONE is among them.
						List<Integer> seekTypes = cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							
							stream.setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-46 - -64, ""), new Long(seekTC));
							setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 55 - 53), "", 200, node.getName());
							clearLoggingNode();
						}
						
						// If the client has disconnected, nothing more is written.
						if (!client.isConnected())
							break playBody;

						activeStartBuffer = startBufferTime;
						activeMinBuffer = minBufferTime;
						activeMaxBuffer = maxBufferTime;

						// A client buffer time of zero or less switches to fixed 1000/1000/500 ms
						// values.
						if (getBufferTime() <= 0)
						{
							activeStartBuffer = 1000;
							activeMinBuffer = 1000;
							activeMaxBuffer = 500;
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.replace(55 * 9, ""));
						}

						// The cursor is re-based on the start timecode, so pacing and lag
						// measurement count from here.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(seekTC);
						cursor.setLastVideoTC(seekTC);
						cursor.setLastBroadcastTC(seekTC);
						cursor.setLastVideoFastTC(seekTC);
						cursor.setLastTC(seekTC);
						cursor.setStartTC(seekTC);
						cursor.setFirstStream(false);

						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();

						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);

						playlistEnded = false;

						// This call's record is a node-start record; lastTrackerSeq marks it, so
						// the lag walk ignores records from before this start.
						tracker = getOrCreateTracker(tracker, true);
						lastTrackerSeq = tracker.seqId;

						reader.startPlayback();

						// An empty audio message at the absolute start timecode. The low 32 bits
						// of the local timecode are kept before the offset is added, and a
						// negative result becomes 0: local 500 with offset -2000 gives 0.
						if (cursor.isSendAbsAudioTC())
						{
							// send up absolute audio TC
							if (!fastPlay && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(chunkSize);

								header[0] = 8;
								header[1] = 0;
								
								header[2] = (int) (seekTC & 0xFFFFFFFFL);
								header[2] += cursor.getStartTCOffset();
								if (header[2] < 0)
									header[2] = 0;

								sentBytes += StreamUtils.directOutput((byte[]) null, header, true, stream.getSrc(), out, audioAMFObj, chunkBuffer, chunkSize);
								
								writeResults.incAudioPackets();
							}

							cursor.setLastAudioTC(seekTC);
							cursor.setSendAbsAudioTC(false);
						}

						if (!fastPlay)
						{
							long metaTC = seekTC + cursor.getStartTCOffset();
							if (metaTC < 0)
								metaTC = 0;
							
							sentBytes += sendMetadata(out, stats, respAMFDataObj2, metaTC);
						}

						int bufferTime = 0;
						
						// The client's buffer time is capped by the client's maximum when that
						// maximum is positive: 5000 with a maximum of 3000 gives 3000.
						synchronized (bufferLock)
						{
							bufferTime = getBufferTime();
							
							int maximumSetBufferTime = client.getMaximumSetBufferTime();
							if(maximumSetBufferTime > 0)
							{
								if(bufferTime > maximumSetBufferTime)
									bufferTime = maximumSetBufferTime;
							}
							
							cursor.setLastSendBufferTime(bufferTime);
						}

						// The first fill reaches seekTC plus the larger of the client buffer and
						// the start buffer, kept one below the end timecode and within maxLeadTC.
						// With seekTC 10000, buffer 3000 and start buffer 2000, the target is
						// 13000; an end of 12000 lowers it to 11999.
						if (cursor.isFillBuffer())
						{
							// fill the buffer
							writeControl.setVideoFilter(7);
							writeControl.setAudioFilter(false);
							if (this.stream.isPlaying() && !finishNode)
							{
								long maxTC = seekTC + Math.max(bufferTime, activeStartBuffer);
								if(cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if(maxTC > 0)
										maxTC--;
								}
								if(maxTC > seekTC + maxLeadTC)
									maxTC = seekTC + maxLeadTC;
									
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// When paused or finishing, nothing is read past timecode 0 and
								// audio is skipped.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek while playing defers the fill: this call writes nothing past
							// 0, the delayed-fill flag is set for the pacing path, and the
							// client's immediate-idle flag is set.
							if (seekTypeInt == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
						}

						doBalancedFill = cursor.isFillBuffer();
					}
				}

				boolean burstStarted = false;

				// The wall-clock time and timecode recorded here are the origin of the pacing
				// arithmetic on later calls.
				if (doBalancedFill)
				{
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					
					debugVideoFilter = writeControl.getVideoFilter();
					lastLagTC = 0;
					lastCount = cursor.getSendSeqCount();

					long maxLead = writeControl.getMaxTC();

					IMediaReaderStreamPosition streamPos = reader.getStreamPosition();

					// With a valid video seek position, a key frame is generated from it and
					// stamped with the start timecode; the reader's position and maxTC are then
					// restored, so normal writing resumes from the seek point.
					boolean streamPosOK = seekVideoPos == null ? false : seekVideoPos.isValid();

					if (streamPosOK)
					{
						if (!burstStarted)
						{
							sendBurstStart(out, stream);
							burstStarted = true;
						}
						
						// seek
						reader.setStreamPosition(seekVideoPos);

						writeControl.setMaxTC(0);
						cursor.setForceVideoTC(cursor.getStartTC());

						cursor.setSeekStartStreamPos(streamPos);

						sentBytes += reader.writeGeneratedKeyFrame(stream, out,audioAMFObj,videoAMFObj,respAMFDataObj2, cursor, writeControl, writeResults, stats, fastReplaySettings, playReset);

						// reset
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						reader.setStreamPosition(streamPos);
						writeControl.setMaxTC(maxLead);
						
						// After the generated frame, video waits for a key frame except with seek
						// target 4.
						cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					}

					// When nothing else may be written, a finishing node still gets a zero-length
					// video packet to close it.
					if (streamPosOK && maxLead <= 0)
					{
						if (streamPosOK && finishNode)
						{
							if (!burstStarted)
							{
								sendBurstStart(out, stream);
								burstStarted = true;
							}
							
							// write zero length packet if we have a finishNode
							sentBytes += reader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFObj, cursor, writeControl, writeResults, stats, false);
						}
					}
					else
					{
						if (!burstStarted)
						{
							sendBurstStart(out, stream);
							burstStarted = true;
						}
						sentBytes += reader.writePackets(stream, out,audioAMFObj,videoAMFObj,respAMFDataObj2, cursor, writeControl, writeResults, stats, fastReplaySettings, playReset);
						
						writeControl.setSkipAudio(false);
					}

					// A deferred fill does not count as a send.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();

					filledBuffer = true;
				}

				// end play item
				if (cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBody;

						// must send zero audio bytes to finish play...
						if (filledBuffer && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || finishNode))
						{
							// Applies only when the single audio message so far is the start
							// marker and the stream is paused or finishing; a paused stream also
							// gets a buffer flush.
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);

							if (!fastPlay && this.stream.isReceiveAudio())
							{
								header[0] = 8;
								header[1] = 0;
								header[2] = 0;
								sentBytes += StreamUtils.directOutput((byte[]) null, header, false, stream.getSrc(), out, audioAMFObj, chunkBuffer, chunkSize);
							}

							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							{
								sentBytes += reader.sendZeroLengthPacket(9, 0, false, stream, out, videoAMFObj, cursor, writeControl, writeResults, stats, false);
							}

							if (!this.stream.isPlaying())
							{
								// send buffer flush
								sentBytes += stream.sendControlBytes(1, out);
							}
						}

						cursor.setFillBuffer(false);
						cursor.setStartPlaying(false);

						// A finishing node ends the whole playlist here rather than through
						// finishNode(), so nodeIndex is not advanced.
						if (finishNode)
						{
							boolean pendingPlayStop = playStopPending;
							playStopPending = false;

							long nextAudioEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

							if (stream.isSendPlayStopLogEvent())
							{
								setLoggingNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(853 / 154, ""), "", 200, node.getName());
								clearLoggingNode();
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}

							if (pendingPlayStop)
							{
								sentBytes += this.stream.sendPlayStatus(out, nextAudioEndTC, 2, 0.0d, 0d);
								sentBytes += this.stream.sendPlayStop(out, nextAudioEndTC, node.getName());
							}

							cursor.reset();

							playlistEnded = true;
						}
						else if (writeResults.isHitEnd())
						{
							sentBytes += sendEndOfNode(out, node);
						}
					}
				}

				// The burst end marker is sent only if this call sent a start marker.
				if (filledBuffer)
				{
					if (burstStarted)
						sendBurstEnd(out, stream);
				}
				else
				{
					// no bytes were written
					if (!playlistEnded)
					{
						// Pacing: catchUpTC is how far to advance past the last timecode, the
						// elapsed wall time since the real start minus the timecode already sent
						// since the start, plus the send buffer. With 5000 ms elapsed, 4000 ms
						// sent and a buffer of 3000, the target is 4000, and the lag is 1000.
						long catchUpTC = 0;

						synchronized (this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playBody;

							// A paused stream gets nothing on the pacing path.
							if (!this.stream.isPlaying())
								break playBody;

							int bufferTime = 0;
							int lastSendBufferTime = 0;

							synchronized (bufferLock)
							{
								bufferTime = getBufferTime();
								
								int maximumSetBufferTime = client.getMaximumSetBufferTime();
								if(maximumSetBufferTime > 0)
								{
									if(bufferTime > maximumSetBufferTime)
										bufferTime = maximumSetBufferTime;
								}
								
								lastSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(bufferTime);
							}

							long now = System.currentTimeMillis();
								
							// The advance includes at least activeStartBuffer even when the
							// client's buffer is smaller.
							int sendBufferTime = Math.max(activeStartBuffer, bufferTime);		// amount to advance

							// Restarting the send count holds off filtering for minSendSeqCount
							// more sends after a deferred fill or when the client's buffer grew.
							if (cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
							{
								cursor.setSendSeqCount(0);
							}

							long pts = now - cursor.getRealStartTime();
							long tcDelta = cursor.getLastTCAdj() - cursor.getStartTC();

							catchUpTC = pts - tcDelta + sendBufferTime;	// target TC

							long maxLag = 0;
							int playListTCLag = 0;
							int videoFilter = 7;
							boolean dropAudio = false;
							boolean resetStartTime = false;

							long lagTC = catchUpTC - sendBufferTime;

							// track most recent previous event
							ClientResponseTracker responseTracker = writeListener.getLastTracker();
							if (responseTracker != null)
							{
								PlaylistTracker pt = (PlaylistTracker) responseTracker.getInfo(trackerKey);
								if (pt != null)
								{
									// playListTCLag becomes the largest buffer time among the
									// records walked, and records older than the written one are
									// cut off the chain so they can be collected; count is the
									// number of node-start records still unwritten.
									playListTCLag = trackerHead.sendBufferTime;

									PlaylistTracker walker = trackerHead.previous;
									PlaylistTracker lastTracker = null;

									int count = 0;
									// If the written record predates the current node's start, the
									// node-start record is used instead; when it is not found, pt
									// stays older than lastTrackerSeq and no lag is measured.
									boolean atWindow = pt.seqId < lastTrackerSeq;
									
									while (walker != null)
									{
										if(walker.sendBufferTime > playListTCLag)
											playListTCLag = walker.sendBufferTime;
										
										if (walker.seqId < pt.seqId)
										{
											walker.previous = null;		// release old trackers
											break;
										}

										if (atWindow)
										{
											if (walker.seqId == lastTrackerSeq)
											{
												lastTracker = walker;
											}
										}

										if (walker.countsPending)
										{
											count++;
										}

										walker = walker.previous;
									}

									if (lastTracker != null)
										pt = lastTracker;

									if (pt.seqId >= lastTrackerSeq)
									{
										long sent = responseTracker.getSent();
										long size = responseTracker.getSize();

										// The client's position is interpolated within the written
										// record by bytes: first 10000, last 12000 and 25 of 100
										// bytes give 10500. With a head last timecode of 20000, a
										// buffer lag of 3000 and a minimum buffer of 2000, maxLag
										// is 4500.
										long lastTCClient = pt.firstTC + (((pt.lastTC - pt.firstTC)) * sent) / size;
										maxLag = trackerHead.lastTC - lastTCClient - playListTCLag - activeMinBuffer;

										// Two or more unwritten node-start records, or lag above
										// both upper thresholds, re-bases the pacing clock instead
										// of sending.
										if (count >= 2 || (maxLag > Math.max(thresholdMax,thresholdHigh)))
											resetStartTime = true;

										// Once more than one send is counted, with thresholds of
										// 1000, 2000 and 3000, a lag of 4500 drops audio and sets
										// filter 0, 2500 sets 1, 1500 sets 3, and 1000 or less
										// keeps 7.
										if (cursor.getSendSeqCount() > 1)
										{
											if(maxLag > thresholdMax)
												dropAudio = true;
											
											if (maxLag > thresholdHigh)
											{
												videoFilter = 0;
											}
											else if (maxLag > thresholdMid)
											{
												videoFilter = 1;
											}
											else if (maxLag > thresholdLow)
											{
												videoFilter = 3;
											}
										}
									}
								}
							}

							if (lastVideoFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).debug(Base64.getChars("", 742 / 247) + trackerKey + FileChunk.replace(-58 - -15, "") + lastVideoFilter + "" + videoFilter + FileChunk.replace(534 / 113, "") + maxLag + Base64.getChars("", 39 * 3) + playListTCLag);
							}

							// Fast play, the skip property or too few counted sends cancel both
							// measures.
							if (fastPlay || skipVideoFilter || cursor.getSendSeqCount() < minSendSeqCount)
							{
								videoFilter = 7;
								dropAudio = false;
							}

							// The stream's receive-video rate can force a floor: -2 turns 7 into
							// 3, and -3 turns 7 or 3 into 1 and sets the wait-for-key-frame flag.
							int maxFPS = this.stream.getReceiveVideoFPS();
							if (maxFPS < -1)
							{
								if (maxFPS == -2 && videoFilter == 7)
								{
									videoFilter = 3;
								}
								else if (maxFPS == -3 && (videoFilter == 7 || videoFilter == 3))
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}

							writeControl.setVideoFilter(videoFilter);
							writeControl.setAudioFilter(dropAudio);

							lastVideoFilter = videoFilter;

							debugVideoFilter = writeControl.getVideoFilter();
							lastLagTC = lagTC;
							lastCount = cursor.getSendSeqCount();
							lastMaxTC = catchUpTC;

							if (cursor.isBreakLoop() || !running)
								break playBody;

							// In adaptive mode, a target below minus the maximum buffer means the
							// player is ahead, and this call sends nothing; otherwise the target
							// is held between activeMinBuffer and maxLeadTC. A re-base sets the
							// real start so the target at this moment would be 0, and nothing is
							// sent this call.
							if (adaptiveBuffer)
							{
								if (catchUpTC < -activeMaxBuffer)
									break playBody;	// too far ahead

								if (catchUpTC < activeMinBuffer)
									catchUpTC = activeMinBuffer;

								if (resetStartTime)
								{
									cursor.setRealStartTime(now - tcDelta + sendBufferTime);
									break playBody;
								}

								if (catchUpTC > maxLeadTC)
									catchUpTC = maxLeadTC;
							}
							else
							{
								catchUpTC = activeMinBuffer;
							}
						}

						// maxTC is capped one below the end timecode, and hitting that cap marks
						// the node's end: last 11000 plus 2000 with end 12000 gives 11999.
						long maxTC = cursor.getLastTCAdj() + catchUpTC;
						boolean hitEnd = false;
						if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
						{
							hitEnd = true;
							maxTC = cursor.getEndTC();
							if(maxTC > 0)
								maxTC--;
						}

						writeControl.setMaxTC(maxTC);

						// send some data
						if (!burstStarted)
							sendBurstStart(out, stream);
						
						long sb = reader.writePackets(stream, out,audioAMFObj,videoAMFObj,respAMFDataObj2, cursor, writeControl, writeResults, stats, fastReplaySettings, playReset);
						
						sendBurstEnd(out, stream);

						sentBytes += sb;
						cursor.incSendSeqCount();

						if (writeControl.getVideoFilter() != 7)
						{
							cursor.setWaitForKeyFrame(true);
						}

						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);

						// If the end was reached and the node had no valid stop, its last timecode
						// becomes the stop, so later length sums use it.
						synchronized (this.stream)
						{
							if (!cursor.isBreakLoop() && running)
							{
								if (hitEnd)
									writeResults.setHitEnd(true);

								if (writeResults.isHitEnd())
								{
									if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
										node.setStopTC(cursor.getLastTC());

									sentBytes += sendEndOfNode(out, node);
								}
							}
						}
					}
				}
			}
		}
		}

		// Always reached, pairing the enterReader() above.
		synchronized (this.stream)
		{
			cursor.leaveReader();
		}

		if (sentBytes > 0 && logger != null)
		{
			String debugInfo = "" + Base64.getChars("", 927 / 160) + debugVideoFilter;
			debugInfo += Base64.getChars("", 69 + 61) + lastMaxTC;
			debugInfo += Base64.getChars("", 1528 / 230) + lastLagTC + "" + thresholdLow + "" + thresholdMid + "" + thresholdHigh + "" + thresholdMax + "";
			debugInfo += FileChunk.replace(62 + 23, "") + lastCount + "" + minSendSeqCount + "";

			String debugNextTC = Base64.getChars("", 33 * 5) + sentBytes + FileChunk.replace(124 + 54, "") + cursor.getLastTC() + Base64.getChars("", 27 * 61) + (cursor.getLastTC() + cursor.getStartTCOffset());

			logger.debug(debugNextTC);
			logger.debug(debugInfo);
		}

		// Each call that wrote bytes pushes one record to the head of the chain and attaches it to
		// the client's pending write tracker under trackerKey; this is the record the lag code
		// later finds on the client's last written tracker. packetCount stores the byte count.
		if (writeResults != null && sentBytes > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.packetCount = sentBytes;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.sendBufferTime = cursor.getLastSendBufferTime();
							
			tracker.previous = trackerHead;
			trackerHead = tracker;

			writeListener.getPendingTracker().putInfo(trackerKey, tracker);
		}

		return sentBytes;
	}

	/**
	 * Resolves a seek on the playlist timeline to a node and a reader position, then stores it on
	 * the cursor for the next play() call.
	 */
	private final void doSeek(long timecode, int seekType)
	{
		if (playlist == null)
			return;

		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(this.nodeIndex);
		if (node != null)
		{
			synchronized (stream)
			{
				// apply pending send check here...
				if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && maxPendingSends > 0)
				{
					// With more unwritten node-start records than allowed, the request is logged
					// and dropped.
					int pendingCount = countPendingSends(stream);
					if (pendingCount > maxPendingSends)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars("", 937 / 225) + pendingCount + "" + maxPendingSends + "", stream, FileChunk.replace(52 - 29, ""), "", 500, node.getName());
						return;
					}
				}

				// adjust the playlist node...
				long sourceTimecode = timecode;

				// A playlist timecode is mapped to a node and a local offset: with lengths 10000,
				// 8000 and 5000, 15000 falls in the second node at 5000, and anything past the
				// total lands in the last node.
				int playlistSize = playlist.size();
				if (playlistSize > 1)
				{
					long startTC = 0;
					int nextIndex = -1;
					for (int i = 0; i < playlistSize; i++)
					{
						long nodeLen = computeNodeLength(playlist.get(i));
						if (timecode <= startTC + nodeLen || i == playlistSize - 1)	// end
						{
							sourceTimecode = sourceTimecode - startTC;
							nextIndex = i;
							break;
						}
						startTC += nodeLen;
					}
					// Moving to another node drops the old reader, so one is opened for the new
					// node below.
					if (nodeIndex != nextIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;

						nodeIndex = nextIndex;
						node = playlist.get(nodeIndex);
					}
				}

				if (reader == null)
				{
					reader = openReader(node);
				}

				if (reader != null)
				{
					PlaylistSeekResult seekResult = null;

					if (!reader.isOpen())
					{

						String streamsFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamsFolderPath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(com.lanteza.wms.stream.file.PlaylistPlayer.class).error(Base64.getChars("", 1125 / 176) + streamsFolderPath + "" + node.getName() + FileChunk.replace(50 - 30, "") + e.toString());
						}
					}

					if (reader.isOpen())
					{
						// The seeking flag and interrupt are set before the reader moves, and the
						// seeking flag is cleared once the cursor holds the new location.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if(!node.isStartTCValid())
						{
							computeNodeLength(node);
						}

						// The local offset becomes a file timecode by adding the node's start:
						// 5000 into a node that starts at 3000 seeks to 8000.
						long seekTC = sourceTimecode;
						seekTC += node.getStartTC();

						long seekResTC = seekTC;

						IMediaReaderStreamPosition videoStreamPos = null;

						long t0 = System.currentTimeMillis();
						long t1 = 0;
						
						int seekVideoTarget = cursor.getSeekVideoTarget();
						
						// An unpause with seek target 1 uses video target 1 for the seek instead
						// of the configured one.
						if(cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
						{
							seekVideoTarget = 1;
						}
						
						seekResult = reader.seek(seekTC, seekVideoTarget);
						t1 = System.currentTimeMillis();

						// A failed seek rewinds to the beginning and resumes at 0. Target 1 keeps
						// the video position only when valid; targets 3 and 4 always keep it for
						// the key frame play() generates.
						if (seekResult == null)
						{
							seekResTC = 0;
							reader.rewind();
						}
						else
						{
							boolean valid = false;
							
							switch(cursor.getSeekTarget())
							{
								case 1:
									
									valid = seekResult.getVideoStreamPos() == null ? false :seekResult.getVideoStreamPos().isValid();
									if (valid)
									{
										seekResTC = seekResult.getResultVideoTimecode();
										reader.setStreamPosition(seekResult.getVideoStreamPos());
									}
									else
									{
										seekResTC = seekResult.getResultTimecode();
										reader.setStreamPosition(seekResult.getStreamPos());
									}
									break;

								case 3:
	
									seekResTC = seekResult.getResultTimecode();
									reader.setStreamPosition(seekResult.getStreamPos());
									valid = true;
									break;
									
								case 4:

									seekResTC = seekResult.getResultTimecode();
									valid = true;
									reader.setStreamPosition(seekResult.getStreamPos());
									break;																	
							}
							videoStreamPos = valid ? seekResult.getVideoStreamPos() : null;
						}

						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekTC);
						cursor.setSeekResLocation(seekResTC);
						cursor.setSeekVideoStreamPos(videoStreamPos);

						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						long seekEndTC = -1;

						// The end timecode is computed and stored once per node when a play length
						// is set; otherwise -1 leaves the node without an end.
						if (node.getPlayLen() > 0)
						{
							if(node.getStopTC() == -1)
							{
								long start = 0;
								if (node.getPlayStart() > 0)
									start = Math.round(node.getPlayStart());
								seekEndTC = start + Math.round(node.getPlayLen());
								PlaylistSeekResult stopSeekResult = reader.seek(seekEndTC, 4);
								if (stopSeekResult != null)
									seekEndTC = stopSeekResult.getResultTimecode();
								node.setStopTC(seekEndTC);
							}
							else
								seekEndTC = node.getStopTC();
						}

						cursor.setEndTC(seekEndTC);
						cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
						
						cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 108 - 105), new Long(seekResTC));
						// An unpause re-arms the stop log event, so the stop is logged again when
						// the node ends.
						if(seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(869 / 156, ""), "", 200, node.getName());
							clearLoggingNode();
						}
						else
						{
							setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.replace(13 * 21, ""), "", 200, node.getName());
							clearLoggingNode();
						}
					}
				}
			}
		}
	}

	public void seek(long timecode)
	{
		doSeek(timecode, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int flag, long timecode)
	{
	}

	/**
	 * flag -1 toggles from the stream's playing state, 1 pauses and any other value resumes.
	 * Pausing only notifies and logs; resuming goes through doSeek() at the given timecode, so
	 * playback restarts from there with a fresh fill.
	 */
	public void pause(int flag, long timecode)
	{
		synchronized (stream)
		{
			boolean playing = (flag == -1) ? stream.isPlaying() : (flag == 1);

			stream.setIsPlaying(!playing);
			PlaylistNode node = null;

			if (playing)
			{
				node = playlist.get(nodeIndex);

				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());

				if(node != null)
					setLoggingNode(node);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars("", 31 * 15), "", 200, node == null ? stream.getName() : node.getName());
				
				if(node != null)
					clearLoggingNode();
			}
			else
			{
				doSeek(timecode, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Reports only whether the playlist has nodes; the sending is done by the six-argument play().
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}

	/**
	 * play() reads this value at each node start and pacing call, so a change takes effect on the
	 * next call.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Returns the value last set, 0 before any set.
	 */
	public int getBufferTime(boolean backUp)
	{
		int bt = 0;
		synchronized (bufferLock)
		{
			bt = bufferTime;
		}
		return bt;
	}

	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Queues a fresh start so the next play() takes the SEEKTYPE_NONE path; requires the stream's
	 * player to be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			adaptiveBuffer = ((MediaStreamFilePlay) stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}
	
	/**
	 * Duration of the current node's file in seconds, opening its reader if needed: 90500 ms gives
	 * 90.5. Returns 0 when the reader cannot be opened or the player is shutting down.
	 */
	public double length()
	{
		double len = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if(reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if(!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return len;

						String streamsFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(streamsFolderPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if(reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					len = reader.getDuration() / 1000.0;
				}
			}
		}
		
		return len;
	}

	/**
	 * Same reader handling as length(), returning the reader's length instead, and 0 when it is
	 * unavailable.
	 */
	public long size()
	{
		long size = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if(reader == null)
				reader = openReader(node);
			
			if (reader != null)
			{
				if(!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return size;

						String streamsFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						
						try
						{
							reader.open(streamsFolderPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if(reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					size = reader.getLength();
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Publishes details of the logging node's file and request as global log values for log lines
	 * written afterwards.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLoggingNode();
		if (node != null)
		{
			if (reader == null)
			{
				reader = openReader(node);
			}
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;

						String streamsFolderPath = stream.getStreams().getAppInstance().getStreamStoragePath();

						try
						{
							reader.open(streamsFolderPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();

					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 79 + 72), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 15 * 23), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(78 - 6, ""), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(31 * 9, ""), new Double(reader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 43 - 3), node.getName());
					
					if(WMSLoggerFactory.getGlobalLogValue(FileChunk.replace(-4 - 16, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-53 - 39, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(265 / 85, ""), node.getName());
					
					// The timecode value is taken from the cursor only when it is not already set.
					if(!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.replace(-62 - 11, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(53 * 13, ""), new Long(cursor.getLastTC()));
					
					String uri = stream.getClient().getUri() + "" + node.getName();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 49 * 15), uri);
					
					// A non-empty query string is published and appended to the URI; an empty one
					// removes the two query values, so an earlier request's query is not reported.
					String queryStr = node.getQueryStr();
					if(queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", -45 - -59), queryStr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(14 - 9, ""), queryStr);

						uri += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(53 * 17, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.replace(714 / 133, ""));
					}
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(41 * 51, ""), uri);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes any reader left open when the player is collected; errors from close are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if(reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}

		super.finalize();
	}
}
