/*
 * Turns a live stream's audio, video and data packets into chunks handed to an IDvrPacketWriter.
 * handlePacket can first reorder packets through a time-window sorter. handlePacketSorted then
 * filters packets, picks up H.264, AAC and MP3 codec settings, drops out-of-order packets,
 * computes 90 kHz presentation times, groups audio and wraps everything in DvrPacketHolder
 * objects. handleHolder queues holders in pendingHolders and replays that queue whenever
 * handleHolderInternal asks for a flush. handleHolderInternal waits for the codecs to be known,
 * chooses chunk boundaries from key frames, durations and counts, and drives the writer's
 * startChunk, addToChunk and endChunk calls. All state lives in instance fields that are read and
 * written without locking.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<DvrPacketHandler> handlerClass = DvrPacketHandler.class;

	/**
	 * Static, so it is shared by all instances; when true, startStream and handleHolderInternal
	 * write extra info lines.
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream and consumed by handleHolderInternal, which then forces a new chunk at
	 * the next key frame, or at the next holder when there is no video.
	 */
	private boolean resetPending = false;
    
    /**
     * While true, video frames are dropped until a key frame arrives; it starts from
     * canRecordVideo(), so a handler that records no video never waits.
     */
    private boolean awaitingVideoKeyFrame = true;
    /**
     * Highest accepted timecodes per packet type, or -1 when none has been seen yet; a packet
     * older than these is rejected.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * Same as the fields above, but updated only by packets that are not codec config.
     */
    private long lastAudioSourceTimecode = -1;
    private long lastVideoSourceTimecode = -1;

    /**
     * The last AAC codec config decoded; its sample rate and samples-per-frame drive the AAC
     * presentation-time counter.
     */
    private AACFrame aacCodecConfig = null;
    /**
     * The AAC counter, in samples at aacSampleRate; it restarts from the packet timecode whenever
     * the rate changes.
     */
    private int aacSampleRate = -1;
    private long audioSampleTimecode = -1;
    /**
     * The MP3 counterpart of the AAC counter: the sample rate in use and the sample position of
     * the current frame's start.
     */
    private int mp3SampleRate = -1;
    private long mp3SamplePosition = -1;

    /**
     * Collects non-config audio holders until audioGroupCount is reached; it is null between
     * groups.
     */
    private DvrPacketHolder audioGroup = null;

	/**
	 * Codec ids announced by the publisher, or -1 while unknown; codecDecided flips once in
	 * handleHolderInternal and resetState never clears it.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecDecided = false;
	/**
	 * Timecode of the first non-data holder seen while waiting for codecs; it starts the
	 * waitForCodecTime window.
	 */
	private long firstTimecode = -1;
    
    // 1 = muxed, 2 = MP3 audio only, 3 = AAC audio only
    private int chunkMode = 1;
	/**
	 * Holders held back from the writer, kept in arrival order; handleHolder drains them from the
	 * front on each flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Number of audio packets gathered into one audio group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds after firstTimecode after which the codecs are treated as decided even if some
	 * are unknown.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Minimum milliseconds from a chunk's first timecode before a video key frame may start a new
	 * chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length in milliseconds used when there is no valid video codec.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Once the queue holds more than this many holders, the codec wait ends or a chunk break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Frames whose getTimecode() value is above this many milliseconds are dropped.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, each video frame's composition offset is added before the duration tests.
	 */
	private boolean chunkBreakOnPTS = true;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused buffers for the per-packet MP3 header parse in the audio timing code.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	// runtime chunk state
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Per-chunk flags so that codec info reaches the writer once per chunk; they are cleared when
	 * a chunk ends.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Start and end timecodes of the latest audio holder seen in muxed mode; the end becomes the
	 * last timecode passed to endChunk.
	 */
	private long lastAudioPacketTimecode = -1;
	private long audioChunkEndTimecode = -1;
	/**
	 * Start timecode of the key frame that opens the next chunk; chunkStarted means that boundary
	 * was found but not yet written.
	 */
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;
	/**
	 * First timecode and UTC time of the current chunk, taken from the first holder after the
	 * previous chunk closed.
	 */
	private long chunkFirstTimecode = -1;
	private long chunkFirstUtcTimecode = -1;
	/**
	 * Key frames counted in the current chunk; a value above maxChunkKeyCount forces a break.
	 */
	private long chunkKeyCount = 0;
	/**
	 * chunkStartSent is true once startChunk was called for the current chunk; chunkEndPending
	 * defers endChunk until the next holder arrives.
	 */
	private boolean chunkStartSent = false;
	private boolean chunkEndPending = false;

	/**
	 * Receives all output; handleHolderInternal calls it once the codecs are decided.
	 */
	private IDvrPacketWriter chunkWriter = null;

	private String streamLabel = null;
	
	/**
	 * Out-of-order counts, reset by each accepted packet of the same type; the Warned flags are
	 * true while a warning may still be logged.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
    private boolean audioOutOfOrderWarned = true;
    private boolean videoOutOfOrderWarned = true;
    
    /**
     * Latest decoded codec settings; every new holder gets a reference to them through
     * setCodecInfo.
     */
    private MediaCodecInfoAudio audioConfigInfo = null;
    private MediaCodecInfoVideo videoConfigInfo = null;
    /**
     * A video codec config packet seen while waiting for the first key frame.
     */
    private AMFPacket videoConfigPacket = null;
    private boolean metadataSent = false;
    /**
     * A data packet whose AMF name matched the expected constant; sendStartMetadata prefers it
     * over the stream's metadata provider.
     */
    private AMFPacket metadataPacket = null;
    
    private boolean canRecordAudio = true;
    private boolean canRecordVideo = true;
    private boolean canRecordData = true;
    
    private boolean debugRawPackets = false;
    /**
     * With debugRawPackets on, at most this many packets are logged; 0 means no limit.
     */
    private int debugRawPacketLimit = 200;
    private int debugRawPacketCount = 0;
    private boolean debugTossedHolders = false;
    
    /**
     * Milliseconds packets are held for reordering; 0 or less bypasses packetSorter.
     */
    private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Sets which packet types are recorded; shouldIgnorePacket and the codec wait read these
     * flags, so call this before packets arrive.
     */
    public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
    {
    	this.canRecordAudio = canRecordAudio;
    	this.canRecordVideo = canRecordVideo;
    	this.canRecordData = canRecordData;
        this.awaitingVideoKeyFrame = this.canRecordVideo();
    }

    /**
     * Starts from clean per-stream state without setting resetPending, so no chunk break is
     * forced.
     */
    public void startStream(IMediaStream stream)
    {
        resetState();

        if (debugLogging)
        	WMSLoggerFactory.getLogger(handlerClass).info(Base64.getChars("", 17 + 18)+describeStream(stream)+"");
    }

    /**
     * Like startStream, but also forces a new chunk at the next break point; handlePacketSorted
     * also calls it after too many out-of-order packets.
     */
    public void resetStream(IMediaStream stream)
    {
        resetState();
        this.resetPending = true;
    }
    
    /**
     * Clears ordering state and timecodes, drops queued holders without writing them, and replaces
     * the sorter. It leaves codecDecided, the chunk state, the audio group and the sample counters
     * alone, so an open chunk stays open.
     */
    private final void resetState()
    {
    	this.audioOutOfOrderCount = 0;
    	this.videoOutOfOrderCount = 0;
    	this.audioOutOfOrderWarned = true;
    	this.videoOutOfOrderWarned = true;
    	
        this.lastAudioTimecode = -1;
        this.lastVideoTimecode = -1;
        this.lastAudioSourceTimecode = -1;
        this.lastVideoSourceTimecode = -1;
        this.awaitingVideoKeyFrame = this.canRecordVideo();
        this.metadataSent =false;
        
        this.pendingHolders.clear();
        this.packetSorter = new LiveReceiverPacketSorter();
    }

	/**
	 * Writes one info line per packet with fields for its type: key and config flags plus codec
	 * for video (9), config flag plus codec for audio (8), and timecode only for data (18) and
	 * other types.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamLabel = String.format(Base64.getChars("", -26 - -56), describeStream(stream));
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int codec = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			String msg = String.format(Base64.getChars("", 27 + 61), streamLabel, packet.getAbsTimecode(), (keyFrame?FileChunk.replace(451 / 84, ""):FileChunk.replace(37 * 61, "")), (codecConfig?FileChunk.replace(292 / 68, ""):Base64.getChars("$%&'(", 1048 / 234)), codec, packet);
			WMSLoggerFactory.getLogger(handlerClass).info(msg);
		}
		else if (packetType == 8)
		{
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int codec = FLVUtils.getAudioCodec(packet.getFirstByte());

			String msg = String.format(FileChunk.replace(113 - 31, ""), streamLabel, packet.getAbsTimecode(), (codecConfig?Base64.getChars("", 35 * 23):FileChunk.replace(464 / 151, "#$%&'")), codec, packet);
			WMSLoggerFactory.getLogger(handlerClass).info(msg);
		
		}
		else if (packetType == 18)
		{
			String msg = String.format(Base64.getChars("", 70 + 110), streamLabel, packet.getAbsTimecode(), packet);
			WMSLoggerFactory.getLogger(handlerClass).info(msg);
		}
		else
		{
			String msg = String.format(Base64.getChars("", 1445 / 234), packet.getAbsTimecode(), streamLabel, packet.getAbsTimecode(), packet);
			WMSLoggerFactory.getLogger(handlerClass).info(msg);
		}
	}
	
	/**
	 * Builds the log label from the application name, the instance name and the stream name.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
    /**
     * Entry point for each incoming packet; debug logging happens before sorting, so it shows
     * arrival order.
     */
    public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
    {
    	if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(stream, packet);
		}

    	if (packetSortTime <= 0)
    	{
        	handlePacketSorted(stream, packet);
    	}
    	else
    	{
    		// The sorter keeps each packet with its arrival time and returns the ones it releases
    		// for this time and window; each is processed in the returned order.
    		long nowTime = System.currentTimeMillis();
    		packetSorter.addPacket(packet, nowTime);
			List sortedPackets = packetSorter.getPackets(nowTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(DvrAMFPacket sortedPacket : (List<DvrAMFPacket>)sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
    	}
    }

    
    /**
     * Classifies one packet in arrival or sorted order, updates the codec and timing state, and
     * passes holders to handleHolder. Any exception is logged and drops only that packet. The
     * out-of-order check at the end runs even after an exception.
     */
    public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
    {
        try
        {	
	        int packetType = packet.getType();
	        // Packet types this handler does not record are skipped before any state changes.
	        if (shouldIgnorePacket(packet, packetType))
	        	return;
        	
        	long packetTimecode = packet.getAbsTimecode();
        	// Timecodes are in milliseconds, so multiplying by 90 gives 90 kHz units; 1000 ms
        	// gives 90000. The audio branches below may replace this with a sample-based value.
        	long packetPTS = packetTimecode * (long)90;
            int packetDataSize = packet.getSize();
        	if (packetDataSize <= 0)
        		return;
        	
            boolean saveFrame = true;		
            boolean isKeyFrame = false;
            boolean isCodecConfig = false;

            // Data packets are parsed as an AMF list to spot metadata; a parse failure is logged
            // and the packet is still handled as ordinary data.
            if (packetType == 18)
            {
                try
                {
                    byte[] data = packet.getData();
                    if (data != null && data.length > 0)
                    {
                    	int dataOffset = 0;
                    	// A leading zero byte is skipped before parsing.
                    	if (data[0] == 0)
                    		dataOffset++;

                        AMFDataList dataList = new AMFDataList(data, dataOffset, data.length - dataOffset);
                        if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
                        {
	                        // If the first string matches this constant it is removed, so that the
	                        // name check below looks at the next string.
	                        if (dataList.getString(0).equals(Base64.getChars("", 18 + 5)))
	                        {
	                            dataList.remove(0);
	                        }
                            if (dataList.size() > 1 && (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.getString(0).equalsIgnoreCase(Base64.getChars("", 32 - 12))))
                            {
                                metadataPacket = packet;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(handlerClass).error(Base64.getChars("", -33 - -17) + ex.toString());
                }
            }
            
            // Publisher codec ids are read only until the codecs are decided; each is taken the
            // first time the stream reports a value other than -1.
            if (!this.codecDecided)
            {
            	// take the codec ids announced by the publisher while they are still undecided
                if (this.videoCodecId == -1 && canRecordVideo())
                {
                	int codecId = stream.getPublishVideoCodecId();
                	if (codecId != -1)
                	{
                		videoCodecId = codecId;
                    	WMSLoggerFactory.getLogger(handlerClass).info(Base64.getChars("", 36 - 59)+describeStream(stream)+FileChunk.replace(62 - 46, "")+FLVUtils.videoCodecToString(codecId)+Base64.getChars("", 1581 / 240)+isValidVideoCodec(codecId));
                	}
                }
                
                if (this.audioCodecId == -1 && canRecordAudio())
                {
                	int codecId = stream.getPublishAudioCodecId();
                	if (codecId != -1)
                	{
                		audioCodecId = codecId;
                    	WMSLoggerFactory.getLogger(handlerClass).info(FileChunk.replace(1414 / 229, "")+describeStream(stream)+FileChunk.replace(-55 - -32, "")+FLVUtils.audioCodecToString(codecId)+FileChunk.replace(61 * 9, "")+isValidAudioCodec(codecId));
                	}
                }
            }

            // find codec info packets
            int videoCodec = -1;
            int audioCodec = -1;
            if (packetType == 9)
            {
                isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
             	isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
                videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
                // codec 7 is H.264
                if (isCodecConfig && videoCodec == 7)
                {
                	// Decodes AVCC from byte 5, after the FLV video header (flags byte, AVC packet
                	// type and 3-byte composition time); the same 5 bytes are skipped when copying
                	// the config bytes.
                	H264CodecConfigInfo videoDecoderInfo = packetDataSize > 5 ? H264Utils.decodeAVCC(packet.getData(), 5):null;
                	if (videoDecoderInfo != null)
                	{
                    	byte[] videoConfigBytes = new byte[packet.getSize() - 5];
                    	System.arraycopy(packet.getData(), 5, videoConfigBytes, 0, videoConfigBytes.length);
                    	this.videoConfigInfo = new MediaCodecInfoVideo();
                    	this.videoConfigInfo.setCodecId(7);
                    	this.videoConfigInfo.setVideoLevel(videoDecoderInfo.levelIDC);
                    	this.videoConfigInfo.setVideoProfile(videoDecoderInfo.profileIDC);
                    	this.videoConfigInfo.setVideoWidth(videoDecoderInfo.width);
                    	this.videoConfigInfo.setVideoHeight(videoDecoderInfo.height);
                    	this.videoConfigInfo.setDisplayWidth(videoDecoderInfo.displayWidth);
                    	this.videoConfigInfo.setDisplayHeight(videoDecoderInfo.displayHeight);
                    	this.videoConfigInfo.setFrameRate(videoDecoderInfo.frameRate);
	                	this.videoConfigInfo.setCodecConfig(videoConfigBytes);
                	}
                }
                // Until the first key frame, all video is dropped, and a config packet seen
                // meanwhile is remembered.
                if (this.awaitingVideoKeyFrame)
                {
                    if (isKeyFrame)
                    {
                        this.awaitingVideoKeyFrame = false;
                    }
                    else
                    {
                        saveFrame = false;
                        if (isCodecConfig)
                        {
                        	videoConfigPacket = packet;
                        }
                    }
                }
            }
            else if (packetType == 8)
            {
                isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
                audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
                
                // get audio sample rate from codec config (codec 10 is AAC, codec 2 is MP3)
                if (isCodecConfig)
                {
                	if (audioCodec == 10)
                	{
                		// Decodes the AAC config from byte 2, after the sound format byte and the
                		// AAC packet type; at least 4 bytes are needed.
                		this.aacCodecConfig = packetDataSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2):null;
                		if (this.aacCodecConfig != null)
                		{
                        	byte[] audioConfigBytes = new byte[packet.getSize() - 2];
                        	System.arraycopy(packet.getData(), 2, audioConfigBytes, 0, audioConfigBytes.length);
                        	this.audioConfigInfo = new MediaCodecInfoAudio();
                        	this.audioConfigInfo.setCodecId(10);
                	    	this.audioConfigInfo.setAudioObjectType(this.aacCodecConfig.getProfileObjectType());
                	    	this.audioConfigInfo.setAudioSamplesPerFrame(this.aacCodecConfig.getSampleCount());
                	    	this.audioConfigInfo.setAudioChannels(this.aacCodecConfig.getChannels());
                	    	this.audioConfigInfo.setAudioSampleFrequency(this.aacCodecConfig.getSampleRate());
        	            	this.audioConfigInfo.setCodecConfig(audioConfigBytes);
                		}
                	}
                }
                else if (audioCodec == 2)
                {
        			// The first MP3 packet of at least 5 bytes supplies audioConfigInfo from the
        			// frame header at offset 1; later MP3 packets skip this because
        			// audioConfigInfo is already set.
        			if (this.audioConfigInfo == null && packet.getSize() >= 5)
        			{
	        			byte[] mp3Bytes = new byte[4];
	        			MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3Bytes, 0, 4);
	        			int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Bytes, mp3HeaderData);
	        			if (header != 0)
	        			{
	        				MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
	        				// Only mode 3 gives one channel; every other mode counts as two.
	        				int channels = 2;
	        				switch(mp3HeaderData.h_mode)
	        				{
	        					case 0: // stereo
	        						channels = 2;
	        						break;
	        					case 1: // joint stereo
	        						channels = 2;
	        						break;
	        					case 2: // dual mono
	        						channels = 2;
	        						break;
	        					case 3: // mono
	        						channels = 1;
	        						break;
	        				}
                        	this.audioConfigInfo = new MediaCodecInfoAudio();
                        	this.audioConfigInfo.setCodecId(2);
		        			this.audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
		        			this.audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
		        			this.audioConfigInfo.setAudioChannels(channels);
		        			this.audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
		        			this.audioConfigInfo.setCodecConfig(mp3Bytes);
	        			}
        			}
                }
            }	// leave isCodecConfig false if not audio or video
            else if (packetType != 18)			// filter out everything not audio, video or data
            {
            	saveFrame = false;			// ignore all other packet types
            }
            
            if (saveFrame)
            {
                // save audio and video packets
                if (packetType == 9)
                {
                    // A video frame older than the last accepted one is dropped and counted. Equal
                    // timecodes pass. The warning is logged once until resetState re-arms it.
                    if (this.lastVideoTimecode >= 0 && packetTimecode < this.lastVideoTimecode)
                    {
                    	if (this.videoOutOfOrderWarned)
                    	{
                    		WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.replace(1091 / 221, "")+describeStream(stream)+FileChunk.replace(26 + 17, "")+packetTimecode+""+this.lastVideoTimecode);
                			this.videoOutOfOrderWarned = false;
                    	}

                    	// count out-of-order packets; too many trigger a stream reset
                    	videoOutOfOrderCount++;
                    	saveFrame = false;
                    }
                    else
                    {
                    	// Frames failing this test are dropped without moving lastVideoTimecode
                    	// and without resetting the out-of-order count.
                    	if (!isCodecConfig && packet.getTimecode() > this.packetDurationMaximum)
                    	{
                    		// drop packets whose relative timecode is too large
                    		WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.replace(61 * 63, "")+describeStream(stream)+FileChunk.replace(1144 / 208, "")+packet);
                    		saveFrame = false;
                    	}
                    	else
                    	{
	                    	this.lastVideoTimecode = packetTimecode;
	                    	if (!isCodecConfig)
	                    		lastVideoSourceTimecode = packetTimecode;
                    		videoOutOfOrderCount = 0;
	                    	
		                    if (saveFrame)
		                    {
	                            // The first saved packet of any type triggers the one-time
	                            // metadata send.
	                            sendStartMetadata(stream, packetTimecode);
	                            // Config packets do not become holders; their settings reach the
	                            // chunks through videoConfigInfo, which is attached to each frame
	                            // holder.
	                            if (!isCodecConfig)
	                            {
	                                DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, packetTimecode, packetPTS);
	                                holder.setUtcTimecode(packet.getUtcTime());
	                                holder.setKey(isKeyFrame);
	                                holder.setCodecInfo(videoConfigInfo);
	                                handleHolder(holder);
	                            }
		                    }
                    	}
                    }
                }
                else if (packetType == 8)
                {
                    if (this.lastAudioTimecode >= 0 &&  packetTimecode < this.lastAudioTimecode)
                    {
                    	if (this.audioOutOfOrderWarned)
                    	{
                    		WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.replace(-52 - -49, "")+describeStream(stream)+Base64.getChars("", 212 / 69)+packetTimecode+FileChunk.replace(43 * 61, "")+this.lastAudioTimecode);
                			this.audioOutOfOrderWarned = false;
                    	}                		
                		// count out-of-order packets; too many trigger a stream reset
                		audioOutOfOrderCount++;
                    	saveFrame = false;
                    }
                    else
                    {
                    	if (!isCodecConfig && packet.getTimecode() > this.packetDurationMaximum)
                    	{
                    		// drop packets whose relative timecode is too large
                    		WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars("", 29 * 57)+describeStream(stream)+FileChunk.replace(-34 - 50, "")+packet);
                    		saveFrame = false;
                    	}
                    	else
                    	{
	                    	this.lastAudioTimecode = packetTimecode;
	                    	if (!isCodecConfig)
	                    		lastAudioSourceTimecode = packetTimecode;	                   
                    		audioOutOfOrderCount = 0;
                            
                            // compute PTS for mp3 and aac
                    		if (packetDataSize >= 5 && audioCodec == 2)
                        	{
                    			if (mp3HeaderBytes == null)
                    			{
                    				mp3HeaderBytes = new byte[4];
                    				mp3Header = new MP3HeaderData();
                    			}
                    			System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
	                			int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
	                			if (header != 0)
	                			{
	                				MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
	                				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
	                				int mp3Frequency = MP3BufferedDecoder.frequency(mp3Header);
	                				// When the rate is unknown or changes, the position restarts
	                				// at this packet's timecode and the PTS stays timecode*90.
	                				if (mp3SampleRate != -1 && mp3SampleRate == mp3Frequency)
	                				{
	                					long samplesSinceStart = mp3SamplePosition + samplesPerFrame;
	                                    long sampleAudioTimecode = Math.round(1000D * (double)samplesSinceStart / (double)mp3SampleRate);
	                                    int diff = (int)Math.abs(sampleAudioTimecode - packetTimecode);
	                    				if (debugMP3Timecodes)
	                    					System.out.println(FileChunk.replace(61 * 63, "") + diff + FileChunk.replace(55 * 43, "") + sampleAudioTimecode+""+packetTimecode+""+mp3SampleRate);
	                    				
	                                    if (diff <= 1)                                // use sample based timecode calc
		                                {
		                                	packetPTS = Math.round((double)(90000L * samplesSinceStart) / (double)mp3SampleRate);
		                                	mp3SamplePosition += samplesPerFrame;
		                                }
		                                else                                        // fix sample counter
		                                {
		                                	mp3SamplePosition = Math.round((packetTimecode * (long)mp3SampleRate) / 1000D);
		                                	if(debugMP3Timecodes)
		                                		System.out.println(FileChunk.replace(75 + 111, "")+mp3SamplePosition);
		                                }
	                				}
	                				else
	                				{
	                					mp3SampleRate = mp3Frequency;
	                    				mp3SamplePosition = Math.round((packetTimecode * (long)mp3SampleRate) / 1000D);
	                				}
	                			}                			
                        		
                        	}
                        	else if (!isCodecConfig && (audioCodec == 10 && this.aacCodecConfig != null))
                        	{
                        		// compute PTS based on aac sample rate and sample count

                        		if (this.aacSampleRate == -1 || this.aacSampleRate != this.aacCodecConfig.getSampleRate())
                        		{
                        			this.aacSampleRate = this.aacCodecConfig.getSampleRate();
                        			this.audioSampleTimecode = Math.round((packetTimecode * (long)this.aacSampleRate) / 1000D);
                        		}
                        		else
                        		{
	                        		// generate timecode from sample count
	                        		long samplesSinceStart = this.audioSampleTimecode + this.aacCodecConfig.getSampleCount();
	                                long sampleAudioTimecode = Math.round(1000D * (double)samplesSinceStart / (double)this.aacSampleRate);
	                                
	                    			int diff = (int)Math.abs(sampleAudioTimecode - packetTimecode);
	                				if (debugAACTimecodes)
	                					System.out.println(Base64.getChars("", 61 * 21) + diff + Base64.getChars("", 162 / 40) + sampleAudioTimecode + "" + packetTimecode + "" + this.aacSampleRate);
	                				
	                                if (diff <= 1)                                // use sample based timecode calc
		                            {
		                                packetPTS = Math.round((double)(90000L * samplesSinceStart) / (double)this.aacSampleRate);
		                                this.audioSampleTimecode = samplesSinceStart;
		                            }
		                            else                                        // fix offset
		                            {
		                            	this.audioSampleTimecode = Math.round((packetTimecode * (long)this.aacSampleRate) / 1000D);
		                				if (debugAACTimecodes)
		                					System.out.println(FileChunk.replace(-34 - -35, "") + this.audioSampleTimecode);
		                            }
                        		}
                        	}
                    		
                        	if (saveFrame)
		                    {
		                        sendStartMetadata(stream, packetTimecode);
		                        // The first audio packet of a group fixes the group's timecode,
		                        // PTS, codec info and UTC time.
		                        if (this.audioGroup == null)
		                        {
		                            this.audioGroup = new DvrPacketHolder(null, 8, audioCodec, false, packetTimecode, packetPTS);
		                            this.audioGroup.setCodecInfo(this.audioConfigInfo);
		                            this.audioGroup.setUtcTimecode(packet.getUtcTime());
		                        }
		
		                        DvrPacketHolder audioHolder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, packetTimecode, packetPTS);
		                        audioHolder.setCodecInfo(this.audioConfigInfo);
		                        audioHolder.setUtcTimecode(packet.getUtcTime());
	                            // Config packets are not added to the group, but a group that is
	                            // already full is still sent below.
	                            if (!isCodecConfig)
	                            {
	                            	this.audioGroup.addHolder(audioHolder);
	                            }
		
		                        // The group goes to handleHolder once it holds audioGroupCount
		                        // packets (3 by default), and a new group starts with the next
		                        // packet.
		                        if (this.audioGroup.getPacketCount() >= this.audioGroupCount)
		                        {
			                    	handleHolder(this.audioGroup);
			                    	this.audioGroup = null;
		                        }
		                    }
						
                    	}
                    }
                }
                else if (packetType == 18)
                {
                	// Older data packets are dropped silently and not counted; isCodecConfig is
                	// never set for data, so every in-order data packet becomes a holder.
                	if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
                	{
                		lastDataTimecode = packetTimecode;
	                    sendStartMetadata(stream, packetTimecode);
                        if (saveFrame && !isCodecConfig)
                        {
			                DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, packetPTS);
			                holder.setKey(isKeyFrame);
			                holder.setUtcTimecode(packet.getUtcTime());
			                handleHolder(holder);
                        }
                	}
                }
            }
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(handlerClass).error(Base64.getChars("", 868 / 143)+ex.toString());
        	ex.printStackTrace();
        }
        
        // More than 10 out-of-order audio or video packets, with no accepted packet of that type
        // in between, trigger resetStream.
        if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
        {
			WMSLoggerFactory.getLogger(handlerClass).warn(Base64.getChars("", 430 / 65)+describeStream(stream)+FileChunk.replace(-37 + 123, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+FileChunk.replace(225 / 53, ""));
    		audioOutOfOrderCount = 0;
    		videoOutOfOrderCount = 0;
			resetStream(stream);
        }    	
    }

    /**
     * Types other than 8, 9 and 18 pass here and are filtered later in handlePacketSorted.
     */
    protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
    {
    	if (packetType == 8 && !canRecordAudio())
    		return true;
    	
    	if (packetType == 9 && !canRecordVideo())
    		return true;
    	
    	if (packetType == 18 && !canRecordData())
    		return true;
    	
    	return false;
    }
    
    /**
     * Runs at most once per reset: it prefers the parsed metadataPacket, otherwise asks the
     * stream's provider, and marks the metadata as sent even when none was found.
     */
    private final void sendStartMetadata(IMediaStream stream, long chunkTimecode)
    {
		if (!this.metadataSent)
        {
			AMFPacket metaPacket = null;
			if (metadataPacket != null)
				metaPacket = metadataPacket;
			else
				metaPacket = findStreamStartMetadata(stream, chunkTimecode);
			if (metaPacket != null)
				sendOnMetadata(chunkTimecode, metaPacket);
            this.metadataSent = true;	
        }
    }

    /**
     * Lets the stream's metadata provider fill a list for this timecode and returns the first
     * packet, or null when there is no stream, no provider or no packet.
     */
    private final AMFPacket findStreamStartMetadata(IMediaStream stream, long chunkTimecode)
    {
    	if (stream == null)
    		return null;
    	
    	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
    	if (metaDataProvider == null)
    		return null;
    	
    	List<AMFPacket> packetList = new ArrayList<AMFPacket>();
    	
    	metaDataProvider.onStreamStart(packetList, chunkTimecode);
		
		if (packetList.size() <= 0)
			return null;
		
		return packetList.get(0);
		
    }
    
    /**
     * Offers the holder with the current queue size, and queues it at the end if it is held back.
     * On a flush the queue is replayed from the front with a count of 0: holders that are not held
     * back get written, and a held holder goes back to the front for one more try. A holder held
     * back on two tries in a row is dropped with a warning, which bounds the loop. Results during
     * the replay do not start nested flushes.
     */
    public void handleHolder(DvrPacketHolder holder)
    {
    	try
    	{
	    	HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
	    	if(result.accepted)
	    	{
	    		pendingHolders.add(holder);
	    	}
	    	
			if(result.flushRequired)
			{
				DvrPacketHolder lastHolder = null;
				while(pendingHolders.isEmpty() == false)
				{
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);
					result = handleHolderInternal(pendingHolder, 0);
					if (result.accepted)
					{
						// On the second try the chunk boundary set by the first try has already
						// been closed, so an opening key frame is normally written then.
						if (pendingHolder != lastHolder)		// if holder was not re-added then add it back to the front
							pendingHolders.add(0, pendingHolder);
						else
						{
							WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.replace(19 * 29, "")+pendingHolder);
							if (debugTossedHolders)
							{
								WMSLogger log = WMSLoggerFactory.getLogger(handlerClass);
								log.warn(Base64.getChars("", 82 + 76));
								DvrDebugUtils.logPacketHolder(log, Level.WARN, "", pendingHolder);
								log.warn(Base64.getChars("", 31 - 14));
								Iterator<DvrPacketHolder> holderIter = pendingHolders.iterator();
								while(holderIter.hasNext())
								{
									DvrPacketHolder holder2log = holderIter.next();
									DvrDebugUtils.logPacketHolder(log, Level.WARN, "", holder2log);
								}
							}
						}
					}
					lastHolder = pendingHolder;
				}
			}    		    	
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(handlerClass).error(Base64.getChars("", 49 * 3)+ex.toString());
    		ex.printStackTrace();
    	}
    }
    
    

    public boolean isValidVideoCodec(int videoCodec)
    {
    	return videoCodec == 7;
    }
    
    public boolean isValidAudioCodec(int audioCodec)
    {
    	return audioCodec == 10 || audioCodec == 2; 
    }
    
    /**
     * Decides the fate of one holder. accepted=true means keep it queued, not written;
     * accepted=false means write it now, or drop it when its codec is unsupported. flushRequired
     * asks the caller to replay the queue. pendingHolderCount lets a growing queue force a
     * decision.
     */
    public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
    {
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(handlerClass);
		
		long holderTimecode = holder.getPacketTimecode();
		long holderUtcTimecode = holder.getUtcTimecode();
		// With chunkBreakOnPTS, the composition offset of a video frame is added, so duration
		// tests use presentation time rather than decode time.
		long holderTestTimecode = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodecId = holder.getCodec();
		long holderTimecodeOffset = 0;

		if (holderType == 9 && holder.getPacket() != null)
			holderTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (this.chunkBreakOnPTS)
			holderTestTimecode += holderTimecodeOffset;

		long holderStartTimecode = holderTimecode;
		long holderEndTimecode = holderStartTimecode + holder.getDuration();
		
		// look for codec info
		if (!codecDecided)
		{
			if (holderType == 18)
               	result.accepted = true;						// accept any data packets that come along while waiting for codecs
			else
			{
				if (this.firstTimecode == -1)
					this.firstTimecode = holderStartTimecode;

				if ((this.canRecordAudio() && this.canRecordVideo() && this.videoCodecId != -1 && this.audioCodecId != -1) || (this.canRecordAudio() && !this.canRecordVideo() && this.audioCodecId != -1) || (!this.canRecordAudio() && this.canRecordVideo() && this.videoCodecId != -1)  || (pendingHolderCount > this.maxSaveHolderSize) || (holderStartTimecode - this.firstTimecode > this.waitForCodecTime))
				{
					this.codecDecided = true;
	                result.accepted = true;
	                result.flushRequired = true;
				}
				else
	                result.accepted = true;
			}
			
			// An MP3 or AAC stream with no video codec, or a writer that cannot record video,
			// switches to audio-only mode 2 or 3; otherwise mode stays 1.
			if (this.codecDecided)
			{
				if (this.audioCodecId == 2 && (this.videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					this.chunkMode = 2;
				}
				else if (this.audioCodecId == 10 && (this.videoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					this.chunkMode = 3;
				}
			}			
			
			return result;							// wait for codecs to be found
		}
		
        // Holders with unsupported codecs return neither held nor flushed, so handleHolder
        // discards them without writing.
        if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodecId))
				return result;		// ignore unsupported codec
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodecId))
				return result;		// ignore unsupported codec
			else if (this.chunkMode == 2 || this.chunkMode == 3)		// if already in audio only mode skip any video packets
			{
				logger.warn(Base64.getChars("", 13 - -46));
				return result;
			}
		}
		
		// wrap up any pending chunk
		if (this.chunkEndPending)
		{
			if (debugLogging)
			{
				logger.info(String.format(FileChunk.replace(21 * 45, ""), holderStartTimecode, this.lastAudioPacketTimecode));
			}
			
			endChunk(holderStartTimecode, this.audioChunkEndTimecode);					// use audio endTimecode from previous chunk
			this.lastAudioPacketTimecode = -1;
			this.audioChunkEndTimecode = -1;
			this.chunkStartTimecode = -1;
			this.chunkFirstTimecode = -1;
			this.chunkFirstUtcTimecode = -1;
			this.chunkStarted = false;
			this.chunkAudioCodecInfo = null;
			this.audioCodecInfoSent = false;
			this.chunkVideoCodecInfo = null;
			this.videoCodecInfoSent = false;
			this.chunkKeyCount = 0;
			this.chunkEndPending = false;
		}
		
		if (this.chunkFirstTimecode == -1)	// first timecode of the current chunk
			this.chunkFirstTimecode = holderStartTimecode;
		if (this.chunkFirstUtcTimecode == -1)
			this.chunkFirstUtcTimecode = holderUtcTimecode;
		boolean storeHolder = false;
		
		// Muxed mode. The opening key frame of a chunk (count 1) never breaks. A later key frame
		// breaks on a codec change, a pending reset, too many keys, time going backwards, or more
		// than chunkDurationMinimum past the chunk's first timecode; that frame is held and
		// becomes chunkStartTimecode. With the default 1500 and a first timecode of 0, a key frame
		// at 1400 stays and one at 1600 breaks.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// audio and video: a break found on a key frame waits until audio has caught up
			boolean keyFrameBreak = false;
			if (holderType == 9)
			{
				// After a boundary is found, all video is held, and another key frame forces the
				// flush.
				if (this.chunkStarted)
				{
					result.accepted = true;
					keyFrameBreak = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean startNewChunk = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
	                if (videoCodecInfo != null)
					{
	                	if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))		// check for new codec info
	                		startNewChunk = true;
	                	
	                	if (this.chunkVideoCodecInfo == null)
	                		this.chunkVideoCodecInfo = videoCodecInfo;
					}

					if (this.resetPending)		// reset triggers new chunk
	                {
						startNewChunk = true;
						this.resetPending = false;
	                }
					
					this.chunkKeyCount++;
					if (this.chunkKeyCount > 1 && (startNewChunk || this.chunkKeyCount > this.maxChunkKeyCount || holderStartTimecode < this.chunkFirstTimecode || holderTestTimecode - this.chunkFirstTimecode > this.chunkDurationMinimum))
					{
						this.chunkStartTimecode = holderStartTimecode;
						this.chunkStarted = true;
						result.accepted = true;
					}
				}
			}
			else if (holderType == 8)
			{
				if (this.chunkAudioCodecInfo == null)
					this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				this.audioChunkEndTimecode = holderEndTimecode;
				this.lastAudioPacketTimecode = holderStartTimecode;
			}
			
			// Audio keeps going into the old chunk until it ends past the boundary, so both tracks
			// end together; that audio holder is then held and the queue is flushed.
			if (this.chunkStarted && (this.audioChunkEndTimecode > this.chunkStartTimecode || pendingHolderCount > this.maxSaveHolderSize || keyFrameBreak))
			{
				storeHolder = true;
				if (holderType == 8)
					result.accepted = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))	// video only: break chunks on key frames
		{
			if (holder.isKey())
			{
				boolean startNewChunk = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
                if (videoCodecInfo != null)
				{
                	if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))		// check for new codec info
                		startNewChunk = true;
                	
                	if (this.chunkVideoCodecInfo == null)
                		this.chunkVideoCodecInfo = videoCodecInfo;
				}

				if (this.resetPending)		// reset triggers new chunk
                {
					startNewChunk = true;
					this.resetPending = false;
                }
				
				this.chunkKeyCount++;
				if (startNewChunk || pendingHolderCount > this.maxSaveHolderSize || this.chunkKeyCount > this.maxChunkKeyCount || holderStartTimecode < this.chunkFirstTimecode || isChunkDurationExceeded(holderTestTimecode))
				{
					this.chunkStartTimecode = holderStartTimecode;
					this.chunkStarted = true;
					storeHolder = true;
					result.accepted = true;
				}
			}
		}
		else
		{
			boolean startNewChunk = false;
			if (this.resetPending)		// reset triggers new chunk
            {
				startNewChunk = true;
				this.resetPending = false;
            }
			
			if (startNewChunk || pendingHolderCount > this.maxSaveHolderSize || (holderStartTimecode < this.chunkFirstTimecode || isChunkTargetExceeded(holderStartTimecode)))		// must break at some point for data only holders or the holders will pile up forever
			{
				storeHolder = true;
                result.accepted = true;
			}
		}
		
		// Write path: the chunk opens at its first write, codec info goes to the writer once per
		// chunk, and the holder is written only if the writer records its type.
		if (!result.accepted)
		{
			if (!this.chunkStartSent)
			{
				if (debugLogging)
				{
					logger.info(FileChunk.replace(1005 / 240, "")+this.streamLabel+FileChunk.replace(53 - -29, "")+this.chunkFirstTimecode+Base64.getChars("", 541 / 86)+this.chunkFirstUtcTimecode);
				}
				startChunk(this.chunkFirstTimecode, this.chunkFirstUtcTimecode);
				this.chunkStartSent = true;
			}

			// get audio codec info
			if (holder.getType() == 8 && this.chunkAudioCodecInfo == null)
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (this.chunkAudioCodecInfo != null && !this.audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(this.chunkAudioCodecInfo);
				this.audioCodecInfoSent = true;
			}
			if (this.chunkVideoCodecInfo != null && !this.videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(this.chunkVideoCodecInfo);
				this.videoCodecInfoSent = true;
			}
			
			boolean holderAccepted = true;
			switch(holder.getType())
			{
				case 8:
					holderAccepted = this.chunkWriter.canRecordAudio();
					break;
				case 9:
					holderAccepted = this.chunkWriter.canRecordVideo();
					break;
				case 18:
					holderAccepted = this.chunkWriter.canRecordData();
					break;
			}
			
			if (holderAccepted)
				addToChunk(holder);
		}
		
		// A chunk that was opened is marked to end when the next holder arrives; the flush replays
		// the held holders into the new chunk.
		if (storeHolder)
		{
			if (this.chunkStartSent)
			{
				this.chunkEndPending = true;
				this.chunkStartSent = false;
			}
			
			result.flushRequired = true;
		}
		return result;
    }
    
    /**
     * Strictly greater: with the default 1500, a holder exactly 1500 ms after the chunk's first
     * timecode does not break.
     */
    private final boolean isChunkDurationExceeded(long timecode)
    {
    	return (timecode - this.chunkFirstTimecode > this.chunkDurationMinimum);
    }
    
    private final boolean isChunkTargetExceeded(long timecode)
    {
    	return (timecode - this.chunkFirstTimecode > this.chunkTargetDuration);
    }

    /**
     * Forwards metadata with the chunk timecode and sets the once-only flag that sendStartMetadata
     * also checks.
     */
    private final void sendOnMetadata(long chunkTimeCode, AMFPacket onMetadata)
    {
    	if (onMetadata != null)
    	{
    		this.metadataSent = true;				// never send more than once
    		this.chunkWriter.sendOnMetadata(chunkTimeCode, onMetadata);
    	}
    }
        
    /**
     * The writer gets the chunk mode and both codec ids so it can set up each chunk's container.
     */
    private final void startChunk(long firstTimecode, long firstUtcTimecode)
    {
    	this.chunkWriter.startChunk(this.chunkMode, this.videoCodecId, this.audioCodecId, firstTimecode, firstUtcTimecode);
    }
    
    private final void endChunk(long endTimecode, long lastTimecode)
    {
    	this.chunkWriter.endChunk(endTimecode, lastTimecode);
    }
    
    private final void addToChunk(DvrPacketHolder holder)
    {
    	this.chunkWriter.addToChunk(holder);
    }
 
	/**
	 * Result of one handleHolderInternal call; accepted means the holder stays queued, not that it
	 * was written.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
		
		@Override
		public String toString()
		{
			return FileChunk.replace(1109 / 188, "")+this.accepted+Base64.getChars("", -69 + 98)+this.flushRequired;
		}
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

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

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Applies to audio and video frames that are not codec config.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}
	
	/**
	 * Must be set before the codecs are decided, since the chunk mode choice and every chunk call
	 * use it.
	 */
	public void setChunkWriter(IDvrPacketWriter writer)
	{
		this.chunkWriter = writer;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also bounds how many holders can pile up while waiting for a chunk boundary.
	 */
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}	
	
	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on each packet, so a change applies to the next handlePacket call.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only the video duration tests in handleHolderInternal.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
