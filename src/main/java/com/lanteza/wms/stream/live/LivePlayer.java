/*
 * Streams a live broadcast to one playback client by copying new packets from the source stream's
 * play buffer into the client's output stream. The public play methods choose between a single
 * key-frame snapshot (playKeyFrame) and continuous playback (playAll, which calls
 * playAllInternal), and each call sends whatever arrived since the last packet sequence it sent.
 * State kept across calls, guarded by the lock object, includes the last sent sequence, the first
 * timecode used to rebase output timecodes, the "first frame" flags and the adaptive video filter.
 * Lag is measured from LiveTracker records attached to each client write, and live stream switches
 * are staged in liveSwitch. Call init once before playing, and call reset or resetNoLookup to
 * start a fresh session.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by every LiveTracker created by this player; each new tracker pre-increments
	 * it, so tracker sequence numbers start at 1 and grow with each send pass that wrote media.
	 */
	protected long trackerSeqSource = 0; 								// source of the live tracker sequence numbers

	protected IMediaStreamPlay 	stream = null;
	protected byte[]			workBuffer = null;					// reusable work buffer for packet data copy
	protected boolean			isDebugLog = false;					// flag if debug logging is enabled
	protected long 				lastSeq = -1;					// seq of the last packet sent
	protected long 				lastAudioTC = -1;					// last audio time sent
	protected long 				lastVideoTC = -1;					// last video time sent 
	protected long 				lastDataTC = -1;					// last data time sent
	protected long				lastTC = -1;						// last timecode used for audio and video packets
	protected long				firstPacketTC = -1;					// used to offset the playback time of the audio, video, and data packets
	protected boolean			isEnhancedSeekCapable = false;		// flag if the player is able to accept a seek to non key frame
	protected boolean			isBurstCapable = false;				// flag if the player is able to accept burst buffers 
	protected boolean			sendFirstKeyFrame = true;			// flag if first key frame of the playback stream is to be sent
	protected boolean			checkStreamProperties = true;		// flag if the stream properties are to checked
	protected boolean			sendFirstVideoFrame = true;			// flag if first video frame of the playback stream is to be sent
	protected boolean			sendFirstAudioFrame = true;			// flag if first audio frame of the playback stream is to be sent
	protected boolean			sentPlayStart = false;				// flag if the play start message has been sent
	protected boolean			sendPlayStop = false;				// flag if a sendPlayStop message is to be sent before sending the first packet of the playback stream
	protected boolean			sendPlaySwitch = false;				// indicates a playSwitch message is need sent  
	protected long				lastSendTime = -1;					// used to measure the time between sends
	protected boolean			waitForKeyFrame = true;				// flag if video is held back until the next key frame
	protected long				lastTCOffset = 0;					// the last time difference between the player buffer vs. the actual live time 
	protected int 				lastTCFilter = 7;					// the last video packet filter for tracking purposes 					
	/**
	 * Tracker of the most recent send pass that wrote media; its lastTC is the newest source
	 * timecode handed to the client, and it is compared against what the client has actually
	 * received.
	 */
	protected LiveTracker		lastSentLiveTracker = null;			// object used for tracking the last write
	protected long				trackerBufferTime = 0;				// used when tracking the last write 
	protected long				trackerStartSeq = -1;				// starting seq number used to determine live latency
	protected boolean			sendStreamNotFound = true;			// flag if a streamNotFound message is to be sent
	protected boolean			waitForBufferFill = true;			// flag if a buffer must be filled before sending frames 
	protected boolean			waitForBufferKeyFrame = false;		// flag if a buffer must have a key frame in the buffer before sending frames
	protected long 				waitForBufferFillStarTime = -1;		// keeps track of the buffer wait so we don't wait for to long  
	protected int 				maximumLiveLatency = 8000;			// upper limit of the buffer fill wait in ms
	protected boolean			disableLowBandwidthThrottling = false;	// flag if frames are to be dropped regardless to size of the player's send buffer
	protected boolean			instantOn = false;					// flag if instant on is used when this connection joins a broadcast
	protected int				instantOnBufferTime = 0; 			// minimum instant on join buffer time
	protected int 				behindDropDFrames = 500;			// number of ms behind to start dropping D-frames
	protected int 				behindDropPFrames = 1500;			// number of ms behind to start dropping P- and D-frames
	protected int 				behindDropKFrames = 3000;			// number of ms behind to start dropping K-, P, and D-frames
	protected int				behindDropAudio = 3000;				// number of ms behind to start dropping audio
	protected boolean			lastReceiveAudio = true;			// last audio setting
	protected boolean			lastReceiveVideo = true;			// last video setting
	protected int				lastReceiveVideoFPS = -1;			// last video fps setting
	protected double			playStart = 0.0;					// start play time
	protected double			playLen = -1.0;					// play length
	protected int				playTransition = 0;						// transition type
	protected boolean			playlistEnd = false;				// flag if play list end
	protected boolean			bufferEmptyOnce = false;			// flag if buffer empty once
	protected Object            lock = new Object();				// playback lock 			
	/**
	 * Pending stream switch. switchName stores it, playAllInternal prepares its key frame and
	 * target timecode, and playAll applies it and clears it once the switch timecode is reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	protected boolean			sendOriginalTimecodes = false;		// send original timecodes
	protected int				packetsSent = 0;					// keeps track of the number of packets sent
	protected int				startPacketsSent = 0;				// the number of packets sent at the start of the current send pass
	protected boolean			referenceWrite = true;				// enables buffer reference for large packet sizes (>500 bytes)
	/**
	 * Ring buffer of the last 8 sent packet sizes; avgPacketSizeTotal is kept equal to the sum of
	 * its slots so the average needs no rescan.
	 */
	protected int[]				avgPacketSizes = new int[8];		// used to measure average packet size
	protected long				avgPacketSizeCount = 0;				// number of packet sizes recorded for the average
	protected long				avgPacketSizeTotal = 0;				// rolling total of the recent packet sizes
	protected int				referenceWritePacketSizeThreshold = 500;	// avgPacketSize threshold to enable reference write 
	/**
	 * When false, isBurstCapable is never re-evaluated and the burst markers stay in whatever
	 * state isBurstCapable already holds.
	 */
	private boolean 			burstCheckEnabled = true;
	/**
	 * Created by init only when the timecode-debug property is set or debug logging is on; while
	 * it is null, all per-packet timing logs are skipped.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	/**
	 * Keeps the play wrapper; most calls go through its parent media stream, which owns the
	 * client, the output status messages and the stream name.
	 */
	public LivePlayer(IMediaStreamPlay stream)
	{
		super();
		this.stream = stream;
	}

	/**
	 * The monitor guards all playback state in the send passes, close and reset; setLock lets a
	 * caller share one monitor with other code.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	
	/**
	 * Returns false when the stream has no client; otherwise the answer comes from the client's
	 * version test being non-negative. It is re-read at each key-frame play and whenever
	 * checkStreamProperties is set.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean res = false;
		IClient client = stream.getClient();
		if (client != null)
			res = client.testFlashVersion(new int[]{}) >= 0;

		return res;
	}

	/**
	 * Test client capability of receiving the burstStart/burstEnd 
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		// Same client test as isEnhancedSeekCapable; the result decides whether burst start and
		// end markers are written around each send pass.
		boolean res = false;
		IClient client = stream.getClient();
		if (client != null)
			res = client.testFlashVersion(new int[]{}) >= 0;

		return res;
	}

	
	/**
	 * Writes the stream's burst-start marker bytes only for burst-capable clients; any exception
	 * from the write is discarded and the pass continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = mediaStream.getBurstStartStop(true);

			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Send burst end of stream after sending frames 
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		// Mirrors sendBurstStart with the end marker; callers invoke it only when packetsSent
		// moved during the pass, so no empty start/end pair is ever written.
		if (isBurstCapable)
		{
			byte[] burstStartStop = mediaStream.getBurstStartStop(false);

			try
			{
				out.write(burstStartStop);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Every media write in this class goes through here so that the burst marker and packet count
	 * stay consistent. startPacketsSent is set at the start of a pass, so equality means nothing
	 * was written yet and the burst start goes out first. The return value is the byte count
	 * reported by StreamUtils.packetOutput, which callers add into their totals.
	 */
	protected int packetOutput(OutputStream out, IMediaStream mediaStream, AMFPacket packet, long timecode, AMFObj targetObj, byte[] workBuffer, int chunkSize)
	{
		// first packet of this send pass: send burstStart 
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, mediaStream);

		// Incremented before the write, so the burst end is sent even if the underlying write
		// reports zero bytes.
		packetsSent++;
		
		return StreamUtils.packetOutput(out, mediaStream, packet, timecode, targetObj, workBuffer, chunkSize, referenceWrite);
	}
	
	/**
	 * Builds a stream-switch sequence all at one timecode: an empty audio packet, an AVC
	 * end-of-sequence when the current codec is AVC, play status and play start, the empty audio
	 * again, metadata preceded by a data response message, and finally the optional key frame,
	 * with its own end-of-sequence in front and enhanced-seek markers around it, followed by the
	 * first video packet. Counters slots 0-3 hold audio bytes, audio count, video bytes and video
	 * count.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[], long timecode, byte firstByte, AMFPacket metadataPacket, AMFPacket firstVideoPacket, AMFPacket keyFramePacket)
	{
		int totalSendLen = 0;
		// The cast assumes the stream's client is a Client; the chunk size sets the minimum size
		// of the shared work buffer before any packet is written.
		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);
	
		// send audio start body //
		AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioStartPacket != null)
		{
			counters[0] += 0;
			counters[1]++;
			totalSendLen += packetOutput(out, stream, audioStartPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		AMFPacket videoStartPacket = null;
		// Low nibble of the FLV video tag's first byte is the codec id; 7 is AVC, the only codec
		// that gets an end-of-sequence packet here.
		if ((firstByte & 0x0f) == 7)
		{
			// send AVC end of sequence
			videoStartPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoStartPacket != null)
			{
				byte[] data = new byte[5];
				// Builds a 5-byte AVC video tag: frame type 1 (key frame) in the high nibble plus
				// the codec id, AVCPacketType 2 (end of sequence) and a zero composition time; for
				// AVC the first byte is 0x17.
				data[0] = (byte)(0x10 + (firstByte & 0x0f));
				data[1] = (byte)0x02;
				data[2] = (byte)0x00;
				data[3] = (byte)0x00;
				data[4] = (byte)0x00;
				videoStartPacket.addData(data, 0, data.length);
			}
		}

		if (videoStartPacket != null)
		{
			counters[2] += videoStartPacket.getSize();
			counters[3]++;
			totalSendLen += packetOutput(out, stream, videoStartPacket, timecode, videoObj, workBuffer, chunkSize);
			videoObj.setNew(true);
		}

		// send play status and play start //
		totalSendLen += stream.sendPlayStatus(out, timecode, 1, 0.0, 0.0);
		totalSendLen += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (audioStartPacket != null)
		{
			// send audio start body again //
			counters[0] += 0;
			counters[1]++;
			totalSendLen += packetOutput(out, stream, audioStartPacket, timecode, audioObj, workBuffer, chunkSize);
			audioObj.setNew(true);
		}

		// Metadata is preceded by a type-18 data message built from the stream's response object
		// at the same timecode, then the packet itself goes out on the data channel.
		if (metadataPacket != null)
		{
			// send metada packet //
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createSeekMessage(FileChunk.replace(758 / 152, ""));
			response.setSrc(stream.getSrc());
			response.setType(18);
			response.setTimecode(timecode);
	
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.replace(23 - -13, ""), new AMFDataItem(FileChunk.replace(29 * 7, "")));
			response.addBody(amfObj);
	
			totalSendLen += response.write(out, true, chunkSize);
	
			totalSendLen += packetOutput(out, stream, metadataPacket, timecode, dataObj, workBuffer, chunkSize);
		}

		// The key-frame packet's own codec nibble decides whether an end-of-sequence precedes it;
		// the enhanced-seek start and end markers are written only when both the client supports
		// them and that end-of-sequence exists.
		if (keyFramePacket != null)
		{
			byte codecID = (byte)keyFramePacket.getFirstByte();
			AMFPacket keyFrameEnd = null;
			if ((codecID & 0x0f) == 7)
			{
				keyFrameEnd = new AMFPacket(9, stream.getSrc(), 5);

				// send AVC end of sequence
				if (keyFrameEnd != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte)(0x10 + (codecID & 0x0f));
					data[1] = (byte)0x02;
					data[2] = (byte)0x00;
					data[3] = (byte)0x00;
					data[4] = (byte)0x00;
					keyFrameEnd.addData(data, 0, data.length);
				}
			}
			
			if (isEnhancedSeekCapable && keyFrameEnd != null)
				totalSendLen += packetOutput(out, stream, getEnhanceSeekPacket(stream, codecID, true), timecode, videoObj, workBuffer, chunkSize);

			if (keyFrameEnd != null)
			{
				counters[2] += keyFrameEnd.getSize();
				counters[3]++;
				// send the end of sequence before the key frame
				totalSendLen += packetOutput(out, stream, keyFrameEnd, timecode, videoObj, workBuffer, chunkSize);
			}

			counters[2] += keyFramePacket.getSize();
			counters[3]++;
			// send the key frame
			totalSendLen += packetOutput(out, stream, keyFramePacket, timecode, videoObj, workBuffer, chunkSize);

			if (isEnhancedSeekCapable && keyFrameEnd != null)
				totalSendLen += packetOutput(out, stream, getEnhanceSeekPacket(stream, codecID, false), timecode, videoObj, workBuffer, chunkSize);

			// send the first video packet
			if (firstVideoPacket != null)
				totalSendLen += packetOutput(out, stream, firstVideoPacket, timecode, videoObj, workBuffer, chunkSize);
		}

		return totalSendLen;
	}

	/**
	 * Reads tuning values from the parent stream's properties, and each lookup falls back to the
	 * field's current value, so missing properties keep the defaults declared above. With no
	 * properties, only the debug flag is set.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.getChars("", 807 / 174), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.replace(45 * 63, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.getChars("", 11 + 59), instantOnBufferTime);
			
			waitForBufferFill = props.getPropertyBoolean(FileChunk.replace(25 - 37, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.replace(-65 - 48, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(FileChunk.replace(414 / 86, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.replace(7 * 19, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.replace(-58 - -26, ""), behindDropKFrames);

			// Audio dropping follows the key-frame drop threshold unless its own property
			// overrides it, so by default audio and key frames are cut at the same lag.
			behindDropAudio = behindDropKFrames; 
			behindDropAudio = props.getPropertyInt(Base64.getChars("", 5 * 15), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(Base64.getChars("", 1544 / 249), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.replace(439 / 115, ""), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.replace(57 - 49, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.getChars("", 14 + 29), referenceWrite);
			
			burstCheckEnabled = props.getPropertyBoolean(Base64.getChars("", 15 + 90), burstCheckEnabled);
			
			// The timecode debugger is enabled by its own property or by debug logging for this
			// class.
			if (props.getPropertyBoolean(FileChunk.replace(15 * 37, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Maps the FLV frame type in bits 4-5 of the first byte to one filter bit: key frame (1) to 1,
	 * inter frame (2) to 2, disposable inter frame (3) to 4. The frame passes when that bit is
	 * set, e.g. first byte 0x27 gives type 2, mask 2, and it passes filter 3 but not filter 1.
	 */
	protected boolean testVideoFrame(int videoFilter, int codecInfo1)
	{
		boolean res = false;

		int frameType = (codecInfo1 & 0x30);
		int mask = (0x01 << ((frameType >> 4) - 1));

		res = (videoFilter & mask) != 0;

		return res;
	}

	/**
	 * Grows the work buffer only when it is missing or shorter than the chunk size; it is never
	 * shrunk, so a larger chunk size from an earlier pass keeps its buffer.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean create = false;
		if (workBuffer == null)
			create = true;
		else if (workBuffer.length < chunkSize)
			create = true;

		if (create)
			workBuffer = new byte[chunkSize];
	}

	/**
	 * Builds a 2-byte FLV video info/command frame: frame type 5 in the high nibble with the codec
	 * id from the given first byte, then 0 for seek start or 1 for seek end. Callers write a start
	 * before and an end after frames the client should decode as a seek.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoFirstByte, boolean start)
	{
		AMFPacket packet = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte)(0x50 | (videoFirstByte & 0x0f));
		data[1] = (byte)(start ? 0 : 1);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/**
	 * Snapshot mode used when the requested play length is 0: it sends the source's latest key
	 * frame with play start, metadata and codec config, then an empty audio packet, an AVC
	 * end-of-sequence, a play-complete status and play stop. Setting playlistEnd makes every later
	 * call return 0 until a reset. If the source has no key frame yet, nothing is sent and the
	 * next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int totalSendLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Marks the pass start so packetOutput sends the burst start before the first packet and
		// the check at the end knows whether to send the burst end.
		startPacketsSent = packetsSent;
		
		synchronized (lock)
		{
			int chunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(chunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
						
			if (burstCheckEnabled)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			// Everything in this pass is stamped with timecode 0, because the snapshot is a single
			// frame.
			AMFPacket lastPacket = getLastKeyFrame(stream);
			if (lastPacket != null)
			{
				long timecode = 0;
				int videoCodec = FLVUtils.getVideoCodec(lastPacket.getFirstByte());

				// The play-start block sends a play stop first if a previous session is still
				// open, then play start, logs the play event with the parent stream's name,
				// notifies listeners with the requested start, length and transition, and marks
				// the three AMF channel objects new so the next writes carry full headers.
				if (!sentPlayStart)
				{
					//  send status packet // 
					if (sendPlayStop)
					{
						totalSendLen += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					totalSendLen += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 43 + 104), Long.valueOf(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.replace(-18 - 55, ""), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// reset AMFDataObj //
					audioObj.setNew(true);
					videoObj.setNew(true);
					dataObj.setNew(true);
				}

				// only send the channel data once for the initial connection
				if (sendFirstKeyFrame)
				{
					// send meta data //
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaPackets, 0);

						if (metaPackets.size() > 0)
						{
							ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							response.createSeekMessage(FileChunk.replace(93 + 11, ""));
							response.setSrc(this.stream.getParent().getSrc());
							response.setType(18);
							response.setTimecode(timecode);

							AMFDataObj amfObj = new AMFDataObj();
							amfObj.put(Base64.getChars("", 47 * 7), new AMFDataItem(Base64.getChars("", 3 * 43)));
							response.addBody(amfObj);

							totalSendLen += response.write(out, true, chunkSize);

							for (AMFPacket metaPacket : metaPackets)
							{
								totalSendLen += packetOutput(out, this.stream.getParent(), metaPacket, timecode, dataObj, workBuffer, chunkSize);
							}
						}
					}

					// Set only when codec config was written in this pass; it alone gates the
					// enhanced-seek markers around the key frame.
					boolean sendCodecConfig = false; 
					
					if (sendFirstVideoFrame)
					{
						// send codec config //
						AMFPacket videoConfig = stream.getVideoCodecConfigPacket(lastPacket.getAbsTimecode());
						if (videoConfig != null)
							totalSendLen += packetOutput(out, this.stream.getParent(), videoConfig, timecode, videoObj, workBuffer, chunkSize);
						sendFirstVideoFrame = false;
						sendCodecConfig = true;
					}

					if (sendCodecConfig && isEnhancedSeekCapable)
						totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastPacket.getFirstByte(), true), timecode, videoObj, workBuffer, chunkSize);

					// Slot 2 accumulates video bytes and slot 3 the video packet count; the key
					// frame is counted before it is written.
					counters[2] += lastPacket.getSize();
					counters[3]++;
					// send key frame //
					totalSendLen += packetOutput(out, this.stream.getParent(), lastPacket, timecode, videoObj, workBuffer, chunkSize);

					if (sendCodecConfig && isEnhancedSeekCapable)
						totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastPacket.getFirstByte(), false), timecode, videoObj, workBuffer, chunkSize);

					// send audio header //
					AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
					if (audioHeader != null)
					{
						counters[0] += 0;
						counters[1]++;
						totalSendLen += packetOutput(out, this.stream.getParent(), audioHeader, timecode, audioObj, workBuffer, chunkSize);
						audioObj.setNew(true);
					}

					// send end of stream header //
					if (videoCodec == 7)
					{
						AMFPacket videoTail = new AMFPacket(9, stream.getSrc(), 5);
						if (videoTail != null)
						{
							counters[2] += 5;
							counters[3]++;
							byte[] data = new byte[5];
							// 0x17 is a fixed AVC key-frame first byte, followed by AVCPacketType
							// 2 (end of sequence) and a zero composition time, so the decoder
							// flushes after the single frame.
							data[0] = (byte)0x17;
							data[1] = (byte)0x02;
							data[2] = (byte)0x00;
							data[3] = (byte)0x00;
							data[4] = (byte)0x00;
							videoTail.addData(data, 0, data.length);
							totalSendLen += packetOutput(out, this.stream.getParent(), videoTail, timecode, videoObj, workBuffer, chunkSize);
						}
					}

					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.getChars("", 4 - 7), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					// Status code 2 followed by play stop ends the snapshot session; sendPlayStop
					// is cleared because the stop has just been sent.
					totalSendLen += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0.0, 0.0);
					totalSendLen += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}

				// Set even when sendFirstKeyFrame was already false, so once any key frame is
				// present the snapshot is treated as finished.
				playlistEnd = true;
			}
		}

		// if it has been sent already, we send burstEnd
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
	
		return totalSendLen;
	}

	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Walks the buffer from newest to oldest and returns {newest audio timecode, newest video
	 * timecode}, with -1 for a type not present; it stops as soon as both are found. For example,
	 * with packets [A@100, V@120, A@140], it returns {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> playPackets)
	{
		long lastPacketTimecodes[] = { -1, -1 };
		for (int i = playPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = playPackets.get(i);
			int pType = packet.getType();
			long ts = packet.getAbsTimecode();
			if (pType == 8)
			{
				if (lastPacketTimecodes[0] == -1)
					lastPacketTimecodes[0] = ts;
			}
			else if (pType == 9)
			{
				if (lastPacketTimecodes[1] == -1)
					lastPacketTimecodes[1] = ts;
			}

			if (lastPacketTimecodes[0] >= 0 && lastPacketTimecodes[1] >= 0)
				break;
		}

		return lastPacketTimecodes;
	}

	/**
	 * Continuous playback pass: sends new packets from the current stream, then, if that pass
	 * reached the switch point of a pending switch, renames the parent stream to the target, sets
	 * up the playback flags and immediately sends from the target stream in the same burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int totalSendLen = 0;

		startPacketsSent = packetsSent;
		totalSendLen += playAllInternal(stream, out, audioObj, videoObj, dataObj, counters);
		IMediaStream switchTargetStream = null;

		// switchTimecodeFound is set inside playAllInternal when a target-stream video packet at
		// or past the switch timecode is met, and that pass stops before sending it.
		LivePlayerSwitch currLiveSwitch = liveSwitch.get();
		if (currLiveSwitch != null && currLiveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;

			// set lastSeq so we pick up where we left off
			lastSeq = currLiveSwitch.switchVideoKeyFrameSeq;

			((MediaStream)this.stream.getParent()).setJustName(currLiveSwitch.getName());
			// The target is looked up after the rename, by the parent's new name, so a failed
			// lookup leaves switchTargetStream null and no second pass runs now.
			switchTargetStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

			// The switch is cleared only after the name change and player notification, so the
			// second playAllInternal call below sees no pending switch.
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		// Because lastSeq now points just before the switch key frame, this pass starts exactly at
		// that key frame in the target buffer; sendPlaySwitch and the first-frame flags make it
		// announce the switch and resend codec config.
		if (switchTargetStream != null)
			totalSendLen += playAllInternal(switchTargetStream, out, audioObj, videoObj, dataObj, counters);

		// if it has been sent already, we send burstEnd
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return totalSendLen;
	}

	/**
	 * Core send loop. It picks a start index from lastSeq (or an instant-on key frame), measures
	 * how far behind the client is, derives a video filter and audio drop from that lag, advances
	 * any pending switch, then writes each allowed packet with timecodes rebased to firstPacketTC.
	 * It records a LiveTracker for the write and updates lastSeq. It returns the total bytes
	 * written, or 0 when the stream is closed, the playlist has ended or no packets are ready.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long counters[])
	{
		int totalSendLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int videoFPS = -1;

		// The receive flags are read under the parent stream's monitor, then used unchanged for
		// the whole pass.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			videoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		// One wall-clock read serves both the buffer-fill timeout and the call-interval debug log.
		long currentTime = System.currentTimeMillis();
		if (timecodeDebug != null)
		{
			long timeElapsed = 0;
			if (timecodeDebug.lastCallTime >= 0)
				timeElapsed = currentTime - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = currentTime;
			String msg = Base64.getChars("", 635 / 199) + this.stream.getParent().getContextStr() + Base64.getChars("", 10 + 47) + timeElapsed;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}

		
		synchronized (lock)
		{
			// The switch reference is read once, so a switchName during this pass takes effect on
			// the next call.
			LivePlayerSwitch currLiveSwitch = liveSwitch.get();
			List<AMFPacket> playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				
				if (burstCheckEnabled)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				// A client reporting live-repeater capabilities gets original source timecodes;
				// since this runs once per session, the flag is not turned back off until
				// something else clears it.
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				checkStreamProperties = false;
			}

			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			// video filter bits: 1 key frames, 2 inter frames, 4 disposable frames
			int videoFilter = 7;
			long behind = 0;
			boolean dropAudio = false;
			AMFPacket startKeyFrame = null;
			LiveTracker liveTracker = null;

			ClientWriteListener clientWriteListener = client.getWriteListener();
			// Tracker records for this stream are keyed by a fixed prefix plus the parent stream's
			// source id, so several streams on one client keep separate lag tracking.
			String trackerKey = Base64.getChars("", 46 - -19) + this.stream.getParent().getSrc();

			// Everything inside the labelled block can exit early with break sendPackets; the
			// average-size, debug and tracker steps after the block still run.
			int totalPlayPackets = playPackets.size();
			sendPackets:
			{
				// wait for packets before we try again
				if (totalPlayPackets == 0)
				{
					bufferEmptyOnce = true;
					break sendPackets;
				}

				AMFPacket firstAMFPacket = playPackets.get(0);

				// Buffer-fill wait applies only before the first key frame is sent. It holds back
				// playback until the buffered span reaches min(buffer time, maximumLiveLatency);
				// e.g. buffer time 3000 and max 8000 gives 3000, so a buffer spanning 2000 ms
				// waits.
				if (waitForBufferFill && sendFirstKeyFrame == true)
				{
					boolean wait = true;

					long maxWaitTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);

					// The first waiting call only records the start time; later calls stop waiting
					// once maxWaitTime has passed, unless waitForBufferKeyFrame is set, in which
					// case the timeout never ends the wait.
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = currentTime;
					}
					else if ((currentTime - waitForBufferFillStarTime) > maxWaitTime && waitForBufferKeyFrame == false)
					{
						wait = false;
					}

					// A non-positive maxWaitTime, such as a buffer time of 0, skips waiting
					// entirely.
					if (wait && maxWaitTime > 0)
					{
						AMFPacket lastAMFPacket = playPackets.get(totalPlayPackets - 1);
						long bufferTime = lastAMFPacket.getAbsTimecode() - firstAMFPacket.getAbsTimecode();
						if (bufferTime < maxWaitTime)
							break sendPackets;

						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							boolean tooMuchVideo = false;

							int localPlayPackets = 0;
							for (int i1 = 0; i1 < totalPlayPackets; i1++)
							{
								if (playPackets.get(i1).getType() == 9)
								{
									localPlayPackets++;
									// keep waiting while video is buffered without a key frame
									if (localPlayPackets > 2)
									{
										tooMuchVideo = true;
										break;
									}
								}
							}

							if (tooMuchVideo)
								break sendPackets;
						}
					}
				}

				long firstAllPacketSeq = firstAMFPacket.getSeq();
				// The next index is one past the last sent packet, relative to the buffer's first
				// sequence: first seq 100 and lastSeq 104 give index 5. With lastSeq -1 playback
				// starts at the oldest buffered packet.
				int playPacketIndex = lastSeq == -1 ? 0 : (int)(lastSeq - firstAllPacketSeq + 1);

				// A negative index means lastSeq is older than the whole buffer; sending resumes
				// at index 0, and the gap check below forces a key-frame wait.
				if (playPacketIndex < 0)
					playPacketIndex = 0;

				// Nothing newer than lastSeq is buffered, so the pass ends without writing.
				if (playPacketIndex >= totalPlayPackets)
					break sendPackets;

				// choose where to start the lastPacket... keyframe or very beginning //
				if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame == true)
				{
					// Instant-on start: scans from the newest audio/video packet backwards and
					// starts at the first packet more than the client's buffer time older than the
					// newest. For example, newest 10000 and buffer 2000 pick the first packet
					// found below 8000. trackerBufferTime becomes the distance from the newest to
					// that packet, and lag measurement later subtracts it.
					playPacketIndex = -1;
					long firstTC = -1;
					trackerBufferTime = 0;

					long bufferTime = this.stream.getParent().getBufferTime();

					for (int i2 = totalPlayPackets - 1; i2 >= 0; i2--)
					{
						AMFPacket testPacket = playPackets.get(i2);
						
						int testPacketType = testPacket.getType();

						if (testPacketType == 9 || testPacketType == 8)
						{
							long testTC = testPacket.getAbsTimecode();

							if (firstTC == -1)
								firstTC = testTC;
							else
							{
								if (playPacketIndex == -1)
									trackerBufferTime = firstTC - testTC;

								// trackerBufferTime is updated for every older packet until the
								// index is chosen, so it ends as the span covered by the chosen
								// start.
								if (playPacketIndex == -1 && (firstTC - testTC) > bufferTime)
									playPacketIndex = i2;
							}

							// get first key frame in buffer
							if (testPacketType == 9)
							{
								boolean isKeyFrame = FLVUtils.isVideoKeyFrame(testPacket);
								// Enhanced-seek clients keep scanning past the start index for an
								// older key frame, stopping at the first one once
								// instantOnBufferTime is 0 or that frame is at least that far
								// behind the newest. Other clients stop at the start index and
								// keep the oldest key frame seen from the newest down to it.
								if (isEnhancedSeekCapable)
								{
									if (playPacketIndex != -1 && isKeyFrame)
									{
										startKeyFrame = testPacket;
										if (instantOnBufferTime <= 0 || (firstTC - testTC) >= instantOnBufferTime)
											break;
									}
								}
								else if (isKeyFrame)
								{
									startKeyFrame = testPacket;
								}
							}

							if (!isEnhancedSeekCapable && playPacketIndex != -1)
								break;
						}
					}

					// With no packet older than the buffer time, playback starts at the oldest
					// buffered packet.
					if (playPacketIndex < 0)
						playPacketIndex = 0;
				}

				// a gap in the sequence means video must restart on a key frame
				if (playPacketIndex == 0 && lastSeq != -1)
				{
					// lastSeq is current write position; playPacketIndex is packet to send next
					if (playPackets.get(playPacketIndex).getSeq() != (lastSeq + 1))
						waitForKeyFrame = true;
				}

				// The last tracker is the one for the client's most recent write; its sent/size
				// ratio tells how much of that write has gone out.
				ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();

				// get the most recent tracker before this write
				LiveTracker lastLiveTracker = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerKey);

				// Lag is measured only after this session has sent media and when the tracker
				// belongs to this session, because trackerStartSeq is set at the first key frame
				// and trackers from before a reset carry lower sequence numbers.
				if (lastLiveTracker != null && lastSentLiveTracker != null && lastLiveTracker.trackerSeq >= trackerStartSeq)
				{
					long sent = lastTracker.getSent();
					long size = lastTracker.getSize();
					// Interpolates the source timecode the client has reached: firstTC 1000,
					// lastTC 2000 and 250 of 1000 bytes sent give 1250.
					long trackerTimeFrom = lastLiveTracker.firstTC + ((lastLiveTracker.lastTC - lastLiveTracker.firstTC) * sent / size);
					// Lag is the newest timecode handed to the client minus the reached timecode
					// minus the intended buffer: 5000 - 1250 - 500 = 3250 ms, which with default
					// thresholds drops audio and sets filter 0.
					behind = lastSentLiveTracker.lastTC - trackerTimeFrom - trackerBufferTime;

					// Filter values: 7 sends all frames, 3 drops disposable frames, 1 sends key
					// frames only, 0 sends no video. The thresholds are checked from the largest
					// down, so only the strongest matching level applies.
					if (disableLowBandwidthThrottling == false)
					{
						if (behind > behindDropAudio)
							dropAudio = true;

						if (behind > behindDropKFrames)
							videoFilter = 0;
						else if (behind > behindDropPFrames)
							videoFilter = 1;
						else if (behind > behindDropDFrames)
							videoFilter = 3;
					}

					// Logged only when the filter level changes; lastTCFilter is updated only on
					// passes where lag was measured.
					if (lastTCFilter != videoFilter)
					{
						WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.getChars("", 99 + 100) + trackerKey + Base64.getChars("", 60 + 67) + lastTCFilter + "" + videoFilter + Base64.getChars("", 19 * 51) + behind + Base64.getChars("", 584 / 112) + lastSentLiveTracker.lastTC + FileChunk.replace(591 / 141, "") + lastLiveTracker.lastTC + FileChunk.replace(17 - -38, "") + trackerBufferTime + FileChunk.replace(25 * 49, "") + lastTC);
					}

					lastTCFilter = videoFilter;
				}

				// Reset to 0 on passes where no lag was measured, so getLastTimecodeOffset reports
				// only the current pass.
				lastTCOffset = behind;

				// A negative receive-FPS setting below -1 acts as a filter mode: -2 drops
				// disposable frames and -3 sends key frames only. Neither mode relaxes a stronger
				// filter already chosen from lag.
				if (videoFPS < -1)
				{
					if (videoFPS == -2)
					{
						// keep any stronger filter already selected
						if (videoFilter == 7)
							videoFilter = 3;
					}
					else if (videoFPS == -3)
					{
						// limit to key frames only
						if (videoFilter == 7 || videoFilter == 3)
						{
							videoFilter = 1;
							waitForKeyFrame = true;
						}
					}
				}

				long seqSent = -1; 

				// Main and target streams whose newest timecodes differ by at most this many ms
				// are treated as already time-aligned.
				int behindDiffLimit = 300;

				// Switch preparation runs on every pass while a switch is pending, in three
				// stages: choose the timecode alignment mode once, pick a matching start point in
				// the target buffer once, then scan the target's new packets until a key frame is
				// found.
				if (currLiveSwitch != null)
				{
					IMediaStream switchTargetStream = null;

					switchTargetStream = this.stream.getParent().getStreams().getStream(currLiveSwitch.getName());
					List<AMFPacket> switchTargetPacketHolder = null;
					if (switchTargetStream != null)
						switchTargetPacketHolder = switchTargetStream.getPlayPackets();

					if (currLiveSwitch.switchMode == -1)
					{
						// Transition type 12 forces position-aligned mode and skips the comparison
						// below, so mainMinusSwitch stays 0 and the offset becomes 0.
						if (currLiveSwitch.getPlayerTransition() == 12)
							currLiveSwitch.switchMode = 1;

						long mainMinusSwitch = 0;

						if (currLiveSwitch.switchMode == -1)
						{
							currLiveSwitch.switchMode = 1;

							if (switchTargetPacketHolder != null && switchTargetPacketHolder.size() > 0)
							{
								// Compares the newest audio and newest video timecodes of both
								// buffers; the difference with the smaller magnitude is kept. For
								// example, audio diff 5000 and video diff 4800 keep 4800. If the
								// target has neither type, the -1 from aDiff remains.
								long switchTC[] = getLastPacketTimecodes(playPackets);
								long targetTC[] = getLastPacketTimecodes(switchTargetPacketHolder);

								long aDiff = -1;
								boolean hasADiff = false;
								long vDiff = -1;
								boolean hasVDiff = false;

								if (switchTC[0] >= 0 && targetTC[0] >= 0)
								{
									aDiff = targetTC[0] - switchTC[0];
									hasADiff = true;
								}

								if (switchTC[1] >= 0 && targetTC[1] >= 0)
								{
									vDiff = targetTC[1] - switchTC[1];
									hasVDiff = true;
								}

								// pick the one that is the smallest, audio or video
								if (hasADiff && hasVDiff)
									mainMinusSwitch = Math.abs(vDiff) < Math.abs(aDiff) ? vDiff : aDiff;
								else if (hasVDiff)
									mainMinusSwitch = vDiff;
								else
									mainMinusSwitch = aDiff;

								// E.g. a difference of 250 selects mode 0 with offset 0, while
								// 4800 keeps mode 1 and the key frame's target timecode is shifted
								// by 4800.
								if (Math.abs(mainMinusSwitch) <= behindDiffLimit)
									currLiveSwitch.switchMode = 0;
							}
						}

						switch (currLiveSwitch.switchMode)
						{
						case 0: // same time
							currLiveSwitch.switchTimecodeOffset = 0L;
							break;
						case 1: // position aligned
							currLiveSwitch.switchTimecodeOffset = mainMinusSwitch;
							break;
						}
					}

					if (currLiveSwitch.lastSeq == -1 && switchTargetPacketHolder != null)
					{
						int switchTargetTotalPlayPackets = switchTargetPacketHolder.size();
						if (switchTargetTotalPlayPackets > 0)
						{
							int targetPlayPacketIndex = -1;

							// Measures how many ms of the main stream are still unsent, using the
							// larger of the audio and video spans from the next index to the end;
							// e.g. video 400..1600 gives 1200.
							long maxAudio = -1;
							long minAudio = -1;
							long maxVideo = -1;
							long minVideo = -1;

							// get diff between last and first
							for (int i3 = playPacketIndex; i3 < totalPlayPackets; i3++)
							{
								AMFPacket tempPacket = playPackets.get(i3);
								int tempPacketType = tempPacket.getType();
								long tempTC = tempPacket.getAbsTimecode();
								if (tempPacketType == 8)
								{
									if (minAudio == -1)
										minAudio = tempTC;
									maxAudio = tempTC;
								}
								else if (tempPacketType == 9)
								{
									if (minVideo == -1)
										minVideo = tempTC;
									maxVideo = tempTC;
								}
							}

							long maxDiff = Math.max(maxVideo - minVideo, maxAudio - minAudio);

							// Reused to hold the newest target timecode per type; the scan then
							// walks back until a packet is at least maxDiff older than the newest
							// of its type, so the target start sits as far from live as the main
							// stream's unsent data.
							minAudio = -1;
							minVideo = -1;

							// find the packet we guess is equivalent based on diff
							for (int i4 = switchTargetTotalPlayPackets - 1; i4 >= 0; i4--)
							{
								AMFPacket targetPacket = switchTargetPacketHolder.get(i4);
								int targetPacketType = targetPacket.getType();
								long targetPacketTC = targetPacket.getAbsTimecode();
								if (targetPacketType == 8)
								{
									if (minAudio == -1)
										minAudio = targetPacketTC;
									else if ((minAudio - targetPacketTC) >= maxDiff)
									{
										targetPlayPacketIndex = i4;
										break;
									}
								}
								else if (targetPacketType == 9)
								{
									if (minVideo == -1)
										minVideo = targetPacketTC;
									else if ((minVideo - targetPacketTC) >= maxDiff)
									{
										targetPlayPacketIndex = i4;
										break;
									}
								}
							}

							// If the target buffer is too short, scanning starts from its oldest
							// packet.
							if (targetPlayPacketIndex < 0)
								targetPlayPacketIndex = 0;

							// set to next packet seq
							currLiveSwitch.lastSeq = switchTargetPacketHolder.get(targetPlayPacketIndex).getSeq();
						}
					}

					// Runs only until the first key frame is recorded. lastSeq tracks the
					// target-stream packets already scanned, so each pass checks only newly
					// arrived ones. If one batch holds several key frames, the last one scanned is
					// recorded.
					if (currLiveSwitch.lastSeq >= 0 && currLiveSwitch.switchVideoKeyFrameSeq < 0 && switchTargetPacketHolder != null)
					{
						int switchTargetTotalPlayPackets = switchTargetPacketHolder.size();

						if (switchTargetTotalPlayPackets > 0)
						{
							AMFPacket switchTargetfirstAMFPacket = switchTargetPacketHolder.get(0);
							long switchTargetFirstAllPacketSeq = switchTargetfirstAMFPacket.getSeq();
							// Same index rule as the main stream: the packet after lastSeq,
							// clamped to 0 if the buffer has moved past it.
							int switchTargetPlayPacketIndex = currLiveSwitch.lastSeq == -1 ? 0 : (int)(currLiveSwitch.lastSeq - switchTargetFirstAllPacketSeq + 1);

							if (switchTargetPlayPacketIndex < 0)
								switchTargetPlayPacketIndex = 0;

							if (switchTargetPlayPacketIndex < switchTargetTotalPlayPackets)
							{
								// scan the new packets of the switch target
								for (int i5 = switchTargetPlayPacketIndex; i5 < switchTargetTotalPlayPackets; i5++)
								{
									AMFPacket switchTargetPacket = switchTargetPacketHolder.get(i5);
									long switchTargetPacketSeq = switchTargetPacket.getSeq();
									int switchTargetPacketType = switchTargetPacket.getType();

									currLiveSwitch.lastSeq = switchTargetPacketSeq;

									// if keyframe then set switchVideoKeyFrameSeq
									if (switchTargetPacketType == 9 && FLVUtils.isVideoKeyFrame(switchTargetPacket))
									{
										long timecode = switchTargetPacket.getAbsTimecode();
										// Storing seq - 1 lets playAll set lastSeq to it, so the
										// next pass on the target stream starts exactly on this
										// key frame; the target timecode moves the key frame's
										// timecode into the main stream's timeline via the offset.
										currLiveSwitch.switchVideoKeyFrameSeq = switchTargetPacketSeq - 1;
										currLiveSwitch.switchTimecodeTarget = timecode + currLiveSwitch.switchTimecodeOffset;
									}
								}
							}
						}
					}
				}

				// After the first key frame, turning video back on forces a key-frame wait,
				// because inter frames cannot be decoded without their reference frame.
				if (sendFirstKeyFrame == false)
				{
					if (lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo == true)
							waitForKeyFrame = true;

						lastReceiveVideo = receiveVideo;
					}
				}

				// Ensures the shared copy buffer holds at least one chunk before the send loop.
				checkWorkBuffer(chunkSize);

				for (int i6 = playPacketIndex; i6 < totalPlayPackets; i6++)
				{
					AMFObj targetObj = null;
					AMFPacket testAMFPacket = playPackets.get(i6);
					long currentAbsTimecode = testAMFPacket.getAbsTimecode();

					long currentTimecode = 0;
					int testAMFPacketType = testAMFPacket.getType();
					int pSize = 0;

					// The switch point is tested only on video packets of the main stream; once
					// reached, the loop ends before this packet, so everything from here on comes
					// from the target stream after playAll switches.
					if (currLiveSwitch != null)
					{
						if(testAMFPacketType == 9){
							if (currLiveSwitch.switchVideoKeyFrameSeq >= 0 && currentAbsTimecode >= currLiveSwitch.switchTimecodeTarget && !currLiveSwitch.switchTimecodeFound){
								currLiveSwitch.switchTimecodeFound = true;							
							}
						}
						
						if (currLiveSwitch.switchTimecodeFound)
							break;
					}

					// Types: 8 audio, 9 video, 15 and 18 data messages; any other type is only
					// logged and skipped, but its sequence still counts as sent.
					switch (testAMFPacketType)
					{
					case 8:
						if (receiveAudio && dropAudio == false)
						{
							// The first sent packet of any type fixes firstPacketTC and goes out
							// at 0. When original timecodes are requested, later packets use their
							// absolute timecode because the base becomes 0.
							if (firstPacketTC == -1)
							{
								currentTimecode = 0;
								firstPacketTC = currentAbsTimecode;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								currentTimecode = (currentAbsTimecode - firstPacketTC);
							}

							// Audio older than the base would get a negative timecode and is
							// skipped without being counted, while its sequence still advances.
							if (currentTimecode >= 0)
							{
								targetObj = audioObj;
								lastTC = currentTimecode;
								lastAudioTC = currentTimecode;
								pSize = testAMFPacket.getSize();
								counters[0] += pSize;
								counters[1]++;
							}
						}
						break;
					case 9:
					{
						int codecInfo1 = testAMFPacket.getFirstByte();
						int videoCodec = FLVUtils.getVideoCodec(codecInfo1);
						
						// AVC video is still processed when video is off, so its header can be
						// kept in a truncated form below.
						if (receiveVideo || videoCodec == 7)
						{
							boolean test = videoFilter == 7;
							if (!test)
								test = testVideoFrame(videoFilter, codecInfo1);

							if (test)
							{
								// While waiting, every frame up to the next key frame is skipped;
								// the key frame clears the wait and is sent.
								if (waitForKeyFrame)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(testAMFPacket);
									if (isKeyFrame)
									{
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.replace(174 / 39, ""));
										waitForKeyFrame = false;
									}
									else
										break;
								}

								if (firstPacketTC == -1)
								{
									currentTimecode = 0;
									firstPacketTC = currentAbsTimecode;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
									currentTimecode = (currentAbsTimecode - firstPacketTC);

								if (currentTimecode >= 0)
								{
									targetObj = videoObj;
									lastTC = currentTimecode;
									lastVideoTC = currentTimecode;

									// With video off, AVC packets are cloned and cut to their
									// 5-byte tag header (first byte, packet type, composition
									// time), so the timeline continues without picture data and
									// the buffered packet itself is not changed.
									if (!receiveVideo && (videoCodec == 7))
									{
										int len = Math.min(testAMFPacket.getSize(), 5);
										testAMFPacket = testAMFPacket.clone();
										testAMFPacket.truncatePacket(len);
									}

									pSize = testAMFPacket.getSize();
									counters[2] += pSize;
									counters[3]++;
								}
		
							}
							else
							{
								// Frames rejected by the filter are counted in slots 6 and 7 as
								// filtered video bytes and count, and are not sent.
								pSize = testAMFPacket.getSize();
								counters[6] += pSize;
								counters[7]++;
							}
						}
						break;
					}
					case 15:
					case 18:
						// Data packets are never dropped for lag; a negative rebased timecode is
						// clamped to 0 instead of skipped.
						if (firstPacketTC == -1)
						{
							currentTimecode = 0;
							firstPacketTC = currentAbsTimecode;
							if (sendOriginalTimecodes)
								firstPacketTC = 0;
						}
						else
						{
							currentTimecode = (currentAbsTimecode - firstPacketTC);
							if (currentTimecode < 0)
								currentTimecode = 0;
						}

						targetObj = dataObj;
						lastTC = currentTimecode;
						lastDataTC = currentTimecode;
						counters[4] += testAMFPacket.getSize();
						counters[5]++;
						break;
					default:
						WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.replace(24 - 7, "") + testAMFPacket.getType());
						break;
					}

					// Only media packets with a size feed the ring: slot = count mod 8, the old
					// slot value is removed from the total and the new size added.
					if (pSize > 0)
					{
						long slot = avgPacketSizeCount % avgPacketSizes.length;
						avgPacketSizeTotal -= avgPacketSizes[(int)slot];
						avgPacketSizeTotal += pSize;
						avgPacketSizes[(int)slot] = pSize;
						avgPacketSizeCount++;
					}

					if (targetObj != null)
					{
						// Play start is sent with the first packet that will actually be written,
						// using that packet's rebased timecode and the base timecode.
						if (!sentPlayStart)
						{
							//  send status packet // 
							if (sendPlayStop)
							{
								totalSendLen += this.stream.getParent().sendPlayStop(out, currentTimecode, this.stream.getParent().getName());
								sendPlayStop = false;
							}
							totalSendLen += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), currentTimecode, firstPacketTC);
							sentPlayStart = true;
							sendPlayStop = true;

							this.stream.getParent().setSendPlayStopLogEvent(true);
							WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 62 - -43), Long.valueOf(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.replace(1017 / 156, ""), "", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

							// reset AMFDataObj //
							audioObj.setNew(true);
							videoObj.setNew(true);
							dataObj.setNew(true);
						}

						// After a switch, the switch message and the new stream's metadata go out
						// before the first packet from that stream.
						if (sendPlaySwitch)
						{
							sendPlaySwitch = false;
							totalSendLen += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), currentTimecode);

							// send meta data //
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();

							List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
							if (metaDataProvider != null)
								metaDataProvider.onStreamStart(metaPackets, testAMFPacket.getAbsTimecode());

							if (metaPackets.size() > 0)
							{
								for (AMFPacket metaPacket : metaPackets)
								{
									totalSendLen += packetOutput(out, this.stream.getParent(), metaPacket, currentTimecode, dataObj, workBuffer, chunkSize);
								}
							}
						} 
						
						// One tracker covers the whole pass: firstTC is the absolute timecode of
						// the first written packet and lastTC of the last, which is the range
						// interpolated later when measuring lag.
						if (liveTracker == null)
						{
							liveTracker = new LiveTracker();
							liveTracker.firstTC = currentAbsTimecode;
						}

						liveTracker.lastTC = currentAbsTimecode;

						// only send the channel data once for the initial connection
						boolean sendCodecConfig = false; 
						// First key-frame block: sends metadata, then the instant-on key frame (or
						// the stream's latest key frame) with its codec config, before the current
						// packet. It runs once per session and records lag-tracking and receive
						// settings as the baseline.
						if (sendFirstKeyFrame)
						{
							// send meta data //
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaPackets, testAMFPacket.getAbsTimecode());

								if (metaPackets.size() > 0)
								{
									ResponseFunction response = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
									response.createSeekMessage(Base64.getChars("", 16 - 50));
									response.setSrc(this.stream.getParent().getSrc());
									response.setType(18);
									response.setTimecode(currentTimecode);
									AMFDataObj amfObj = new AMFDataObj();
									amfObj.put(Base64.getChars("", 45 - 25), new AMFDataItem(FileChunk.replace(13 - -16, "")));
									response.addBody(amfObj);
									totalSendLen += response.write(out, true, chunkSize);

									for (AMFPacket metaPacket : metaPackets)
									{
										totalSendLen += packetOutput(out, this.stream.getParent(), metaPacket, currentTimecode, dataObj, workBuffer, chunkSize);
									}
								}
							}
							
							// instantOnFound stays true only when the instant-on scan chose the
							// key frame; only then does the follow-up replay of buffered frames
							// happen.
							boolean instantOnFound = true; 
							if (startKeyFrame == null)
							{
								startKeyFrame = getLastKeyFrame(stream);
								instantOnFound = false;
							}
							
							// With video off no key frame is sent, but the rest of the block still
							// runs and clears sendFirstKeyFrame.
							if (!receiveVideo)
								startKeyFrame = null;
							
							if (startKeyFrame != null)
							{

								if (sendFirstVideoFrame)
								{
									// send codec config //
									AMFPacket videoConfig = stream.getVideoCodecConfigPacket(startKeyFrame.getAbsTimecode());
									if (videoConfig != null)
										totalSendLen += packetOutput(out, this.stream.getParent(), videoConfig, currentTimecode, targetObj, workBuffer, chunkSize);
									sendFirstVideoFrame = false;
									sendCodecConfig = true;
								}

								// send enhanced seek start //
								if (sendCodecConfig && isEnhancedSeekCapable)
									totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), true), currentTimecode, targetObj, workBuffer, chunkSize);

								counters[2] += startKeyFrame.getSize();
								counters[3]++;
								
								// send last key frame //
								totalSendLen += packetOutput(out, this.stream.getParent(), startKeyFrame, currentTimecode, videoObj, workBuffer, chunkSize);
								videoObj.setNew(true);
								
								// only send the rest of buffer if frame sent was key frame 
								if (isEnhancedSeekCapable)
								{
									// Index of the packet right after the key frame: key frame seq
									// 120 with first seq 100 gives 21. Key frame seq - first seq
									// would be the key frame's own index.
									int index = (int)(startKeyFrame.getSeq() - firstAllPacketSeq + 1);
									
									if (instantOnFound)
										waitForKeyFrame = false;
									
									if (instantOnFound && (index >= 0 && index < totalPlayPackets))
									{
										int lastKeyFrameSend = 0;
										AMFPacket playPacket;
										// Replays non-disposable video frames between the key
										// frame and the current packet, all stamped with the
										// current timecode inside the enhanced-seek markers, so
										// the client decodes up to the live position. Audio and
										// data in that range are not replayed.
										for (int i7 = index; i7 < i6; i7++)
										{
											playPacket = playPackets.get(i7);
											// skip disposable inter frames
											if (playPacket.getType() == 9 && FLVUtils.getFrameType(playPacket.getFirstByte()) != 3)
											{	
												counters[2] += playPacket.getSize();
												counters[3]++;
												totalSendLen += packetOutput(out, this.stream.getParent(), playPacket, currentTimecode, videoObj, workBuffer, chunkSize);
												lastKeyFrameSend++;
											}
										}
	                            	}
								}

								if (sendCodecConfig && isEnhancedSeekCapable)
									totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), startKeyFrame.getFirstByte(), false), currentTimecode, targetObj, workBuffer, chunkSize);

								// Cleared so the per-packet codec-config step below does not wrap
								// the current packet in another pair of seek markers.
								sendCodecConfig = false;
							}

							// Trackers created before this point, such as those from a previous
							// session, are excluded from lag measurement.
							trackerStartSeq = liveTracker.trackerSeq;

							sendFirstKeyFrame = false;

							lastReceiveAudio = receiveAudio;
							lastReceiveVideo = receiveVideo;
							lastReceiveVideoFPS = videoFPS;
						}
						else if (lastReceiveAudio != receiveAudio)
						{
							// Re-enabling audio sends a seek notice first; in both directions an
							// empty audio packet is then written at the current timecode.
							if (receiveAudio == true)
								totalSendLen += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), currentTimecode);

							// send audio header //
							AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
							if (audioHeader != null)
							{
								counters[0] += 0;
								counters[1]++;
								totalSendLen += packetOutput(out, this.stream.getParent(), audioHeader, currentTimecode, audioObj, workBuffer, chunkSize);
							}
							lastReceiveAudio = receiveAudio;
						}

						AMFPacket codecConfig;

						// Codec config for each media type is sent once, just before the first
						// packet of that type, after an empty audio packet for audio. For video,
						// sendCodecConfig wraps the packet in enhanced-seek markers.
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (testAMFPacketType == 8 && sendFirstAudioFrame)
							{
								AMFPacket audioHeader = new AMFPacket(8, stream.getSrc(), 0);
								if (audioHeader != null)
								{
									counters[0] += 0;
									counters[1]++;
									totalSendLen += packetOutput(out, this.stream.getParent(), audioHeader, currentTimecode, audioObj, workBuffer, chunkSize);
									audioObj.setNew(true);
								}

								codecConfig = stream.getAudioCodecConfigPacket(testAMFPacket.getAbsTimecode());
								if (codecConfig != null)
									totalSendLen += packetOutput(out, this.stream.getParent(), codecConfig, currentTimecode, targetObj, workBuffer, chunkSize);

								sendFirstAudioFrame = false;
							}
							else if (testAMFPacketType == 9 && sendFirstVideoFrame)
							{
								// send codec config //
								codecConfig = stream.getVideoCodecConfigPacket(testAMFPacket.getAbsTimecode());
								if (codecConfig != null)
									totalSendLen += packetOutput(out, this.stream.getParent(), codecConfig, currentTimecode, targetObj, workBuffer, chunkSize);
								sendFirstVideoFrame = false;
								sendCodecConfig = true;
							}
						}

						// The first 30 packets of each type only reset the reference point; after
						// that each log line shows how far ahead (positive) or behind the packet's
						// timecode is compared with wall time.
						if (timecodeDebug != null)
						{
							long now = System.currentTimeMillis();
							if (testAMFPacketType == 8)
							{
								if (timecodeDebug.audioCount < 30)
								{
									timecodeDebug.audioStartTime = now;
									timecodeDebug.audioBaseTC = currentTimecode;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = currentTimecode;
								}
								else
								{
									String ft = StringUtils.intToHexStr(testAMFPacket.getFirstByte() & 0xFF, 2);
									String s = StringUtils.intToStr(testAMFPacket.getSize(), 5);
									// Example: start 1000, base tc 500, packet tc 2500 and now
									// 2800 give 1000 + 2000 - 2800 = 200 ms ahead of real time.
									long debugTime = (timecodeDebug.audioStartTime + (currentTimecode - timecodeDebug.audioBaseTC)) - now;
									String sleep = debugTime + "";
									if (debugTime > 0)
										sleep = " " + debugTime;
									long tcdiff = currentTimecode - timecodeDebug.audioLastTC;
									
									String msgText = FileChunk.replace(31 - 36, "") + this.stream.getParent().getContextStr() + Base64.getChars("", 22 + 108) + ft + FileChunk.replace(1121 / 163, "") + s + FileChunk.replace(29 * 59, "") + currentTimecode + "" + tcdiff + "" + now + "" + sleep;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(msgText);
									else
										WMSLoggerFactory.getLogger(null).info(msgText);
									
									timecodeDebug.audioLastTC = currentTimecode;
								}
							}
							else if (testAMFPacketType == 9)
							{
								if (timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoStartTime = now;
									timecodeDebug.videoBaseTC = currentTimecode;
									timecodeDebug.videoLastTC = currentTimecode;
									timecodeDebug.videoCount++;
								}
								else
								{
									String ft = StringUtils.intToHexStr(testAMFPacket.getFirstByte() & 0xFF, 2);
									String s = StringUtils.intToStr(testAMFPacket.getSize(), 5);
									long debugTime = (timecodeDebug.videoStartTime + (currentTimecode - timecodeDebug.videoBaseTC)) - now;
									String sleep = debugTime + "";
									if (debugTime > 0)
										sleep = " " + debugTime;
									long tcdiff = currentTimecode - timecodeDebug.videoLastTC;
									
									String msgText = Base64.getChars("", 880 / 158) + this.stream.getParent().getContextStr() + FileChunk.replace(59 * 21, "") + ft + Base64.getChars("", -53 - 18) + s + Base64.getChars("", 25 + 51) + currentTimecode + "" + tcdiff + "" + now + "" + sleep;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(msgText);
									else
										WMSLoggerFactory.getLogger(null).info(msgText);
									
									timecodeDebug.videoLastTC = currentTimecode;
								}
							}
						}

						// Seek markers here surround the packet that carried fresh video codec
						// config outside the first key-frame block.
						if (sendCodecConfig && isEnhancedSeekCapable)
							totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), testAMFPacket.getFirstByte(), true), currentTimecode, targetObj, workBuffer, chunkSize);

						// send original packet //
						totalSendLen += packetOutput(out, this.stream.getParent(), testAMFPacket, currentTimecode, targetObj, workBuffer, chunkSize);

						if (sendCodecConfig && isEnhancedSeekCapable)
							totalSendLen += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), testAMFPacket.getFirstByte(), false), currentTimecode, targetObj, workBuffer, chunkSize);
					}

					// Skipped, filtered and dropped packets still advance the sequence, so they
					// are not retried on the next pass.
					seqSent = testAMFPacket.getSeq();

					// stop once the requested play length is reached
					if (playLen > 0 && currentTimecode >= Math.round(playLen))
					{
						if (this.stream.getParent().isSendPlayStopLogEvent())
						{
							this.stream.getParent().setSendPlayStopLogEvent(false);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.getChars("", 11 * 15), "", 200, this.stream.getParent().getName());
							this.stream.getParent().notifyActionStop();
						}

						totalSendLen += this.stream.getParent().sendPlayStatus(out, currentTimecode, 2, 0.0, 0.0);
						totalSendLen += this.stream.getParent().sendPlayStop(out, currentTimecode, this.stream.getParent().getName());
						playlistEnd = true;
						break;
					}

				}

				// While key frames or all video are being filtered, a key-frame wait is armed, so
				// when the filter relaxes inter frames resume only after a new key frame.
				if (videoFilter == 0 || videoFilter == 1)
					waitForKeyFrame = true;

				// Unchanged when nothing was examined, so the next pass retries from the same
				// point.
				if (seqSent != -1)
					lastSeq = seqSent;
			}

			long avgPacketSize = 0;
			// The average is used only after more than 16 sizes have been recorded; then reference
			// writes are on when the 8-packet mean reaches the threshold, e.g. a total of 4800
			// gives 600 >= 500. A threshold of 0 or less leaves referenceWrite as configured.
			if (avgPacketSizeCount > avgPacketSizes.length << 1)
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}

			if (isDebugLog)
			{
				long stime = System.currentTimeMillis();
				long timeBetweenCalls = lastSendTime == -1 ? 0 : stime - lastSendTime;
				lastSendTime = stime;

				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.replace(674 / 130, "") + this.stream.getParent().getClientId() + FileChunk.replace(7 * 3, "") + totalSendLen + "" + avgPacketSize + Base64.getChars("", 735 / 217) + videoFilter + FileChunk.replace(123 - 5, "") + timeBetweenCalls + Base64.getChars("", 57 * 41) + behind + Base64.getChars("", 11 + 21) + referenceWrite);
			}

			// add tracker information
			if (liveTracker != null)
			{
				// The tracker goes onto the client's pending write, so a later pass can read how
				// much of this write was sent.
				liveTracker.totalLen = totalSendLen;
				lastSentLiveTracker = liveTracker;
				clientWriteListener.getPendingTracker().putInfo(trackerKey, liveTracker);
			}
			
		}
		return totalSendLen;
	}
	
	
	/**
	 * A play length of exactly 0 selects the single key-frame snapshot; any other value, including
	 * the default -1, plays continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		if (playLen == 0.0)
			return playKeyFrame(stream, out, audioObj, videoObj, dataObj, counters);

		return playAll(stream, out, audioObj, videoObj, dataObj, counters);
	}
	
	/**
	 * Resolves the live stream by the parent stream's current name on each call, so a rename
	 * during a switch takes effect on the next call; an unknown name sends nothing.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int totalSendLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			totalSendLen += play(stream, out, audioObj, videoObj, dataObj, counters);

		return totalSendLen;
	}
	
	/**
	 * Playback is accepted whenever the parent stream is open; the given stream is not inspected.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}
	
	public void pause(int status, long timecode)
	{
	}

	public void pauseRaw(int status, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	/**
	 * Sends stream-not-found at most once per session, because the flag is cleared on every call
	 * and restored only by resetInternal.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
	
		sendStreamNotFound = false;
	
		return (stream != null);
	}
	
	/**
	 * Clearing lastSeq under the lock makes the next pass start from the oldest buffered packet.
	 */
	public void close()
	{
		synchronized (lock)
		{
			this.lastSeq = -1;
		}
	}
	
	/**
	 * Returns every per-session flag and counter to its starting value under the playback lock,
	 * drops any pending switch and clears lag tracking. With lookupSeq, lastSeq is set to the
	 * newest buffered packet, so playback resumes at the live edge instead of replaying the
	 * buffer.
	 */
	protected void resetInternal(boolean reseq, boolean lookupSeq)
	{
		synchronized (lock)
		{
			this.lastSeq = -1;
			this.lastAudioTC = -1;
			this.lastVideoTC = -1;
			this.lastDataTC = -1;
			this.lastTC = -1;
			this.firstPacketTC = -1;
			this.sendFirstKeyFrame = true;
			this.checkStreamProperties = true;
			this.sendFirstVideoFrame = true;
			this.sendFirstAudioFrame = true;
			this.sentPlayStart = false;
			this.lastSendTime = -1;
			this.waitForKeyFrame = true;
			this.lastTCOffset = 0;
			this.lastSentLiveTracker = null;
			this.trackerStartSeq = -1;
			this.trackerBufferTime = 0;
			this.lastReceiveAudio = true;
			this.lastReceiveVideo = true;
			this.lastReceiveVideoFPS = -1;
			this.playlistEnd = false;
			this.bufferEmptyOnce = false;
			this.sendStreamNotFound = true;
			this.waitForBufferFillStarTime = -1;

			this.liveSwitch.set(null);
			this.sendPlaySwitch = false;

			// Leaves lastSeq at -1 if the stream or its last packet is missing, which falls back
			// to starting at the oldest buffered packet.
			if (lookupSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
						this.lastSeq = lastPacket.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs and notifies a stop only if a play was logged and not yet closed, with lastTC stored as
	 * a global log value, then resets without the sequence lookup so the next pass starts from the
	 * oldest buffered packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 13 * 39), Long.valueOf(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.getChars("", -23 - -42), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}
	

	/**
	 * Same stop logging as resetNoLookup, but the reset looks up the newest packet so playback
	 * continues from the live edge.
	 */
	public void reset(boolean reseq)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(45 + 88, ""), Long.valueOf(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.getChars("", 41 * 5), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}

		resetInternal(reseq, true);
	}
	
	
	public void shutdown()
	{
	}

	/**
	 * Stages a live switch; nothing is sent here. When the stream type's definition enables
	 * media-caster name mapping, the requested name is mapped first. A new call replaces any
	 * switch still pending.
	 */
	public void switchName(String streamName, String subscriberStreamName, String extraPath, String qString, double pstart, double plen, int ptype)
	{
		IMediaStream parent = stream.getParent();
		IApplicationInstance appInstance = parent.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean mapMediaCasterStream = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			mapMediaCasterStream = streamItem.getProperties().getPropertyBoolean(Base64.getChars("", 46 - -52), mapMediaCasterStream);

		if (mapMediaCasterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parent.getClient(), streamName);

		liveSwitch.set(new LivePlayerSwitch(streamName, subscriberStreamName, ptype));
	}

	
	public void stopName(String streamName, String subscriberStreamName, String extraPath, String qString, double pstart, double plen, int ptype)
	{
	}

	/**
	 * Only stores the play request: a length of 0 later selects snapshot mode, a positive length
	 * ends playback once the rebased timecode reaches it, and the transition is passed to play
	 * notifications.
	 */
	public void setName(String streamName, String subscriberStreamName, String extraPath, String qString, double pstart, double plen, int ptype)
	{
		playStart = pstart;
		playLen = plen;
		playTransition = ptype;
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	/**
	 * lastTC is -1 before anything is sent, so it is clamped to 0; an existing global value is
	 * never overwritten.
	 */
	public void updateLoggingValues()
	{
		long time = lastTC;
		if (time < 0)
			time = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.getChars("", 1130 / 238)))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(-35 - -22, ""), Long.valueOf(time));
	}
	
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Lag in ms measured on the latest pass, or 0 when no tracker data was available then.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Helper class used to track the timecodes of one write
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		/**
		 * The sequence comes from the enclosing player, so it orders trackers within one player
		 * only.
		 */
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}

	/**
	 * private class for send packet timecode debugging
	 */
	private class PacketTimecodeDebug
	{
		/**
		 * Base times and timecodes are refreshed for each of the first 30 packets per type; later
		 * packets are measured against the last of those.
		 */
		long videoStartTime = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	}

}
