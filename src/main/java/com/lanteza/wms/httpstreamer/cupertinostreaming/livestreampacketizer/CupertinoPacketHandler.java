/*
 * Turns a live stream's incoming packets into chunks handed to an ICupertinoChunkWriter.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter. It then filters each
 * packet: it learns codec settings from config packets, holds video until a key frame, drops
 * packets whose timecode goes backwards, refines audio timecodes from sample counts, groups audio
 * and wraps everything in CupertinoPacketHolder objects. handleHolder passes each holder to
 * handleHolderInternal, which decides where chunks begin and end, and either writes the holder
 * into the open chunk or parks it in pendingHolders to be replayed on the next flush. All state
 * lives in instance fields that successive calls build on, with no locking.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

@SuppressWarnings({"rawtypes"})
public class CupertinoPacketHandler
{	
	private static final Class<CupertinoPacketHandler> CLASSNAME = CupertinoPacketHandler.class;

	// Set by resetStream so the next key frame counts as a codec change and forces a chunk break;
	// it starts false, so the very first key frame does not force one.
	private boolean firstKeyPending				= false;
	// True until a video key frame arrives; until then non-key video is discarded and any video
	// config packet is kept in pendingVideoConfigPacket.
	private boolean waitingForKeyFrame			= true;
	
	// Last accepted timecode per packet kind, -1 meaning none yet; a packet older than these is
	// dropped.
	private long lastAudioTimecode				= -1;
	private long lastVideoTimecode				= -1;
	private long lastDataTimecode				= -1;
		
	private boolean logVideoConfig				= true;
	private boolean logAudioConfig				= true;
	
	// AAC config decoded from the latest AAC config packet; its sample rate and per-frame sample
	// count drive AAC timecode smoothing.
	private AACFrame aacFrame 					= null;

	// Running sample clocks for AAC and MP3: the rate seen last and the count of samples up to the
	// current packet, -1 before the first packet.
	private int aacSampleRate					= -1;
	private long aacSampleTotal					= -1;

	private int mp3SampleRate					= -1;
	private long mp3SampleTotal					= -1;
	
	// Audio holder being filled; it collects audioGroupCount packet holders, is handed to
	// handleHolder as one unit, then reset to null.
	private CupertinoPacketHolder audioGroupHolder = null;
	
	// Codec ids reported by the publisher, read at most once each and only before chunking starts;
	// -1 until known.
	private int publishVideoCodecId				= -1;
	private int publishAudioCodecId				= -1;

	// Codec ids read from the first packets' header byte, used by startChunkAt when the publisher
	// never reported one.
	private int packetVideoCodec				= -1;
	private int packetAudioCodec				= -1;
	
	// Becomes true once codecs are known or the wait limits run out; before that every holder is
	// parked.
	private boolean chunkingStarted				= false;
	private long firstTimecode					= -1;
	
	// Passed to the writer at chunk start: 1 by default, 2 for MP3 and 3 for AAC when video is
	// absent or not packetized.
	private int packetizeMode					= 1;
		
	private List<CupertinoPacketHolder> pendingHolders	= new ArrayList<CupertinoPacketHolder>();
	
	// Tuning values: packets per audio group, how long (ms) and how many holders to wait for codec
	// info, chunk length target in ms, and the key-frame cap per chunk. chunkBreakOnPTS adds the
	// video composition offset before boundary checks; a positive packetSortTime turns on
	// reordering.
	private int audioGroupCount					= 3;
	private int waitForCodecTime				= 9000;
	private int chunkDurationTarget				= 10000;
	private int chunkDurationTolerance			= 500;
	private int maxSaveHolderSize				= 500;
	private int maxChunkKeyCount				= 50;
	private boolean chunkBreakOnPTS				= true;
	private int packetSortTime					= 0;
	private boolean debugAACTimecodes			= false;
	private boolean debugMP3Timecodes       	= false;

	// Reused buffers for parsing the MP3 frame header of each accepted MP3 packet.
	private byte mp3HeaderBytes[] 				= null;
	private MP3HeaderData mp3HeaderData			= null;
	private boolean enableDataEvents			= true;
	
	// Codec info captured for the current chunk and whether the writer already received it;
	// cleared when a chunk ends.
	private MediaCodecInfoAudio audioHolderCodecInfo = null;
	private boolean audioCodecInfoSent 			= false;
	private MediaCodecInfoVideo videoHolderCodecInfo = null;
	private boolean videoCodecInfoSent 			= false;
	
	// Per-chunk timing: end of the latest audio holder, the start of the key frame that asked for
	// a break, the chunk's first timecode (ms and 90 kHz ticks), the first key frame's
	// presentation time and the next multiple of chunkDurationTarget after it.
	private long lastAudioEndTime				= -1;
	private long chunkStartTimecode				= -1;
	private boolean chunkStarted				= false;
	private long chunkFirstTimecode				= -1;
	private long chunkFirstTimecode90			= -1;
	private long firstKeyTimecode				= -1;
	private long nextChunkBoundary        		= -1;
	
	// chunkOpened is true between startChunk and endChunk; chunkEndPending asks the next handled
	// holder to close the chunk at its own start time first.
	private long keyFrameCount					= 0;
	private boolean chunkOpened					= false;
	private boolean chunkEndPending				= false;
	private ICupertinoChunkWriter chunkWriter	= null;
	private AMFPacket pendingVideoConfigPacket     = null;

	private boolean enabled						= true;
	private String streamKey					= null;
	// Consecutive late packets per kind; more than 10 of either triggers resetStream. The warned
	// flags let only the first drop since a reset be logged.
	private int audioDroppedCount				= 0;
	private int videoDroppedCount				= 0;

	private boolean audioDropWarned				= true;
	private boolean videoDropWarned 			= true;
	
	// Codec settings from the latest config packets, or for MP3 from the first frame header; they
	// feed holder codec info, chunk start and the gate that lets chunking begin.
	private MediaCodecInfoAudio audioCodecConfig	= null;
	private MediaCodecInfoVideo videoCodecConfig	= null;
	
	// Replaced on every reset, discarding any packets it still holds.
	private LiveReceiverPacketSorter packetSorter	= new LiveReceiverPacketSorter();
	
	// If codecs are still unknown after the wait, the video codec is taken to be H.264.
	private boolean assumeStreamHasVideo			= false;
	
	// Clears drop counters and last timecodes, waits for a key frame and logs the stream name;
	// firstKeyPending is left alone, so the first key frame does not force a chunk break.
	public void startStream(IMediaStream stream)
	{
		resetChunkState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.CLASSNAME).info(Base64.getChars("", -59 - -48) + describeStream(stream) + "");
	}
	
	// Run after too many drops: clears counters and last timecodes so new packets are accepted
	// again, waits for a fresh key frame and sets firstKeyPending so that key frame opens a new
	// chunk. Chunk state and codec info are kept.
	public void resetStream(IMediaStream stream)
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetChunkState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		audioDropWarned = true;
		videoDropWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String describeStream(IMediaStream stream)
	{
		// Builds an identifier from the application, application instance and stream names, used
		// in log lines and as streamKey.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	@SuppressWarnings("unchecked")
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Without a sort window each packet goes straight through; otherwise it is added to the
		// sorter stamped with wall-clock time, and whatever the sorter releases for that time and
		// window is processed in the returned order, so one call may process zero or several
		// packets.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long streamTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, streamTime);
			List<AMFPacket> packets = packetSorter.getPackets(streamTime, packetSortTime);
			
			if (packets.size() > 0)
			{
				Iterator<AMFPacket> it = packets.iterator();
				while(it.hasNext())
				{
					AMFPacket tmpPacket = it.next();
					handlePacketSorted(stream, tmpPacket);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// The stream name is recorded for later warnings even when handling is disabled.
		streamKey = describeStream(stream);
		if (enabled)
			handlePacket(stream, packet, false);
	}

	@SuppressWarnings("unused")
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean doCatchup)
	{
		try
		{
			boolean keepPacket = true;
			boolean isKey = false;
			boolean isCodecConfig = false;
			long timecode = packet.getAbsTimecode();
			int pType = packet.getType();
			int PAYLOAD_SIZE = packet.getSize();
			
			if (PAYLOAD_SIZE > 0)
			{
				if (!chunkingStarted)
				{
					if (publishVideoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							publishVideoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(50 - -35, "")+describeStream(stream)+FileChunk.replace(47 - 22, "")+FLVUtils.videoCodecToString(videoCodecId)+Base64.getChars("", 63 * 39)+isValidVideoCodec(videoCodecId));
						}
					}
					if (publishAudioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							publishAudioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 797 / 176)+describeStream(stream)+FileChunk.replace(54 - 50, "")+FLVUtils.audioCodecToString(audioCodecId)+Base64.getChars("", 48 - 62)+isValidAudioCodec(audioCodecId));
						}
					}
				}
				
				int videoCodec = -1;
				int audioCodec = -1;
				if (pType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if (packetVideoCodec == -1 && videoCodec != -1)
						packetVideoCodec = videoCodec;
					
					if (isCodecConfig)
					{
						// Only H.264 (7) config is decoded; the AVC configuration record starts 5
						// bytes in, and that same tail is stored as the codec config blob, e.g. 35
						// bytes from a 40-byte packet.
						switch (publishVideoCodecId)
						{
							case 7:
								H264CodecConfigInfo configInfo = packet.getSize()>5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								
								if (configInfo != null)
								{
									byte[] dataBlob = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, dataBlob, 0, dataBlob.length);
									
									videoCodecConfig = new MediaCodecInfoVideo();
									videoCodecConfig.setCodecId(7);
									videoCodecConfig.setVideoLevel(configInfo.levelIDC);
									videoCodecConfig.setVideoProfile(configInfo.profileIDC);
									videoCodecConfig.setVideoWidth(configInfo.width);
									videoCodecConfig.setVideoHeight(configInfo.height);
									videoCodecConfig.setDisplayWidth(configInfo.displayWidth);
									videoCodecConfig.setDisplayHeight(configInfo.displayHeight);
									videoCodecConfig.setFrameRate(configInfo.frameRate);
									videoCodecConfig.setCodecConfig(dataBlob);

									// Logged once per handler; which of the two messages is chosen
									// depends on profile and level.
									if (logVideoConfig)
									{
										String codecStr = Base64.getChars("", 31 * 13)+configInfo.profileIDC+""+configInfo.levelIDC;										
										if (configInfo.profileIDC != 66 || configInfo.levelIDC > 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 87 + 71)+describeStream(stream)+FileChunk.replace(13 - 39, "")+codecStr+Base64.getChars("", 23 + 46)+configInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 45 * 47)+describeStream(stream)+FileChunk.replace(27 - -52, "")+codecStr+FileChunk.replace(47 * 33, "")+configInfo.toString());
										logVideoConfig = false;			
									}
								}			
								break;
						}
					}
					
					// Until the first key frame, video is dropped; a config packet seen meanwhile
					// is kept, newest winning, so it can go out ahead of the first accepted frame.
					if (waitingForKeyFrame)
					{
						if (isKey)
							waitingForKeyFrame = false;
						else
						{
							if (isCodecConfig)
								pendingVideoConfigPacket = packet;
							keepPacket = false;
						}
					}
				}
				else if (pType == 8)
				{
					// AAC (10) config needs at least 4 bytes and is decoded from offset 2; the
					// stored blob is everything after those 2 bytes.
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (packetAudioCodec == -1 && audioCodec != -1)
						packetAudioCodec = audioCodec;
					
					if (isCodecConfig && audioCodec == 10)
					{
						aacFrame = packet.getSize()>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] dataBlob = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, dataBlob, 0, dataBlob.length);
							
							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(10);
							audioCodecConfig.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecConfig.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecConfig.setAudioChannels(aacFrame.getChannels());
							audioCodecConfig.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecConfig.setCodecConfig(dataBlob);
							
							if (logAudioConfig)
							{
								String codecStr = FileChunk.replace(25 * 19, "")+aacFrame.getProfileObjectType();									
								
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", 1663 / 253)+describeStream(stream)+Base64.getChars("", 532 / 101)+codecStr+Base64.getChars("", 147 / 46)+aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.getChars("", -6 - -13)+describeStream(stream)+Base64.getChars("", 113 + 119)+codecStr+Base64.getChars("", -58 - -34)+aacFrame.toString());
								
								logAudioConfig = false;
							}
						}
					}

					// MP3 (2) has no config packet, so while no audio config exists one is built
					// from the frame header in bytes 1 to 4 of a packet of at least 5 bytes.
					// syncHeader returns 0 when those bytes are not a valid header, and the packet
					// then passes on without config.
					if (audioCodec == 2)
					{
						if (audioCodecConfig == null && packet.getSize()>=5)
						{
							byte[] mp3Hdr = new byte[4];
							MP3HeaderData header = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3Hdr, 0, 4);

							int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3Hdr, header);

							if (mp3header != 0) 
							{
								MP3BufferedDecoder.decodeHeader(mp3header, 0, header);
								
								// Header mode 3 gives 1 channel; modes 0, 1 and 2 give 2.
								int channels = 2;
								switch (header.h_mode) {
									case 0:
									case 2:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}
								
								audioCodecConfig = new MediaCodecInfoAudio();
								audioCodecConfig.setCodecId(2);
								audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
								audioCodecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
								audioCodecConfig.setAudioChannels(channels);
								audioCodecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

								if (logAudioConfig)
								{
									String codecStr = audioCodecConfig.toCodecsStr();
									
									// Logged once: info for object type 34, warning for any other.
									if (audioCodecConfig.getAudioObjectType() == 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.replace(15 * 5, "")+describeStream(stream)+Base64.getChars("", 988 / 232)+codecStr+Base64.getChars("", 51 - 20));
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.replace(11 + 25, "")+describeStream(stream)+FileChunk.replace(6 + 72, "")+codecStr+Base64.getChars("", 1 - -6));
										
									logAudioConfig = false;
								}
							}
						}
					}
				}
				else if (pType != 18)
					keepPacket = false;
				
				if (keepPacket)
				{
					if (pType == 9)
					{
						// Filter out late, duplicate or out-of-order packets
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoDropWarned)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.CLASSNAME).warn(Base64.getChars("", 52 - -64)+describeStream(stream)+Base64.getChars("", 41 * 37)+timecode+""+lastVideoTimecode);
								videoDropWarned = false;
							}
							
							videoDroppedCount++;
						}
						else
						{
							// An accepted packet resets the drop run, so only consecutive drops
							// reach the limit of 10.
							lastVideoTimecode = timecode;
							videoDroppedCount = 0; // reset warnings
							
							if (enabled)
							{
								// A config packet held back while waiting for the key frame is
								// emitted first, stamped with this frame's timecode so both sit
								// together at the same time.
								if (pendingVideoConfigPacket != null)
								{
									CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, timecode, timecode*90);
									pendingVideoConfigPacket = null;

									handleHolder(holder);
								}
								
								// Timecodes travel as milliseconds and as 90 kHz ticks (ms × 90);
								// the holder carries the latest H.264 codec info, which stays null
								// for other codecs.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode*90);
								holder.setKey(isKey);
								holder.setCodecInfo(videoCodecConfig);

								handleHolder(holder);
							}
						}
					}
					else
					{
						// Filter out late, duplicate or out-of-order packets
						if (pType == 8)
						{
							// Audio with an equal timecode is accepted; only strictly older
							// packets are dropped.
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								if (audioDropWarned)
								{
									WMSLoggerFactory.getLogger(CupertinoPacketHandler.CLASSNAME).warn(Base64.getChars("", 35 * 13)+describeStream(stream)+FileChunk.replace(785 / 192, "")+timecode+""+lastAudioTimecode);
									audioDropWarned = false;
								}
								
								audioDroppedCount++;
							}
							else
							{
								lastAudioTimecode = timecode;
								audioDroppedCount = 0; // reset warnings

								// Default 90 kHz time is ms × 90; for MP3 and AAC it is replaced
								// by a sample-count clock whenever that clock agrees with the
								// packet timecode to within 1 ms, removing millisecond rounding
								// from audio timestamps.
								long timecode90 = timecode*90;
								
								if (PAYLOAD_SIZE >= 5 && audioCodec == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();
									}
									// Bytes 1 to 4 hold the MP3 frame header; byte 0 is the one
									// getAudioCodec reads.
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									
									int mp3header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
									if (mp3header != 0)
									{
										MP3BufferedDecoder.decodeHeader(mp3header, 0, mp3HeaderData);
										
										int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										int mp3SR = MP3BufferedDecoder.frequency(mp3HeaderData);
										// A new or changed sample rate restarts the sample clock
										// from the packet timecode, e.g. 1000 ms at 44100 Hz gives
										// 44100 samples; that packet keeps the plain ms × 90
										// value.
										if (mp3SampleRate == -1 || mp3SampleRate != mp3SR)
										{
											mp3SampleRate = mp3SR;
											mp3SampleTotal = Math.round((timecode*mp3SampleRate)/1000.0);
										}
										else
										{
											// Advance by one frame and compare; if the counted
											// time drifts more than 1 ms from the packet timecode,
											// the count is resynced to the timecode and the plain
											// value is kept.
											mp3SampleTotal = mp3SampleTotal + samplesPerFrame;

											long adjTimecode = Math.round(1000*mp3SampleTotal/(double)mp3SampleRate);
											int diff = (int) Math.abs(adjTimecode-timecode);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.replace(110 - 38, "")+diff+Base64.getChars("", 89 + 21)+adjTimecode+""+timecode+""+mp3SampleRate);
											
											if (diff <= 1) 
											{														
												timecode90 = Math.round(90000*mp3SampleTotal/(double)mp3SampleRate);												
											}
											else
											{
												mp3SampleTotal = Math.round(timecode*mp3SampleRate/1000.0);
												if (debugMP3Timecodes)
													System.out.println(FileChunk.replace(69 + 106, "")+mp3SampleTotal);
											}
										}
									}
								}
								else if (!isCodecConfig)
								{
									// AAC uses the last decoded config; config packets are not
									// counted. At 44100 Hz with 1024-sample frames, a packet at
									// 1000 ms sets the count to 44100; the next at 1023 ms makes
									// it 45124, which is 1023.2 ms, within 1 ms, so timecode90
									// becomes 92090 instead of 92070.
									if (audioCodec == 10 && aacFrame != null)
									{
										if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
										{
											aacSampleRate = aacFrame.getSampleRate();
											aacSampleTotal = Math.round((timecode*aacSampleRate)/1000.0);
										}
										else
										{
											aacSampleTotal = aacSampleTotal + aacFrame.getSampleCount();
											
											long adjTimecode = Math.round(1000*aacSampleTotal/(double)aacSampleRate);
											int diff = (int) Math.abs(adjTimecode-timecode);
											if (debugAACTimecodes)
												System.out.println(FileChunk.replace(9 * 17, "")+diff+Base64.getChars("", 75 + 29)+adjTimecode+""+timecode+""+aacSampleRate);
											
											if (diff <= 1)
											{
												timecode90 = Math.round(90000*aacSampleTotal/(double)aacSampleRate);
											}	
											else
											{
												aacSampleTotal = Math.round(timecode*aacSampleRate/1000.0);
												if (debugAACTimecodes)
													System.out.println(FileChunk.replace(439 / 79, "")+aacSampleTotal);
											}
										}
									}
								}
								
								if (enabled)
								{
									// Group audio packets into holders of audioGroupCount packets
									if (audioGroupHolder == null)
									{
										audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
										audioGroupHolder.setCodecInfo(audioCodecConfig);
									}
									
									CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, timecode90);
									holder.setCodecInfo(audioCodecConfig);
									
									audioGroupHolder.addHolder(holder);
									
									if (audioGroupHolder.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupHolder);
										audioGroupHolder = null;
									}										
								}
							}						
						}
						else
						{
							// Data packets whose timecode goes backwards are dropped silently and
							// do not count toward the drop limit.
							if (pType == 18)
							{
								// Make sure that we don't have incoming data packet timecodes that are throwing off the chunking
								if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
								{
									lastDataTimecode = timecode;
									if (enabled)
									{
										CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, pType, -1, isCodecConfig, timecode, timecode*90);
										holder.setKey(isKey);
										handleHolder(holder);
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
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.getChars("", -53 - 62)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive drops of either kind, e.g. 11 late video frames in a row, logs
		// a warning and resets the stream.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.CLASSNAME).warn(Base64.getChars("", 426 / 100)+describeStream(stream)+Base64.getChars("", -63 - -56)+audioDroppedCount+""+videoDroppedCount+Base64.getChars("", 45 * 61));
			
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			
			resetStream(stream);
		}		
	}
	
	// Outcome for one holder: addToPending parks it for a later replay; flushPending asks
	// handleHolder to replay all parked holders now.
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;
	}

	// The new holder's index is the current pending count, compared with maxSaveHolderSize
	// downstream. On a flush every parked holder, including one just parked, is replayed in order
	// with index 0; those asking to be parked again form the new pending list, and other replay
	// results are not used.
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			int pendingHoldersIndex = pendingHolders.size(); 
			HandlerHolderResult holderResult = handleHolderInternal(holder, false, pendingHoldersIndex);

			if (holderResult.addToPending)
				pendingHolders.add(holder);

			if (holderResult.flushPending)
			{
				List<CupertinoPacketHolder> addToPendingHolders = new ArrayList<CupertinoPacketHolder>();

				Iterator<CupertinoPacketHolder> it = pendingHolders.iterator();
				while(it.hasNext())
				{
					CupertinoPacketHolder pendingHolder = it.next();
					holderResult = handleHolderInternal(pendingHolder, true, 0);
					if (holderResult.addToPending)
						addToPendingHolders.add(pendingHolder);
					
				}
				
				// The replay list is built separately because adding to pendingHolders while
				// iterating it would break the iterator.
				pendingHolders.clear();
				pendingHolders = addToPendingHolders;				
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.replace(1440 / 217, "")+e.toString());
			e.printStackTrace();
		}		
	}

	// Only H.264 (7) is packetized as video.
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return videoCodecId == 7;
	}

	// AAC (10) and MP3 (2) are accepted as audio.
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2);
	}

	
	// Decides whether a holder joins the open chunk, ends it or waits. Before chunkingStarted it
	// only parks holders. Afterwards a holder that asks for a new chunk is parked and a flush is
	// requested; on replay the pending chunk end runs first, per-chunk state is cleared and the
	// same holder is judged again as the first of a new chunk.
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean processingPending, int holderIndex)
	{
		HandlerHolderResult holderResult = new HandlerHolderResult();

		long startTimecode = holder.getTimecode();
		long startTimecode90 = holder.getTimecode90();
		// With chunkBreakOnPTS, boundaries use presentation time: decode time plus the video
		// composition offset; a key frame at 19980 ms with offset 40 has PTS 20020 and crosses a
		// 20000 boundary.
		long ptsTimecode = holder.getTimecode();
		int holderType = holder.getType();
		long videoOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			ptsTimecode += videoOffset;
		
		long endTimecode = startTimecode + holder.getDuration();
		int codec = holder.getCodec();
		
		if (!chunkingStarted)
		{
			boolean readyToStartChunking = false;
			
			// firstTimecode marks the start of the codec wait window.
			if (firstTimecode == -1)
				firstTimecode = startTimecode;
			
			// make sure we have good audio/video codecs before chunking.
			if (publishVideoCodecId != -1 && publishAudioCodecId != -1 && 
				(publishVideoCodecId != 7 || videoCodecConfig != null) && 
				(publishAudioCodecId != 10 || audioCodecConfig != null)
				)
			{
				chunkingStarted = true;
				holderResult.addToPending = true;
				holderResult.flushPending = true;
				readyToStartChunking = true;
			}
			else if (holderIndex <= maxSaveHolderSize && (startTimecode-firstTimecode) <= waitForCodecTime)
			{
				// keep holding packets until the codecs are known or the wait limits are exceeded
				holderResult.addToPending = true;
				readyToStartChunking = true;
			}
			else
			{		
				// Wait limits exceeded, with defaults more than 500 parked holders or more than
				// 9000 ms since the first (first at 5000, current at 14001): chunking starts with
				// whatever codecs are known.
				chunkingStarted = true;
				holderResult.addToPending = true;
				holderResult.flushPending = true;
				readyToStartChunking = true;

				// The assumed H.264 codec keeps the audio-only modes below from being chosen
				// unless the writer does not packetize video.
				if (assumeStreamHasVideo && publishVideoCodecId == -1)
				{
					publishVideoCodecId = 7;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("", 1429 / 232), FileChunk.replace(-33 - 63, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodecId)));
				}
			}
			
			if (readyToStartChunking)
			{
				// The warnings report codec combinations that will not be packetized; the holder
				// is parked either way.
				if (chunkingStarted)
				{
					if (publishVideoCodecId != -1 && publishVideoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.replace(669 / 176, ""), Base64.getChars("", 43 * 17), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodecId)));
					}
					
					if (publishVideoCodecId == 7 && (publishAudioCodecId != -1 && publishAudioCodecId != 10 && publishAudioCodecId != 2))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("", 53 - -11), Base64.getChars("", 19 + 8), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(publishVideoCodecId)+Base64.getChars("", 399 / 101)+FLVUtils.audioCodecToString(publishAudioCodecId)));
					}
					if (publishAudioCodecId != -1 && publishAudioCodecId != 10 && publishAudioCodecId != 2)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars("", -37 - -46), Base64.getChars("", -17 - 46), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(publishAudioCodecId)));
					}
					
					// MP3 gives mode 2 and AAC mode 3 when there is no video codec or the writer
					// does not take video; otherwise packetizeMode stays 1.
					if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						packetizeMode = 2;							
					}
					else if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						packetizeMode = 3;							
					}
				}
				// Every holder seen before chunking starts returns here parked; the starting
				// holder's result also carries flushPending, which replays them all through the
				// code below.
				return holderResult;
			}
		}

		
		// drop the packet if it's not a supported codec
		if ((holderType == 8 && !isValidAudioCodec(codec)) ||
			(holderType == 9 && (!isValidVideoCodec(codec) || packetizeMode == 2 )))
			return holderResult;
		
		// A break was requested by an earlier holder: close the chunk at this holder's start time
		// and clear per-chunk state, so this holder begins the next chunk and codec info is handed
		// to the writer again.
		if (chunkEndPending)
		{
			endChunkAt(startTimecode);

			lastAudioEndTime = -1;
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			chunkFirstTimecode90 = -1;
			firstKeyTimecode = -1;
			nextChunkBoundary = -1;
			chunkStarted = false;
			audioHolderCodecInfo = null;
			audioCodecInfoSent = false;
			videoHolderCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}
	
		// Handle chunk ends
		boolean startNewChunk = false;
		// The first holder after a reset fixes the chunk's start in ms and 90 kHz units.
		if (chunkFirstTimecode == -1)
		{
			chunkFirstTimecode = startTimecode;
			chunkFirstTimecode90 = startTimecode90;
		}
		
		// With both audio and video valid, a video key frame requests the break, but it is carried
		// out only once audio has caught up to it.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean isKeyFrame = false;

			if (holderType == 9)
			{
				// Once a break is requested, every later video holder is parked so it lands in the
				// new chunk; a key frame among them ends the wait at once.
				if (chunkStarted)
				{
					holderResult.addToPending = true;
					isKeyFrame = holder.isKey();
				}
				else
				{
					// A key frame requests a chunk when codec info changed, firstKeyPending is
					// set, more than maxChunkKeyCount key frames were seen, time fell behind the
					// chunk start, or its PTS reaches the boundary.
					if (holder.isKey())
					{
						boolean codecInfoChanged = false;
						
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (codecInfo != null)
						{
							// The first non-null codec info is kept for the chunk; a different one
							// on a later key frame forces a break.
							if (videoHolderCodecInfo != null && !videoHolderCodecInfo.equals(codecInfo))
								codecInfoChanged = true;

							if (videoHolderCodecInfo == null)
								videoHolderCodecInfo = codecInfo;
						}
						
						if (firstKeyPending)
						{
							codecInfoChanged = true;
							firstKeyPending = false;
						}
						
						keyFrameCount++;
						
						if (firstKeyTimecode < 0)
						{
							firstKeyTimecode = ptsTimecode;
							// With chunkDurationTarget 10000, a first key frame at PTS 23500 sets
							// the boundary to (2 + 1) × 10000 = 30000; a key frame at 30010 then
							// requests a new chunk.
							nextChunkBoundary = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}
						
						if (codecInfoChanged || 
								keyFrameCount > maxChunkKeyCount ||
								startTimecode < chunkFirstTimecode ||
								ptsTimecode >= nextChunkBoundary)
						{
							// The key frame is parked, not written, and its start time becomes the
							// mark audio must reach.
							chunkStartTimecode = startTimecode;
							chunkStarted = true;
							holderResult.addToPending = true;
						}						
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio never requests a break; it records how far audio has reached.
				if (audioHolderCodecInfo == null)
					audioHolderCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEndTime = endTimecode;
			}
			
			// The break happens when audio reaches the key frame's start, on another key frame, or
			// when too many holders wait. The audio holder that reaches it is parked into the new
			// chunk, while earlier audio that ended before the key frame was written to the old
			// one.
			if (chunkStarted && (holderIndex > maxSaveHolderSize || isKeyFrame || lastAudioEndTime >= chunkStartTimecode))
			{
				startNewChunk = true;

				// If this is an audio holder, put this on the holder stack for later processing
				if (holderType == 8)
					holderResult.addToPending = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// Video without a valid audio codec: a key frame passing the same tests requests the
			// break at once and is parked to open the new chunk; other holders are written
			// straight away.
			if (holder.isKey())
			{
				boolean codecInfoChanged = false;
				
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (codecInfo != null)
				{
					if (videoHolderCodecInfo != null && !videoHolderCodecInfo.equals(codecInfo))
						codecInfoChanged = true;

					if (videoHolderCodecInfo == null)
						videoHolderCodecInfo = codecInfo;
				}
				
				if (firstKeyPending)
				{
					codecInfoChanged = true;
					firstKeyPending = false;
				}
							
				keyFrameCount++;
				
				if (firstKeyTimecode < 0)
				{
					firstKeyTimecode = ptsTimecode;
					nextChunkBoundary = ((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				
				if (codecInfoChanged || 
						keyFrameCount > maxChunkKeyCount ||
						startTimecode < chunkFirstTimecode ||
						ptsTimecode >= nextChunkBoundary)
				{
					chunkStartTimecode = startTimecode;
					chunkStarted = true;
					startNewChunk = true;
					holderResult.addToPending = true;
				}
			}
		}
		else
		{
			// no valid video codec
			boolean codecInfoChanged = false;
			// No valid video codec, so chunks are cut by duration: with target 10000 and chunk
			// start 0, a holder ending at 10020 triggers a break, but it is not parked, so it goes
			// into the old chunk and the next holder closes it.
			if (firstKeyPending)
			{
				codecInfoChanged = true;
				firstKeyPending = false;
			}
			
			if (codecInfoChanged || 
					holderIndex > maxSaveHolderSize ||
					(endTimecode < chunkFirstTimecode || (endTimecode-chunkFirstTimecode) >= chunkDurationTarget))
			{
				startNewChunk = true;
			}
		}
		
		
		// Holders not parked are written: the chunk opens lazily at its first timecode, the writer
		// gets the chunk's codec info once, then the holder is added if the writer packetizes its
		// kind.
		if (!holderResult.addToPending)
		{
			if (!chunkOpened)
			{
				startChunkAt(chunkFirstTimecode, chunkFirstTimecode90);
				chunkOpened = true;
			}

			if (holder.getType() == 8 && audioHolderCodecInfo == null)
				audioHolderCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (audioHolderCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioHolderCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (videoHolderCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoHolderCodecInfo);
				videoCodecInfoSent = true;
			}
							
			boolean doAdd = true;
			switch (holder.getType())
			{
				case 18:
					if (!chunkWriter.isPacketizeData())
						doAdd = false;
					break;
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						doAdd = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						doAdd = false;
					break;
			}

			if (doAdd)
				addHolderToChunk(holder);
		}
		
		// The chunk end is deferred: only the flag is set here, and the next holder processed,
		// normally the parked one during the flush, calls endChunkAt with its own start time.
		if (startNewChunk)
		{
			if (chunkOpened)
			{
				chunkEndPending = true;
				chunkOpened = false;
			}
			
			holderResult.flushPending = true;
		}

		return holderResult;
	}

	private final void startChunkAt(long chunkFirstTimecode, long chunkFirstTimecode90)
	{
		// Falls back to codecs read from packet headers when the publisher reported none.
		int audioCodecId = publishAudioCodecId==-1 ? packetAudioCodec : publishAudioCodecId;
		int videoCodecId = publishVideoCodecId==-1 ? packetVideoCodec : publishVideoCodecId;

		chunkWriter.startChunk(packetizeMode, videoCodecId, videoCodecConfig, audioCodecId, audioCodecConfig, chunkFirstTimecode, chunkFirstTimecode90);
	}

	private final void endChunkAt(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	// Read for each audio packet, so a change applies to the group being filled.
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Serves both as chunk length when there is no valid video and as the spacing of key-frame
		// boundaries.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	// The writer receives chunk starts and ends, holders and codec info, and is asked which packet
	// kinds it packetizes.
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	// Also limits how many holders may queue during a chunk break before it is forced.
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	// A key frame beyond this count since the chunk began requests a new chunk; the count restarts
	// at each chunk end.
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	// Zero or negative bypasses the sorter; a positive value is passed to it as the window.
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
