/*
 * Records a live stream as DVR chunks. init reads tuning values from the application properties,
 * with each field's current value as the default, and copies them into a DvrPacketHandler that
 * gets this object as its chunk writer. startChunk, addToChunk and endChunk build three pending
 * holders (audio, video and data). endChunk then works out a duration for each track and passes
 * the holders to the DVR manager. The pending holders and the manager calls are guarded by the
 * base class lock in resetStream, sendOnMetadata and endChunk. A reset replaces the handler and
 * applies the stored configuration to it again.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
    private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
    /**
     * Extra info logging in sendOnMetadata and startChunk; nothing in this class sets it.
     */
    private static boolean debugLogging = false;

    /**
     * Checked by internalHandlePacket and sendOnMetadata, which drop their input when it is null
     * or not valid.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Caps how many successful chunk stores endChunk logs, with 0 meaning no cap; chunksLogged
     * counts them.
     */
    private int chunkLimit = 10;
    private int chunksLogged = 0;
    
    private int audioGroupCount = 3;
    /**
     * A negative maxWarningCount allows unlimited duration-snap warnings; warningCount counts the
     * ones already logged.
     */
    private int maxWarningCount = 30;
    private int warningCount = 0;
    private int maxSaveHolderSize = 500;
    /**
     * A track duration above maxChunkDuration, or audio and video end timecodes further apart than
     * timecodeDriftTolerance, makes endChunk fall back to summed packet durations.
     */
    private int maxChunkDuration = 60000;
	private int timecodeDriftTolerance = 500;

    /**
     * Defaults passed to the handler by applyConfiguration; init may override each from
     * properties.
     */
    private int chunkDurationMinimum = 1500;
    private int packetDurationMaximum = 5000;
    private int chunkTargetDuration = 2000;
	private int waitForCodecTime = 8000;

    /**
     * debugRawPackets may be limited to streams matching a configured name or regex in init.
     */
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketLimit = 200;

    private int packetSortTime = 0;
    private boolean chunkBreakOnPTS = true;
    
    /**
     * Receives every packet; internalResetStream replaces the whole object, so its state is
     * dropped on reset.
     */
    private DvrPacketHandler packetHandler = new DvrPacketHandler();
    private IDvrPacketWriter chunkWriter = this;
	
    /**
     * True until the first endChunk, which logs the codec summary once.
     */
    private boolean firstChunk = true;

    // state variables for the pending chunks...
	protected DvrPacketHolder pendingVideoPackets = null;
	/**
	 * Pending holders for the chunk being built, null between chunks. startChunk creates any
	 * missing one, and endChunk and resetStream null all three. addToChunk uses them without a
	 * null check, so startChunk must run first.
	 */
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(final String streamName, final String recorderName, final IApplicationInstance appInstance, final DvrRecorderItem dvrRecorderItem)
	{
		// super.init runs first so getProperties and getContextStr work for this stream.
		super.init(streamName, recorderName, appInstance, dvrRecorderItem);
		
    	WMSProperties props = getProperties();
    	
        chunkLimit = props.getPropertyInt( FileChunk.replace(564 / 176, ""), chunkLimit );
        packetSortTime = props.getPropertyInt( FileChunk.replace(-9 - -43, ""), packetSortTime );
        chunkDurationMinimum = props.getPropertyInt( Base64.getChars("", 17 * 61), chunkDurationMinimum );
        packetDurationMaximum = props.getPropertyInt( Base64.getChars("", 404 / 59), packetDurationMaximum );
        chunkTargetDuration = props.getPropertyInt( Base64.getChars("", 34 + 50), chunkTargetDuration );
        waitForCodecTime = props.getPropertyInt( FileChunk.replace(291 / 95, ""), waitForCodecTime );
        maxSaveHolderSize = props.getPropertyInt( Base64.getChars("", 59 - 25), maxSaveHolderSize );
        maxChunkDuration = props.getPropertyInt( Base64.getChars("", 27 * 41), maxChunkDuration );
        timecodeDriftTolerance = props.getPropertyInt( Base64.getChars("", 1 - 38), timecodeDriftTolerance );
        maxWarningCount = props.getPropertyInt( Base64.getChars("", 625 / 119), maxWarningCount );
        
        // Capability flags are inherited fields; they are read before applyConfiguration so
        // initCapabilities gets the final values.
        canRecordAudio = props.getPropertyBoolean( FileChunk.replace(15 * 61, ""), canRecordAudio );
        canRecordVideo = props.getPropertyBoolean( FileChunk.replace(51 - -36, ""), canRecordVideo );
        canRecordData = props.getPropertyBoolean( Base64.getChars("", 683 / 182), canRecordData );
        
        // With neither audio nor video enabled an error is logged, but init still completes.
        if(!canRecordAudio && !canRecordVideo)
        	WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(23 + 28, ""), getContextStr()));
        
        // When a pattern is set, debugRawPackets stays on only if matchesPattern accepts
        // streamName. For example, pattern cam.* keeps it on for stream cam1 and turns it off for
        // lobby.
        String debugRawPacketStream = props.getPropertyStr(Base64.getChars("", 59 * 49), null);
        debugRawPackets = props.getPropertyBoolean( Base64.getChars("", 17 * 9), debugRawPackets );
        if (debugRawPackets && !StringUtils.isEmpty(debugRawPacketStream))
        	debugRawPackets = matchesPattern(streamName, debugRawPacketStream);
        
        debugRawPacketLimit = props.getPropertyInt( FileChunk.replace(92 - 83, ""), debugRawPacketLimit );
        debugTossedHolders = props.getPropertyBoolean( Base64.getChars("", 58 - 29), debugTossedHolders );
        // The second read uses the first result as its default, so the second key decides when
        // both are set.
        chunkBreakOnPTS = props.getPropertyBoolean( Base64.getChars("", -51 - 40), chunkBreakOnPTS );
        chunkBreakOnPTS = props.getPropertyBoolean( Base64.getChars("", 43 * 7), chunkBreakOnPTS );
        audioGroupCount = props.getPropertyInt( Base64.getChars("", 378 / 76), audioGroupCount );
 
        // Must follow all the reads above so the handler receives the final values.
        applyConfiguration();
        
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

        // Sort time is logged only when positive; the other settings are always logged.
        if(packetSortTime > 0)
        	logger.info(FileChunk.replace(55 * 39, "") + getContextStr() + Base64.getChars("", 61 * 25) + packetSortTime + FileChunk.replace(837 / 253, ""));
        
        logger.info(Base64.getChars("", 55 + 50) + getContextStr() + FileChunk.replace(61 * 23, "") + chunkTargetDuration + Base64.getChars("", -31 - -42));
        logger.info(Base64.getChars("", 120 + 76) + getContextStr() + FileChunk.replace(5 * 47, "") + waitForCodecTime + FileChunk.replace(47 * 21, ""));
        logger.info(FileChunk.replace(1163 / 244, "") + getContextStr() + FileChunk.replace(472 / 87, "") + canRecordAudio());
        logger.info(FileChunk.replace(-44 - -39, "") + getContextStr() + FileChunk.replace(45 * 27, "") + canRecordVideo());
        logger.info(FileChunk.replace(-18 - -49, "") + getContextStr() + Base64.getChars("", 769 / 165) + canRecordData());
	}

    /**
     * An empty pattern matches any name. Exact equality is tried before the regex, so a literal
     * name containing regex characters still matches itself. An invalid regex, or a null stream
     * name, ends in the catch and returns false instead of throwing.
     */
    private final boolean matchesPattern(String streamName, String pattern)
    {
        if (StringUtils.isEmpty(pattern))
            return true;
        
        if (pattern.equals(streamName))
            return true;
        
        try
        {
            if (streamName.matches(pattern))
                return true;
        }
        catch(Exception e)
        {
        	return false;
        }
        
        return false;
    }
	
	/**
	 * Copies every setting into the current packetHandler. It is called from init and again after
	 * internalResetStream builds a new handler, so the replacement gets the same settings.
	 */
	private final void applyConfiguration()
	{
	    packetHandler.setChunkWriter(chunkWriter);
	    packetHandler.setAudioGroupCount(audioGroupCount);
	    packetHandler.setWaitForCodecTime(waitForCodecTime);
	    packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
	    packetHandler.setChunkTargetDuration(chunkTargetDuration);
	    packetHandler.setPacketDurationMaximum(packetDurationMaximum);
    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
    	packetHandler.setPacketSortTime(packetSortTime);
    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	    packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
	    packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
	    packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(82 - 37, "") + stream.getContextStr() + "");
		
        // The handler is started before the base class startStream runs.
        packetHandler.startStream(stream);
		
    	startStream(this.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
        WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 667 / 143) + stream.getContextStr() + "");
		
		// The old handler and whatever it buffered are discarded.
		packetHandler = new DvrPacketHandler();
		
		applyConfiguration();
		
		resetStream();
	}
	
	public void resetStream()
	{
		// Holding the lock keeps endChunk from storing holders while they are being nulled. A null
		// dvrManager still lets the pending holders be cleared.
		synchronized(lock)
		{
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
			
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (this.licenseHolder == null || !this.licenseHolder.isValid())
			return;
		
		// Records activity time only for licensed packets, before handing them to the handler.
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, amfPacket);
	}
	
	public void sendOnMetadata(final long metadataTimecode, final AMFPacket metaDataPacket)
	{
		if (this.licenseHolder == null || !this.licenseHolder.isValid())
			return;
		
		// One wall-clock value serves both touch and the stored UTC time, so the two match; touch
		// happens even when the packet is null.
		final long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(1 - -23, "") + metadataTimecode + Base64.getChars("", 19 * 41) + metaDataPacket);
		
		if (metaDataPacket == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Recording starts on the first metadata when not yet recording and startup
				// recording is enabled; metadata is stored only while recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (this.isRecording())
					dvrManager.storeOnMetadata(metadataTimecode, utcTimecode, metaDataPacket);
			}
		}
	}

	/**
	 * Creates only the holders that are missing, so a second call before endChunk keeps the
	 * existing holders with their first codec and timecode. Types 8, 9 and 18 are what addToChunk
	 * dispatches on. The data holder gets startTimecode here, while audio and video take their
	 * start from their first packet in addToChunk.
	 */
	public void startChunk(final int startPosition, final int videoCodec, final int audioCodec, final long startTimecode, final long utcStart)
	{
    	final long utcTimecode = System.currentTimeMillis();

    	if (debugLogging)
    		WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("", 5 * 7) + startTimecode + Base64.getChars("", 100 + 104) + this.recordingStreamName + FileChunk.replace(896 / 136, "") + startPosition + Base64.getChars("", 49 * 53) + videoCodec + Base64.getChars("", 92 + 91) + audioCodec);
		
    	if (this.pendingAudioPackets == null)
    	{
    		this.pendingAudioPackets = new DvrPacketHolder();
    		this.pendingAudioPackets.setUtcTimecode(utcTimecode);
    		this.pendingAudioPackets.setType(8);
    		this.pendingAudioPackets.setCodec(audioCodec);
    	}

    	if (this.pendingVideoPackets == null)
    	{
    		this.pendingVideoPackets = new DvrPacketHolder();
    		this.pendingVideoPackets.setUtcTimecode(utcTimecode);
    		this.pendingVideoPackets.setType(9);
    		this.pendingVideoPackets.setCodec(videoCodec);
    	}

    	if (this.pendingDataPackets == null)
    	{
    		this.pendingDataPackets = new DvrPacketHolder();
    		this.pendingDataPackets.setUtcTimecode(utcTimecode);
    		this.pendingDataPackets.setType(18);
    		this.pendingDataPackets.setPacketTimecode(startTimecode);
    	}
	}
	
	/**
	 * Logs one info line per track with its codec id, plus profile and level for video codec 7 and
	 * object type for audio codecs 10 and 2. A codec of -1 means that track had no holder.
	 */
	private final void logPendingPackets(final DvrPacketHolder audioHolder, final DvrPacketHolder videoHolder)
	{
    	int audioCodec = -1;
    	int videoCodec = -1;
    	
    	MediaCodecInfoAudio audioInfo = null;
    	MediaCodecInfoVideo videoInfo = null;
    	
		if (audioHolder != null)
    	{
    		audioCodec = audioHolder.getCodec();
    		audioInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
    	}

		if (this.pendingVideoPackets != null)
    	{
    		videoCodec = this.pendingVideoPackets.getCodec();
    		videoInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
    	}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String prefix = Base64.getChars("", 58 - 47) + getContextStr() + "";
        
		String video = prefix;
        String audio = prefix;
        
        String videoDesc = "";
        String audioDesc = "";
        
        if (videoInfo != null)
        	videoDesc += Base64.getChars("", 21 * 57) + videoInfo.toString();
        
        if (audioInfo != null)
        	audioDesc += FileChunk.replace(-19 + 32, "") + audioInfo.toString();
        
        String videoCodecStr = null;
        String audioCodecStr = null;
	
    	// A missing track gets a fixed text and its description is dropped.
    	if (videoCodec == -1)
    	{
    		video += Base64.getChars("", 3 * 39);
    		videoDesc = "";
    	}
    	else
    	{
            if (videoCodec == 7 && videoInfo != null)
            	videoCodecStr = FileChunk.replace(126 - 50, "") + videoInfo.getVideoProfile() + "" + videoInfo.getVideoLevel();
            
            video += "" + (videoCodecStr == null ? FileChunk.replace(52 - -14, "") + videoCodec : videoCodecStr) + "";
    	}
    	
    	if (audioCodec == -1)
    	{
    		audio += FileChunk.replace(1 - 43, "");
    		audioDesc = "";
    	}
    	else
    	{
            if (audioInfo != null)
            {
                if (audioCodec == 10)
                	audioCodecStr = FileChunk.replace(-19 - 37, "") + audioInfo.getAudioObjectType();
                else if (audioCodec == 2)
                	audioCodecStr = FileChunk.replace(16 - 63, "") + audioInfo.getAudioObjectType();
            }
            
            audio += "" + (audioCodecStr == null ? FileChunk.replace(-53 - 22, "") + audioCodec : audioCodecStr) + "";
    	}
		
		if (videoCodec == 7)
			logger.info(video + FileChunk.replace(547 / 94, "") + videoDesc);
		else
			logger.info(video);
		
		if (audioCodec == 10)
			logger.info(audio + Base64.getChars("", 47 * 63) + audioDesc);
		else if (audioCodec == 2)
			logger.info(audio + FileChunk.replace(1181 / 245, "") + audioDesc);
		else
			logger.info(audio);

		// Warns for audio codec 2 with an object type other than 34, audio codec 10 with more than
		// 2 channels or above 48000 Hz, video codec 7 with profile not 66 or level above 30, and
		// any other codec id.
		if (audioCodec == 2 && audioInfo != null && audioInfo.getAudioObjectType() != 34)
			logger.warn(audio + Base64.getChars("", 47 - 37));
		
		if (audioCodec == 10 && audioInfo != null && (audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audio + Base64.getChars("", 13 - 35) + audioDesc);

		if (videoCodec == 7 && videoInfo != null && (videoInfo.getVideoProfile() != 66 || videoInfo.getVideoLevel() > 30))
			logger.warn(video + Base64.getChars("", -16 - -33) + videoDesc);
		
		if (videoCodec != -1 && videoCodec != 7)
			logger.warn(video + Base64.getChars("", 25 + 34) + videoDesc);
		
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(audio + FileChunk.replace(52 - -57, "") + audioDesc);
		
		// Only one missing-track warning is logged; if audio is missing, the missing-video check
		// is skipped.
		if (audioCodec == -1)
			logger.warn(audio + FileChunk.replace(43 * 39, ""));
		else if (videoCodec == -1)
			logger.warn(video + FileChunk.replace(54 - -56, ""));
	}


	public void endChunk(final long endVideoTimestamp, final long utcTimecode)
	{
		// The codec summary is logged before the holders are cleared below.
		if (firstChunk)
		{
			logPendingPackets(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		// Audio end is the pending audio start plus its duration, computed before taking the lock.
		final long endAudioTimestamp = getPacketEndTimecode(utcTimecode, this.pendingAudioPackets);
		
		synchronized(lock)
		{
			DvrPacketHolder videoHolder = null;
			DvrPacketHolder audioHolder = null;
			DvrPacketHolder dataHolder = null;

			int audioDuration = -1;
			int videoDuration = -1;
			int dataDuration = -1;
			
			// A track counts only when its holder exists and has at least one packet; an empty
			// track passes a null holder and a duration of -1 to storeChunks.
			boolean hasVideo = this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0;
			
			boolean snapAudioTimecode = false;

			// when timecodes are missing, too long or drift apart, fall back to the summed packet durations
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoHolder = this.pendingVideoPackets;
					videoDuration = (int)(endVideoTimestamp - this.pendingVideoPackets.getPacketTimecode());
					
					// Example: video starts at 1000 and ends at 3000, giving 2000. If audio ends
					// at 3600 with tolerance 500, the drift of 600 triggers a snap. snapTimecode
					// keeps 2000 when the summed packet durations are within 50 of it (say 1980),
					// otherwise it returns the sum (say 1800).
					if ((endVideoTimestamp < 0 || videoDuration <= 0) || videoDuration > this.maxChunkDuration || (hasAudio && endAudioTimestamp < 0) || (hasAudio && Math.abs(endAudioTimestamp - endVideoTimestamp) > timecodeDriftTolerance))
					{
						int tempDuration = videoDuration;
						videoDuration = snapTimecode(this.pendingVideoPackets, videoDuration);
						
						// Warns only when snapping changed the value and the warning cap has not
						// been reached.
						if (videoDuration != tempDuration && shouldLogWarning())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(29 * 43, ""), Base64.getChars("", 13 * 59), getContextStr(), tempDuration, videoDuration ));
						}
					}
				}
				
				if (hasAudio)
				{
					audioHolder = this.pendingAudioPackets;
					audioDuration = (int)(endAudioTimestamp - this.pendingAudioPackets.getPacketTimecode());
					
					// Same checks as for video, mirrored, so a drift snaps both tracks.
					if ((endAudioTimestamp < 0 || audioDuration <= 0) || audioDuration > this.maxChunkDuration || (hasVideo && endVideoTimestamp < 0) || (hasVideo && Math.abs(endAudioTimestamp - endVideoTimestamp) > timecodeDriftTolerance))
					{
						int tempDuration = audioDuration;
						audioDuration = snapTimecode(this.pendingAudioPackets, audioDuration);
						
						if (audioDuration != tempDuration && shouldLogWarning())
						{
							warningCount++;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 111 - 38), Base64.getChars("", 786 / 227), getContextStr(), tempDuration, audioDuration ));
						}
					}
				}
				
				// Data has no duration of its own; it takes the video duration, else the audio
				// one, else stays -1.
				if (hasData)
				{
					dataHolder = this.pendingDataPackets;
					
					if (hasVideo)
						dataDuration = videoDuration;
					else if (hasAudio)
						dataDuration = audioDuration;
				}
				
				// Stores only while recording; the holders are cleared below either way, so a
				// chunk that ends while not recording is discarded.
				if (isRecording())
				{
					long chunkDuration = dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
					
					// A negative result is logged with packet counts and durations. Non-negative
					// results are logged only until chunkLimit is reached.
					if (chunkDuration < 0)
					{	
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(25 * 17, ""), FileChunk.replace(1074 / 157, ""), getContextStr(), (audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()), audioDuration, videoDuration, dataDuration ));
					}
					else if (chunkLimit == 0 || chunksLogged < chunkLimit)
					{
						chunksLogged++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(51 * 41, ""), FileChunk.replace(-6 - 6, ""), getContextStr(), chunkDuration, (audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()), audioDuration, videoDuration, dataDuration ));
					}
				}
			}
			
			// Cleared even when dvrManager is null, so the next startChunk always begins fresh
			// holders.
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
		}
	}
	
	private final boolean shouldLogWarning()
	{
		// With the default of 30, the first 30 warnings are logged; 0 logs none and a negative
		// value logs all.
		return maxWarningCount < 0 || warningCount < maxWarningCount; 
	}
	
	/**
	 * Keeps the timecode-based duration when it is within 50 of the summed packet durations,
	 * otherwise uses the sum. Example: 2030 against 2000 stays 2030, while -5 against 2000 becomes
	 * 2000.
	 */
	private final int snapTimecode(DvrPacketHolder holder, int duration)
	{
		int tolerance = 50;
		
		int desiredDuration = getHolderDuration(holder);
		
		if (Math.abs(duration - desiredDuration) <= tolerance)
			return duration;

		return desiredDuration;
	}
	
	/**
	 * Recurses through group holders and sums only leaf durations, so a group's own getDuration is
	 * not used. An empty group gives 0.
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		int duration = 0;			
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			for(DvrPacketHolder curHolder : holders)
				duration += getHolderDuration(curHolder);
		}
		else
		{
			duration += holder.getDuration();
		}
		
		return duration;
	}
	
	/**
	 * Requires startChunk to have created the pending holders. Holders of any type other than 8, 9
	 * or 18 are ignored.
	 */
	public void addToChunk(final DvrPacketHolder holder)
	{
		long packetTimecode = holder.getPacketTimecode();
		long packetTimecode90 = holder.getPacketTimecode90();
		long overridePacketTimecode = -1;
		
		if (holder.getType() == 8)
		{
	    	// Audio codec info and codec id are taken from the first holder that provides them and
	    	// are never replaced.
	    	if (this.pendingAudioPackets.getCodecInfo() == null)
	    		this.pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
	    	
	    	if (this.pendingAudioPackets.getCodec() == -1)
	    		this.pendingAudioPackets.setCodec(holder.getCodec());
	    	
        	// The first non-zero timecode becomes the chunk start, and -1 means unset. A timecode
        	// of 0 is skipped, so the start stays unset until a non-zero one arrives.
        	if (this.pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
        		this.pendingAudioPackets.setPacketTimecode(packetTimecode);

        	// Reconciles the millisecond start with the 90 kHz start, for the first 90 kHz value
        	// only. Example: 1000 ms and 90250 differ by 250 > 90, and 90250/90 rounds to 1003,
        	// which is within 3, so both become 1003. With 90450 the result rounds to 1005, which
        	// is 5 away, so nothing changes.
        	if (this.pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
        	{
        		this.pendingAudioPackets.setPacketTimecode90(packetTimecode90);
        		long delta = Math.abs(packetTimecode * 90 - packetTimecode90);
        		
        		if (delta > 90)
        		{
        			double desiredTimecode = packetTimecode90 / 90.0;
        			overridePacketTimecode = Math.round(desiredTimecode); 
        			
        			if (Math.abs(packetTimecode - overridePacketTimecode) <= 3)
        			{
        				this.pendingAudioPackets.setPacketTimecode(overridePacketTimecode);
        				holder.setPacketTimecode(overridePacketTimecode);
        			}
        			else
        				overridePacketTimecode = -1;
        		}
        	}
        	
        	appendHolder(holder, this.pendingAudioPackets);
        	
        	// Set again after appendHolder so the chunk start stays at the override once the
        	// holder is added.
        	if (overridePacketTimecode != -1)
        		this.pendingAudioPackets.setPacketTimecode(overridePacketTimecode);
		}
		else if (holder.getType() == 9)
		{
        	if (this.pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
        		this.pendingVideoPackets.setPacketTimecode(packetTimecode);

        	if (this.pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
        		this.pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Codec config holders are not appended. Each one replaces the video codec info, and
			// only the first sets the codec id.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				this.pendingVideoPackets.setCodecInfo(codecInfo);
				
				if (this.pendingVideoPackets.getCodec() == -1)
					this.pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
				appendHolder(holder, this.pendingVideoPackets);
		}
		else if (holder.getType() == 18)
		{
        	// Data keeps the millisecond start given by startChunk and only picks up its first 90
        	// kHz timecode here.
        	if (this.pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
        		this.pendingDataPackets.setPacketTimecode90(packetTimecode90);

        	appendHolder(holder, this.pendingDataPackets);
		}
	}

	/**
	 * Flattens one level: a group's children are added one by one, and a group with a null child
	 * list adds nothing. A nested group among the children is added as a single holder.
	 */
	private final void appendHolder(DvrPacketHolder fromHolder, DvrPacketHolder toHolder)
	{
		if (fromHolder.isGroup())
		{
			List<DvrPacketHolder> holders = fromHolder.getHolders();
			if (holders != null)
			{
				for(DvrPacketHolder holder : holders)
					toHolder.addHolder(holder);
			}
		}
		else
			toHolder.addHolder(fromHolder);
			
	}
	
	
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		// Records activity even between chunks, when the codec info itself is ignored.
		touch(System.currentTimeMillis());
		
		if (this.pendingAudioPackets != null) 
			this.pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (this.pendingVideoPackets != null) 
			this.pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	/**
	 * End is start plus holder duration, for example 4000 + 2000 = 6000.
	 */
	private final long getPacketEndTimecode(long endTimecode, DvrPacketHolder curPackets)
	{
		return curPackets.getPacketTimecode() + curPackets.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}
}
