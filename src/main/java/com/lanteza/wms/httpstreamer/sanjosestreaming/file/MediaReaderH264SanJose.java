/*
 * Builds a time-based chunk index for a moov/trak H.264 media file, then fills each indexed chunk
 * with RTMP-framed audio, video and data packets read from that file. indexFile must run first. It
 * loads the tuning settings once, records bitrate, frame size, codec and mime details on the index
 * item, and cuts the timeline into sub-items, either at video key frames or at fixed intervals
 * when the file has no key frames. fillChunk later takes one sub-item and hands it to
 * fillChunkTranscode when the index has a transcoder session, or to fillChunkFromFile otherwise.
 * Both fill paths move the shared cursor to the chunk's first sample only when it is not already
 * there, and then walk samples until the sub-item's stop rule fires. Cursor and container work
 * runs under the inherited lock, and file reads also synchronize on videoFileStream, because the
 * cursor position carries over from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Media reader that turns one H.264 file into index sub-items of type
 * HTTPStreamerSanJoseIndexItemH264 and fills chunks from them. The tuning fields below start at
 * built-in defaults and may be replaced once by loadProperties.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose

{
	private int chunkSlack = 150;	// a key frame closes a chunk once it is within this many ms of the chunk duration
	/**
	 * Target chunk length in milliseconds. It drives key-frame cutting, the fixed-interval cutting
	 * used when there are no key frames, and the audio-only repositioning window.
	 */
	private int chunkDurationMillis = 2000;
	/**
	 * Largest gap in milliseconds between playStart and a key frame at which the first chunk may
	 * start on that key frame instead of on the key frame before it.
	 */
	private int keyFrameTolerance = 500;
	// true until the tuning properties have been read once from the application and HTTP streamer properties
	private boolean propertiesLoaded = true;
	/**
	 * When true, each fill call queues sample reads on a read optimizer and runs them together at
	 * the end, instead of seeking and reading the file once per sample.
	 */
	private boolean useOptimizer = false;
	/**
	 * Buffer size in bytes given to each read optimizer created in the fill methods.
	 */
	private int optimizerBufferSize = 49152;
	
	/**
	 * Selects cursor type 0 before the base class performs the actual open of mediaPath.
	 */
	@Override
	public void open(String mediaPath, String extension)
	{
		setCursorType(0);
		super.open(mediaPath, extension);
	}

	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties. The value found so far is passed as the default each time, so a streamer value
	 * overrides an application value, and the built-in field value is kept when neither source has
	 * the key. useOptimizer is looked up under two keys in each source, and the last one present
	 * wins. The flag is cleared even when there is no application context, so in that case the
	 * defaults stay for the life of this reader.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		if (propertiesLoaded)
		{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties streamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

				chunkSlack = props.getPropertyInt(FileChunk.replace(54-(-61), ""), chunkSlack);
				chunkSlack = streamerProps.getPropertyInt(Base64.getChars("",114-71), chunkSlack);
				keyFrameTolerance = streamerProps.getPropertyInt(Base64.getChars("",-36-(-11)), keyFrameTolerance);
				chunkDurationMillis = props.getPropertyInt(Base64.getChars("",-40-(-50)), chunkDurationMillis);
				chunkDurationMillis = streamerProps.getPropertyInt(Base64.getChars("",930/238), chunkDurationMillis);
				useOptimizer = props.getPropertyBoolean(Base64.getChars("",8-(5)), useOptimizer);
				useOptimizer = streamerProps.getPropertyBoolean(Base64.getChars("",1509/249), useOptimizer);
				useOptimizer = props.getPropertyBoolean(Base64.getChars("",1428/227), useOptimizer);
				useOptimizer = streamerProps.getPropertyBoolean(Base64.getChars("",23*41), useOptimizer);
				optimizerBufferSize = props.getPropertyInt(Base64.getChars("",47*11), optimizerBufferSize);
				optimizerBufferSize = streamerProps.getPropertyInt(Base64.getChars("",19*49), optimizerBufferSize);
			}
			propertiesLoaded = false;
		}
	}
	
	/**
	 * Fills indexItem with stream details and chunk sub-items. It reads the tracks, metadata and
	 * key-frame table through container and cursor while holding lock, so it must not overlap with
	 * a fill call that is moving the same cursor. Chunk timecodes are milliseconds from the start
	 * of the media.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		
		synchronized (lock)
		{
			try
			{
		        QTAtomtrak videoTrackAtom = null;
		        QTAtomtrak audioTrackAtom = null;
		        QTAtommoov moovAtom = container.getMoovAtom();
	        	// The track indexes pick which audio and video track are used. Either lookup may
	        	// return null, and each block below handles that case on its own.
	        	audioTrackAtom = moovAtom.getAudioTrack(trackIndexAudio);
	        	videoTrackAtom = moovAtom.getVideoTrack(trackIndexVideo);

		        int videoBitrate = 0;
		        int audioBitrate = 0;
		        
		        String mimeType = Base64.getChars("",19*59);
		        int width = -1;
		        int height = -1;
		        int displayWidth = -1;
		        int displayHeight = -1;
		        int avcLevel = -1;
		        int avcProfile = -1;
		        
		        if (audioTrackAtom != null)
		        {
		        	double duration = 0.0;
		        	long timescale = audioTrackAtom.getMdiaAtom().getTimescale();
		        	// Track duration in seconds is the media duration divided by its timescale.
		        	// For example, 441000 units at timescale 44100 gives 10.0 s. With 1,000,000
		        	// bytes of audio the bitrate is then 1,000,000 * 8 / 10 = 800,000 bits per
		        	// second. A zero duration leaves the bitrate at 0 and avoids dividing by zero.
		        	duration = (double)audioTrackAtom.getMdiaAtom().getDuration() / (double)timescale;
		        	long totalAudioSize = cursor.audioGetTotalTrackSize();
					if (duration>0.0)
						audioBitrate = (int)Math.round((double)(totalAudioSize*8) / duration);
		        	
					// These encryption flags are read later by both fill methods to decide whether
					// to collect samples for decryption.
					isPlayReadyEncryptedAudio = audioTrackAtom.isPlayReadySampleInfo();
		        }
				
		        if (videoTrackAtom!=null)
		        {
		        	QTAtomstbl videoStbl = videoTrackAtom==null?null:videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

		        	double duration = 0.0;
		        	long timescale = videoTrackAtom.getMdiaAtom().getTimescale();
		        	duration = (double)videoTrackAtom.getMdiaAtom().getDuration() / (double)timescale;
		        	long totalVideoSize = cursor.videoGetTotalTrackSize();
					if (duration>0.0)
						videoBitrate = (int)Math.round((double)(totalVideoSize*8) / duration);
		        	
					isPlayReadyEncryptedVideo = videoTrackAtom.isPlayReadySampleInfo();

					// Width, height, display size, AVC level and AVC profile stay at -1 when the
					// sample table or its AVCC data is missing. The checks further down skip any
					// value that is not positive.
					if (videoStbl != null)
		        	{
						width = videoStbl.getFrameWidth();
						height = videoStbl.getFrameHeight();
						displayWidth = videoStbl.getDisplayWidth();
						displayHeight = videoStbl.getDisplayHeight();
		        		AVCCData avccData = videoStbl.getAVCCData();
		        		if (avccData != null)
		        		{
		        			avcLevel = avccData.getAvcLevel();
		        			avcProfile = avccData.getAvcProfile();
		        		}
		        	}
		        	
		        }
		        else
		        {
		        	// With no video track, the mime type is chosen by the audio codec: one value
		        	// for codec 2 and another for every other codec. With a video track, the
		        	// default set above is kept.
		        	if (audioCodec == 2)
		        	{
				        mimeType = FileChunk.replace(59*3, "");
		        	}
		        	else
		        	{
				        mimeType = FileChunk.replace(-32-(-17), "");
		        	}
		        }
		        
		        // save the metadata
		        String metaDataBase64 = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
		        if (metaDataBase64 != null)
		        	indexItem.setMetaData(metaDataBase64);

		        // This duration is the inherited field, not the per-track seconds values, which
		        // only exist inside the track blocks. It is compared below with millisecond
		        // timecodes and divided by 1000.0 for the file info.
		        indexItem.setDuration(duration);
		        // The reported bitrate is the sum of both track estimates. A missing track
		        // contributes 0.
		        indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
		        if (width>0)
			        indexItem.setWidth(width);
		        if (height>0)
			        indexItem.setHeight(height);
		        if (displayWidth>0)
			        indexItem.setDisplayWidth(displayWidth);
		        if (displayHeight>0)
			        indexItem.setDisplayHeight(displayHeight);
		        if (avcLevel>0)
		        	indexItem.setAvcLevel(avcLevel);
		        if (avcProfile>0)
		        	indexItem.setAvcProfile(avcProfile);
		        indexItem.setMimeType(mimeType);
		        
		        // see if we need to adjust the duration or start time
		        long playStart = indexItem.getPlayStart();
		        long playDuration = indexItem.getPlayDuration();

		        // get the key frame locations.
		        
		        // if there are key frames identified in the file then we have to make chunks at key frames
		        // otherwise we can use a rounded value that is more reasonable
		        int chunkIndex = 0;
		        // When key frames exist, every chunk boundary lands on a key frame. That way each
		        // video chunk after the first starts with a decodable frame.
		        int keyFrameCount =cursor.getVideoKeyFrameCount();
		        if (keyFrameCount > 0)
		        {
		            boolean done = false;
		            boolean checkStartTime = true;
		            long nextTimecode = 0;
		            long nextSample = 0;
		            long lastTimecode = 0;
		            long lastSample = 0;
			        // Walkthrough with defaults (2000 ms, slack 150) and key frames at 0, 1000,
			        // 1900, 3000 and 4000 ms. At 1900, 1900 - 0 >= 1850, so chunk 1 covers 0 to
			        // 1900. At 4000, 4000 - 1900 = 2100 >= 1850, so chunk 2 covers 1900 to 4000.
			        // The final chunk then runs from 4000 to the end.
			        for(int kf = 0; kf < keyFrameCount; kf++)
			        {
		            	long lastVideoSample = cursor.getVideoKeyFrameSample(kf);
			            // A negative key-frame sample number is skipped. It neither closes a chunk
			            // nor moves the start point.
			            if (lastVideoSample >= 0)
			            {
				        	long videoTimecode = cursor.videoSampleToTimecode(lastVideoSample);
				            long rtmpTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
				            // check the start time for the first chunk
				            if (checkStartTime && playStart > 0)
				            {
			            		// if the timecode is less than the play start then skip it
			            		if (rtmpTimecode<playStart)
			            		{
			            			// While key frames are still before playStart, the latest one
			            			// is remembered. This lets the first chunk begin on the key
			            			// frame just before the requested start.
			            			lastTimecode = rtmpTimecode;
			            			lastSample = lastVideoSample;
			            			continue;
			            		}
			            		// if we are within the key frame tolerance then just start here
			            		if ((Math.abs(rtmpTimecode - playStart) < keyFrameTolerance))
			            		{
			            			// Example with playStart 5000 and tolerance 500. A key frame
			            			// at 5300 is within 500 ms, so the first chunk starts there. A
			            			// key frame at 6000 is 1000 ms away, so the chunk starts on
			            			// the remembered earlier key frame, for instance 4000.
			            			nextTimecode = rtmpTimecode;
			            			nextSample = lastVideoSample;
			            		}
			            		else
			            		{
			            			// start the first chunk before the playStart
			            			nextTimecode = lastTimecode;
			            			nextSample = lastSample;
			            		}
				            }
				            // The start-point rules apply only to the first key frame at or after
				            // playStart. Later key frames go straight to the end and chunk-length
				            // checks.
				            checkStartTime = false;
				            // now see if the playDuration is less than the current timecode
				            if (playDuration > 0 && rtmpTimecode >= (playStart+playDuration))
				            {
                                // The first key frame at or past playStart + playDuration closes
                                // the list with one last chunk. That chunk stops at the play end,
                                // capped at the file duration. Its last video sample is -2, which
                                // tells the fill methods to stop by time rather than by sample.
                                HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
                                chunkIndex++;
                                chunk.setIndex(chunkIndex);
                                chunk.setStartTimecode(nextTimecode);
                                chunk.setStopTimecode(Math.min((playStart+playDuration), duration));
                                chunk.setStartVideoSample(nextSample);
                                chunk.setLastVideoSample(-2);
                                indexItem.addIndexItem(chunk);
                                done = true;
                                break;
				            }
				            // A key frame closes the current chunk once it is at least
				            // chunkDurationMillis - chunkSlack ms after the chunk start (1850 ms
				            // with defaults). This lets chunks end slightly short of the target
				            // instead of running a whole key-frame interval long.
				            if ((rtmpTimecode-nextTimecode) >= (chunkDurationMillis-chunkSlack))
				            {
                                HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
				                chunkIndex++;
				                chunk.setIndex(chunkIndex);
				                chunk.setStartTimecode(nextTimecode);
				                chunk.setStopTimecode(rtmpTimecode);
				                chunk.setStartVideoSample(nextSample);
				                chunk.setLastVideoSample(lastVideoSample);
				                indexItem.addIndexItem(chunk);
				                
				                // The closing key frame becomes the next chunk's start.
				                // Consecutive chunks therefore share a boundary and leave no gap.
				                nextTimecode = rtmpTimecode;
				                nextSample = lastVideoSample;
				            }
			            }
			        }
			        // add the final chunk unless the play duration already closed the list
			        if (!done && keyFrameCount > 0)
			        {
			            // This last chunk covers the key frames left over after the loop. Its last
			            // video sample is -1, so the fill methods read it until the cursor reaches
			            // the end of the file. Its stop time is the play end when a duration was
			            // requested, and the file duration otherwise.
			            HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
			 			chunkIndex++;
			 			chunk.setIndex(chunkIndex);
			 			chunk.setStartTimecode(nextTimecode);
			 			if (playDuration > 0)
				 			chunk.setStopTimecode(Math.min((playStart+playDuration), duration));
			 			else
				 			chunk.setStopTimecode(duration);
			 			chunk.setStartVideoSample(nextSample);
			 			chunk.setLastVideoSample(-1);
			            indexItem.addIndexItem(chunk);			        	
			        }
		        }
		        else
		        {
		        	// Without key frames, chunks are fixed slices of chunkDurationMillis starting
		        	// at playStart. Example: duration 5000 with the 2000 ms default gives 0–2000,
		        	// 2000–4000 and 4000–5000. Start sample -1 sends these chunks down the
		        	// audio-only fill path.
		        	long nextTimecode = 0;
		        	// check for any play start
		        	if (playStart > 0)
		        		nextTimecode = playStart;
		        	// maxTimecode is the file duration, or the play end when that comes earlier.
		        	long maxTimecode = duration;

		        	if (playDuration > 0)
	                	maxTimecode = Math.min(duration, playStart+playDuration);

		        	do
		        	{
		        		long diff = chunkDurationMillis;
		        		if ((nextTimecode+chunkDurationMillis) > maxTimecode)
		        			diff = maxTimecode-nextTimecode;
		        		// A non-positive remainder, for example when playStart is at or beyond
		        		// maxTimecode, ends the loop without adding an empty or negative chunk.
		        		if (diff <= 0)
		        			break;
		                HTTPStreamerSanJoseIndexItemH264 chunk = new HTTPStreamerSanJoseIndexItemH264();
		 				chunkIndex++;
		 				chunk.setIndex(chunkIndex);
		 				chunk.setStartTimecode(nextTimecode);
		 				chunk.setStopTimecode(nextTimecode+diff);
		 				chunk.setStartVideoSample(-1);
		 				chunk.setLastVideoSample(-1);
		            	indexItem.addIndexItem(chunk);
		            	nextTimecode+=diff;
		        	}
		        	while(nextTimecode < maxTimecode);
		        }
		        	
		        // When a streamer session exists, it receives the stream's file length and its
		        // duration in seconds, keyed by stream name.
		        IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
				    HTTPStreamerFileInfo hsfInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0); 
				    httpSession.putFileInfo(indexItem.getStreamName(), hsfInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged. The index item keeps whatever details and chunks
				// were added before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.replace(57*5, "") + e.toString());
			}
		}
		
	}
	
	/**
	 * Records the current time as activity on the session. The fill loops call this once per
	 * sample, so a long chunk fill keeps the session from looking idle.
	 */
	private final void touchSession(IHTTPStreamerSession httpSession)
	{
        // update the last activity for the HTTP session in case it times out
        if (httpSession != null)
        	httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Chooses the fill path by whether the index owns a transcoder session. A missing index counts
	 * as having no session and leads to the direct file path.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		TranscoderVODSession transdedSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			transdedSession = index.getTranscoderSession();
		if (transdedSession != null)
			fillChunkTranscode(indexItem, indexSubItem, chunk);
		else
			fillChunkFromFile(indexItem, indexSubItem, chunk);
	}
	
	/**
	 * Builds the chunk in three stages, each with its own try block. First it collects samples as
	 * AMFPacket objects, then it passes those packets to the transcoder session, then it writes
	 * them into the chunk. A failure in an earlier stage is logged and the later stages still run
	 * with whatever packets were collected.
	 */
	public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();
		
		IRandomAccessReadOptimizer readOptimizer = null;
		// A new optimizer is created for each call and bound to videoFileStream. Queued requests
		// only complete when flushReads runs after the sample loop.
		if (useOptimizer)
		{
			readOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			readOptimizer.setBufferSize(optimizerBufferSize);
			readOptimizer.setContextStr(Base64.getChars("",15*61)+stream.getContextStr());
		}
		
		List<HTTPCryptoHolder> cryptoQueue = null;
		// The queue exists only for encrypted tracks. Audio and video sample buffers are added to
		// it and decrypted once reading is finished.
		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
			cryptoQueue = new ArrayList<HTTPCryptoHolder>();
		
		synchronized (lock)
		{
			// Packets are gathered in a list instead of being written to the chunk right away, so
			// the transcoder can process the whole set before it is framed.
			List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
			try
			{
				long startTimecode = indexSubItem.getStartTimecode();
				long stopTimecode = indexSubItem.getStopTimecode();
				// The cast assumes the sub-item was created by indexFile as an
				// HTTPStreamerSanJoseIndexItemH264. Start sample -1 selects the audio-only branch
				// below.
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				// Chunk duration is stop minus start in milliseconds. For example, a sub-item from
				// 1900 to 4000 gives 2100.
				chunk.setDuration(stopTimecode-startTimecode);
		
				// see if the video sample matches our needed chunk, if not we do the work to get all the proper sample locations
				if (startVideoSample >= 0)
				{
					// When the cursor already sits on the chunk's first video sample, as it does
					// after the previous chunk's loop stopped there, no repositioning is done.
					if (cursor.getVideoSample() != startVideoSample)
					{
						// The key frame's time in milliseconds is the reference for aligning audio
						// and data. Audio is mapped to the sample at that time and then rounded
						// back to that sample's own timecode.
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long rtmpTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						long audioTimecode = cursor.audioTimeMillisToTimecode(rtmpTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						// re-sample to align to the closest audio sample
						audioTimecode = cursor.audioSampleToTimecode(audioSample);
						
						long dataTimecode = cursor.dataTimeMillisToTimecode(rtmpTimecode);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						// Moves forward from the mapped data sample, at most 10 steps, to the
						// first data sample at or after the key-frame time. Running out of valid
						// data samples sets it to -1.
						if (dataSample >= 0)
						{
			                for(int i=0; i<10; i++)
			                {
			                	dataTimecode = cursor.dataSampleToTimecode(dataSample);
			                	long dataTimecodeTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
				                if (dataTimecodeTimeMillis>=rtmpTimecode)
				                	break;
				                if (!cursor.getDataSampleValid(dataSample+1))
				                {
				                	dataSample = -1;
				                	break;
				                }
				                dataSample++;
			                }
						}

						// move audio forward one sample when it starts before the video key frame
						long audioTimecodeTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
		                // If the audio sample starts before the key frame, audio moves to the next
		                // sample when one exists, so no audio is sent ahead of the video it
		                // belongs with.
		                if (audioTimecodeTimeMillis<rtmpTimecode)
		                {
		                	if (cursor.getAudioSampleValid(audioSample+1))
		                	{
		                		audioSample++;
		                		audioTimecode = cursor.audioSampleToTimecode(audioSample);
		                	}
		                }	
		                
						// All three tracks are repositioned together. The video and audio at-end
						// flags are then cleared, so a cursor that finished an earlier open-ended
						// chunk can read again.
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

			        // now extract the sample data and put it into AMF packets
			        int type = 0;
			        long nextTimecode = 0;
			        // lastSample0 and lastSample1 hold the last sample description seen for video
			        // and for audio. Starting at -1 makes the first sample of each track emit its
			        // codec configuration. A later description change emits it again.
			        long lastSample0 = -1;
			        long lastSample1 = -1;
			        
			        do
			        {
			            // 8 = AUDIO, 9 = VIDEO, 15 = DATAFRAME
			            type = cursor.getCurrentType();
			            
			            // The packet timestamp is the cursor's millisecond time for the current
			            // sample, read before the cursor moves.
			            nextTimecode = cursor.getTimeMillis();

			            long lastSample = cursor.getSample();
			            
			            long sampleDesc = cursor.getSampleDesc();
			            
			            // update the last activity for the HTTP session in case it times out
		                touchSession(httpSession);

			            // Every audio and video packet starts with one header byte from
			            // getFirstByte. Video adds four more bytes, and audio codec 10 adds one.
			            int hdrLen = 1;
			            int cttsMillis = 0;
			            boolean fillChunk = true;
			            switch (type)
					    {
					    case 9:
							if (lastSample0 != sampleDesc)
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (videoCodecConfig != null)
								{
									int configHdrLen = 5;
									byte[] hdr = new byte[configHdrLen];
									hdr[0] = (byte)0x17; // keyframe 1, codec 7: 1<<4 | 7
									hdr[1] = 0; // AVC sequence header
									hdr[2] = 0;
									hdr[3] = 0;
									hdr[4] = 0;			
									// The configuration packet is five header bytes plus the codec
									// configuration, stamped with the same timecode as the sample
									// that follows it.
									AMFPacket amfPacket = new AMFPacket(type, 1, configHdrLen + videoCodecConfig.length);
									amfPacket.addData(hdr, 0, hdr.length);
									amfPacket.addData(videoCodecConfig, 0, videoCodecConfig.length);
									amfPacket.setAbsTimecode(nextTimecode);
									amfPackets.add(amfPacket);
								}
								
								lastSample0 = sampleDesc;
							}
							// video header: flags, packet type and 3 bytes of composition time
			                hdrLen += 4;
			                // The composition time offset in milliseconds is written into the last
			                // three video header bytes.
			                cttsMillis = cursor.getCTTSMillis();
			                break;
					    // For data samples, only the one matching onMetadataSample is left out of
					    // the chunk. Other data samples are read and converted below.
					    case 15:
					    case 18:
			                // check for on meta data
			                if (onMetadataSample >= 0 && lastSample == onMetadataSample)
			                	fillChunk = false;
					    	break;
					    case 8:
							if (lastSample1 != sampleDesc)
							{
								// Same description-change rule as for video. The two-byte header's
								// second byte is 0 here, while ordinary audio samples use 1.
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									int configHdrLen = 2;
									byte[] hdr = new byte[configHdrLen];
									hdr[0] = getFirstByte(cursor);
									hdr[1] = (byte)0x00;
									AMFPacket amfPacket = new AMFPacket(type, 1, configHdrLen + audioCodecConfig.length);
									amfPacket.addData(hdr, 0, hdr.length);
									amfPacket.addData(audioCodecConfig, 0, audioCodecConfig.length);
									amfPacket.setAbsTimecode(nextTimecode);
									amfPackets.add(amfPacket);
								}
								
								lastSample1 = sampleDesc;
							}
							if (audioCodec == 10)
								hdrLen++;
			        		break;
			        	default:
			        		break;
			            }
			            
			            if (fillChunk)
			            {
				            // get our raw file location
			            	long loc = cursor.getFileLoc();
			            	// The sample size is narrowed to int for the byte array. Samples of
			            	// size 0 or less produce no packet.
			            	int size = (int)cursor.getSize();
			            	
			            	if (size > 0)
			            	{
				                byte[] hdr = null;
				                byte[] rawdata = null;
				                boolean filled = false;
				                // Audio and video samples get a header and may use the optimizer.
				                // Data samples are always read directly and then converted.
				                if (type != 15 && type != 18)
				                {
					            	// put the header
				                	hdr = new byte[hdrLen];
				                	hdr[0] = getFirstByte(cursor);
				                	if (hdrLen > 1)
				                		hdr[1] = (byte)1;
				                	if (hdrLen > 2)
				                	{
						                // The offset is stored big-endian in 24 bits. For example,
						                // cttsMillis 67 becomes bytes 0x00, 0x00, 0x43.
						                hdr[2] = (byte) ((cttsMillis>>16) & 0xff);
						                hdr[3] = (byte) ((cttsMillis>>8) & 0xff);
						                hdr[4] = (byte) (cttsMillis & 0xff);
				                	}
				                	
					                rawdata = new byte[size];
					                if (readOptimizer != null)
					                {
					                	// With the optimizer, filled is set when the request is
					                	// queued, before any bytes have been read.
					                	readOptimizer.addRequest(loc, size, rawdata, 0);
					                	filled = true;
					                }
					                else
					                {
										// retrieve the frame
						                synchronized(videoFileStream)
						                {
						                	videoFileStream.seek(loc);
						                	// Without the optimizer, the sample is dropped unless
						                	// a single read returns exactly size bytes. Seek and
						                	// read are done together under the stream lock so no
						                	// other thread can move the position in between.
						                	filled = (size == videoFileStream.read(rawdata, 0, size));
						                }
					                }
				                }
				                else
				                {
				                	hdr = new byte[0];
				                	rawdata = new byte[size];
				                	int rc;
			                		// get the raw data
				                	synchronized(videoFileStream)
				                	{
					                	videoFileStream.seek(loc);
						                rc = videoFileStream.read(rawdata, 0, size);
				                	}
				                	if (size == rc)
				                	{
					    				QTAtommoov moovAtom = container.getMoovAtom();
					    		        QTAtomtrak dataTrackAtom = null;
					    				dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
					    				// The data track bytes are converted by
					    				// dataDataToAMFHandler. When it returns null, the raw
					    				// bytes are used unchanged.
					    				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrackAtom, rawdata, 0, rawdata.length);
					                	if (amfData != null)
					                		rawdata = amfData;
					                	filled = true;
				                	}
				                }
				                
				                // add the packet when done
				                if (filled)
				                {
				            		AMFPacket amfPacket = new AMFPacket(type, 1, hdr.length + rawdata.length);
				            		amfPacket.addData(hdr, 0, hdr.length);
				            		amfPacket.addData(rawdata, 0, rawdata.length);
				            		amfPacket.setAbsTimecode(nextTimecode);
				            		amfPackets.add(amfPacket);
					                
				            		// Only audio and video buffers are queued for decryption, each
				            		// tagged with its sample number and type.
				            		if (cryptoQueue != null && (type == 8 || type == 9))
				            			cryptoQueue.add(new HTTPCryptoHolder(lastSample, type, rawdata, 0, rawdata.length));
				                }
			            	}
			            }
			            
			            // The cursor advances before the stop checks, so the sample that triggers
			            // a stop is left for the next chunk. Reaching the end of the file always
			            // ends the loop.
			            cursor.moveNextSample();
		                if (cursor.isAtEnd())
		                	break;
			                
			            // exit point for the loop
		                // if this pass has a stopVideoSample then we stop once a video sample reaches it,
		                // if it is open ended we stop once the timecode passes the chunk stop time
				        long videoSampleTmp = cursor.getVideoSample();

				        // Stop rules by the sub-item's last video sample. -2 stops once the next
				        // sample's time passes stopTimecode. A value of 0 or more stops when the
				        // next sample is video at or past that sample. -1 only stops at end of
				        // file.
				        if (lastVideoSample == -2)
		                {
				        	if (cursor.getTimeMillis() > stopTimecode)
			                	break;
		                }
			        	else if (lastVideoSample >= 0)
			        	{
			        		if (cursor.getCurrentType() == 9 && videoSampleTmp >= lastVideoSample)
			        			break;
			        	}
			        }
			        while(true);

			        // Queued reads run here, so the buffers inside the collected packets are only
			        // complete after this call.
			        if (readOptimizer != null)
			        	readOptimizer.flushReads();
			        
			        // Decryption runs after the flush, so the queued reads are issued before the
			        // holders are processed.
			        if (cryptoQueue != null)
			        	decryptPlayReady(cryptoQueue);
				}
				else // audio only
				{
					// Stream mode is 2 for audio codec 2 and 3 for any other codec.
					chunk.setStreamMode(audioCodec==2?2:3);
					
					long currentTimecode = cursor.isAtEnd()?0:cursor.getTimeMillis();
					// The cursor is repositioned unless its current time is in the first half of
					// the chunk. For example, a start of 4000 with 2000 ms chunks keeps the cursor
					// only if it is within 4000–4999. A cursor at the end counts as time 0.
					if (currentTimecode < startTimecode || currentTimecode >= (startTimecode + (chunkDurationMillis/2)))
					{
	 					long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						// Data is aligned to the same point audio is set to, using the same
						// forward walk of up to 10 samples. With no data sample at or after it,
						// the data track is put at its end.
						audioTimecode = cursor.audioTimecodeToTimeMillis(audioSample);	// use values that audio will be set to
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimecode);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
			                for(int i=0; i<10; i++)
			                {
			                	dataTimecode = cursor.dataSampleToTimecode(dataSample);
			                	long dataTimecodeTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
				                if (dataTimecodeTimeMillis>=audioTimecode)
				                	break;
				                if (!cursor.getDataSampleValid(dataSample+1))
				                {
				                	dataSample = -1;
				                	break;
				                }
				                dataSample++;
			                }
						}

						if (dataSample >= 0)
							cursor.setDataSample(dataSample);
						else
							cursor.setDataAtEnd();
					}
					
			        int type = 0;
			        long nextTimecode = 0;
			        long lastSample = -1;
			        
			        do
			        {
			            // 8 = AUDIO, 9 = VIDEO, 15 = DATAFRAME
			            type = cursor.getCurrentType();
			            
			            nextTimecode = cursor.getTimeMillis();

			            cursor.getTimeScaled(90000);
			            
			            long currentSample = cursor.getSample();
			            
			            long sampleDesc = cursor.getSampleDesc();
			            
			            // update the last activity for the HTTP session in case it times out
		                touchSession(httpSession);

			            int hdrLen = 1;
			            boolean fillChunk = true;
			            // Only audio and data samples are written in this branch. Video and any
			            // other type are skipped, though the cursor still moves past them.
			            switch (type)
					    {
					    case 8:
							if (lastSample != sampleDesc)
							{
								byte[] streamConfig = getAudioCodecConfig(sampleDesc);
								if (streamConfig != null)
								{
									byte[] hdr = new byte[2];
									hdr[0] = getFirstByte(cursor);
									hdr[1] = (byte)0x00;
									AMFPacket amfPacket = new AMFPacket(type, 1, hdr.length + streamConfig.length);
									amfPacket.addData(hdr, 0, hdr.length);
									amfPacket.addData(streamConfig, 0, streamConfig.length);
									amfPacket.setAbsTimecode(nextTimecode);
									amfPackets.add(amfPacket);
								}
								
								lastSample = sampleDesc;
							}
							if (audioCodec == 10)
								hdrLen++;
			        		break;
					    case 15:
					    case 18:
			                // check for on meta data
			                if (onMetadataSample >= 0 && currentSample == onMetadataSample)
			                	fillChunk = false;
			                break;
					    default:
					    	// only audio and data samples go into an audio only chunk
					    	fillChunk = false;
			        		break;
					    }
			            
			            if (fillChunk)
			            {
				            // get our raw file location
			            	long loc = cursor.getFileLoc();
			            	int size = (int)cursor.getSize();
			            	
			            	if (size > 0)
			            	{
				                byte[] hdr = null;
				                byte[] rawdata = null;
				                boolean isValid = false;
				                if (type != 15 && type != 18)
				                {
					            	// put the header
				                	hdr = new byte[hdrLen];
				                	hdr[0] = getFirstByte(cursor);
				                	if (hdrLen > 1)
				                		hdr[1] = (byte)1;

					                rawdata = new byte[size];
					                if (readOptimizer != null)
					                {
					                	readOptimizer.addRequest(loc, size, rawdata, 0);
					                	isValid = true;
					                }
					                else
					                {
										// retrieve the frame
						                synchronized(videoFileStream)
						                {
						                	videoFileStream.seek(loc);
						                	isValid = (size == videoFileStream.read(rawdata, 0, size));
						                }
					                }
				                }
				                else
				                {
				                	hdr = new byte[0];
				                	rawdata = new byte[size];
				                	int rc;
			                		// get the raw data
				                	synchronized(videoFileStream)
				                	{
					                	videoFileStream.seek(loc);
						                rc = videoFileStream.read(rawdata, 0, size);
				                	}
				                	if (size == rc)
				                	{
					    				QTAtommoov moovAtom = container.getMoovAtom();
					    		        QTAtomtrak dataTrackAtom = null;
					    				dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
					    				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrackAtom, rawdata, 0, rawdata.length);
					                	if (amfData != null)
					                		rawdata = amfData;
					                	isValid = true;
				                	}
				                }
				                
				                // add the packet we created
				                if (isValid)
				                {
				            		AMFPacket amfPacket = new AMFPacket(type, 1, hdr.length + rawdata.length);
				            		amfPacket.addData(hdr, 0, hdr.length);
				            		amfPacket.addData(rawdata, 0, rawdata.length);
				            		amfPacket.setAbsTimecode(nextTimecode);
				            		amfPackets.add(amfPacket);
					                
				            		if (cryptoQueue != null && (type == 8 || type == 9))
				            			cryptoQueue.add(new HTTPCryptoHolder(currentSample, type, rawdata, 0, rawdata.length));
				                }
			            	}
			            }

			            // Audio-only chunks cover the range from start up to but not including
			            // stopTimecode. The sample whose time reaches the stop is left for the
			            // next chunk.
			            cursor.moveNextSample();
		                if (cursor.isAtEnd())
		                	break;
			            // exit point for the loop
			            if (cursor.getTimeMillis()>=stopTimecode)
		                	break;
			        }
			        while(true);

			        if (readOptimizer != null)
			        	readOptimizer.flushReads();

			        if (cryptoQueue != null)
			        	decryptPlayReady(cryptoQueue);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("",49*41) + e.toString());
				e.printStackTrace();
			}
	
			// The transcode call is skipped when the index or its session is missing at this
			// point. The bitrate is passed as a decimal string.
			try
			{
	    	    TranscoderVODSession transDedSession = null;
	    		IHTTPStreamerSanJoseIndex transcodeIndex = indexItem.getIndex();
	   			if (transcodeIndex != null)
	   				transDedSession = transcodeIndex.getTranscoderSession();
	   			if (transDedSession != null)
	    			transDedSession.transcode(indexItem.getBitrate()+"", amfPackets);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.replace(23*59, "") + e.toString());
				e.printStackTrace();
			}
			
			try
			{
	            // Each packet is framed as an RTMP header with its type, size and absolute
	            // timecode, followed by the data and a footer carrying the same size.
	            for(AMFPacket amfPacket : amfPackets)
	            {
	            	int packetLength = amfPacket.getSize();
	            	chunk.addRTMPHeader(amfPacket.getType(), packetLength, amfPacket.getAbsTimecode());
	                chunk.addBlock(amfPacket.getData(), 0, packetLength);
	                chunk.addRTMPFooter(packetLength);
	            }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("",29*63) + e.toString());
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Same sample walk, repositioning and stop rules as fillChunkTranscode. The difference is that
	 * every packet is framed straight into the chunk as soon as it is built, with no packet list
	 * and no transcoding step.
	 */
	public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexSubItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
		if (index != null)
			httpSession = index.getHttpStreamerSession();
		
		IRandomAccessReadOptimizer readOptimizer = null;
		if (useOptimizer)
		{
			readOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			readOptimizer.setBufferSize(optimizerBufferSize);
			readOptimizer.setContextStr(Base64.getChars("",19*37)+stream.getContextStr());
		}
		
		List<HTTPCryptoHolder> cryptoQueue = null;
		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
			cryptoQueue = new ArrayList<HTTPCryptoHolder>();

		synchronized (lock)
		{
			try
			{
				long startTimecode = indexSubItem.getStartTimecode();
				long stopTimecode = indexSubItem.getStopTimecode();
				long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264)indexSubItem).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode-startTimecode);
		
				// see if the video sample matches our needed chunk, if not we do the work to get all the proper sample locations
				if (startVideoSample >= 0)
				{
					if (cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long rtmpTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						long audioTimecode = cursor.audioTimeMillisToTimecode(rtmpTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						// re-sample to align to the closest audio sample
						audioTimecode = cursor.audioSampleToTimecode(audioSample);
						
						long dataTimecode = cursor.dataTimeMillisToTimecode(rtmpTimecode);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
			                for(int i=0; i<10; i++)
			                {
			                	dataTimecode = cursor.dataSampleToTimecode(dataSample);
			                	long dataTimecodeTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
				                if (dataTimecodeTimeMillis>=rtmpTimecode)
				                	break;
				                if (!cursor.getDataSampleValid(dataSample+1))
				                {
				                	dataSample = -1;
				                	break;
				                }
				                dataSample++;
			                }
						}

						// move audio forward one sample when it starts before the video key frame
						long audioTimecodeTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
		                if (audioTimecodeTimeMillis<rtmpTimecode)
		                {
		                	if (cursor.getAudioSampleValid(audioSample+1))
		                	{
		                		audioSample++;
		                		audioTimecode = cursor.audioSampleToTimecode(audioSample);
		                	}
		                }	
		                
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}

			        // now put the sample data into the chunk
			        int type = 0;
			        long nextTimecode = 0;
			        long lastSample0 = -1;
			        long lastSample1 = -1;
			        
			        do
			        {
			            // 8 = AUDIO, 9 = VIDEO, 15 = DATAFRAME, 18 = ON_META_DATA
			            type = cursor.getCurrentType();
			            
			            nextTimecode = cursor.getTimeMillis();

			            long lastSample = cursor.getSample();
			            
			            long sampleDesc = cursor.getSampleDesc();
			            
			            // update the last activity for the HTTP session in case it times out
		                touchSession(httpSession);
			            
			            int hdrLen = 1;
			            int cttsMillis = 0;
			            boolean fillChunk = true;
			            switch (type)
					    {
					    case 9:
							if (lastSample0 != sampleDesc)
							{
								byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
								if (videoCodecConfig != null)
								{
									// Header, body and footer are written in that order for each
									// packet, and the size given to the header and footer is the
									// five header bytes plus the configuration length.
									chunk.addRTMPHeader(type, 5 + videoCodecConfig.length, nextTimecode);
						            byte[] hdr = new byte[5];
						            hdr[0] = (byte)0x17; // keyframe 1, codec 7: 1<<4 | 7
						            hdr[1] = 0; // AVC sequence header
									chunk.addBlock(hdr, 0, hdr.length);
									chunk.addBlock(videoCodecConfig, 0, videoCodecConfig.length);
									chunk.addRTMPFooter(5 + videoCodecConfig.length);
								}
								
								lastSample0 = sampleDesc;
							}
							// video header: flags, packet type and 3 bytes of composition time
			                hdrLen += 4;
			                cttsMillis = cursor.getCTTSMillis();
			                break;
					    case 15:
					    case 18:
			                // check for on meta data
			                if (onMetadataSample >= 0 && lastSample == onMetadataSample)
			                	fillChunk = false;
					    	break;
					    case 8:
							if (lastSample1 != sampleDesc)
							{
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									chunk.addRTMPHeader(type, 2 + audioCodecConfig.length, nextTimecode);
						            byte[] hdr = new byte[2];
						            hdr[0] = getFirstByte(cursor);
						            hdr[1] = (byte)0x00;
									chunk.addBlock(hdr, 0, hdr.length);
									chunk.addBlock(audioCodecConfig, 0, audioCodecConfig.length);
									chunk.addRTMPFooter(2 + audioCodecConfig.length);
								}
								
								lastSample1 = sampleDesc;
							}
							if (audioCodec == 10)
								hdrLen++;
			        		break;
			        	default:
			        		break;
			            }
			            
			            if (fillChunk)
			            {
				            // get our raw file location
			            	long loc = cursor.getFileLoc();
			            	int size = (int)cursor.getSize();
			            	
			            	if (size > 0)
			            	{
				                byte[] hdr = null;
				                byte[] rawdata = null;
				                boolean filled = false;
				                if (type != 15 && type != 18)
				                {
					            	// put the header
				                	hdr = new byte[hdrLen];
				                	hdr[0] = getFirstByte(cursor);
				                	if (hdrLen > 1)
				                		hdr[1] = 1;
				                	if (hdrLen > 2)
				                	{
						                hdr[2] = (byte)((cttsMillis >> 16) & 0xff);
						                hdr[3] = (byte)((cttsMillis >> 8) & 0xff);
						                hdr[4] = (byte)(cttsMillis & 0xff);
				                	}
					                
					                rawdata = new byte[size];
					                
					                if (readOptimizer != null)
					                {
					                	readOptimizer.addRequest(loc, size, rawdata, 0);
					                	filled = true;
					                }
					                else
					                {
						                synchronized(videoFileStream)
						                {
						                	videoFileStream.seek(loc);
						                	filled = (size == videoFileStream.read(rawdata, 0, size));
						                }
					                }
				                }
				                else
				                {
				                	hdr = new byte[0];
				                	rawdata = new byte[size];
				                	int rc;
			                		// get the raw data
				                	synchronized(videoFileStream)
				                	{
					                	videoFileStream.seek(loc);
						                rc = videoFileStream.read(rawdata, 0, size);
				                	}
				                	if (size == rc)
				                	{
					    				QTAtommoov moovAtom = container.getMoovAtom();
					    		        QTAtomtrak dataTrackAtom = null;
					    				dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
					    				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrackAtom, rawdata, 0, rawdata.length);
					                	if (amfData != null)
					                		rawdata = amfData;
					                	filled = true;
				                	}
				                }
				                
				                if (filled)
				                {
									// With the optimizer, the buffer handed to the chunk here is
									// filled only when flushReads runs after the loop.
									chunk.addRTMPHeader(type, hdr.length + rawdata.length, nextTimecode);
									chunk.addBlock(hdr, 0, hdr.length);
									chunk.addBlock(rawdata, 0, rawdata.length);
									chunk.addRTMPFooter(hdr.length + rawdata.length);

				            		if (cryptoQueue != null && (type == 8 || type == 9))
				            			cryptoQueue.add(new HTTPCryptoHolder(lastSample, type, rawdata, 0, rawdata.length));
				                }
			            	}
			            }
			            
			            cursor.moveNextSample();
		                if (cursor.isAtEnd())
		                	break;
			            
			            // exit point for the loop
		                // if this pass has a stopVideoSample then we stop once a video sample reaches it,
		                // if it is open ended we stop once the timecode passes the chunk stop time
				        long videoSampleTmp = cursor.getVideoSample();
				        // The next sample's type is read after the move, so the sample-based stop
				        // only fires on a video sample.
				        int typeTmp = cursor.getCurrentType();

				        if (lastVideoSample == -2)
		                {
				        	if (cursor.getTimeMillis() > stopTimecode)
			                	break;
		                }
			        	else if (lastVideoSample >= 0)
			        	{
			        		if (typeTmp == 9 && videoSampleTmp >= lastVideoSample)
			        			break;
			        	}
			        }
			        while(true);

			        if (readOptimizer != null)
			        	readOptimizer.flushReads();
			        
			        if (cryptoQueue != null)
			        	decryptPlayReady(cryptoQueue);
				}
				else // audio only
				{
					chunk.setStreamMode(audioCodec==2?2:3);
			
					// A cursor left at the end by an earlier chunk is rewound to sample 0 on all
					// three tracks before the position check. The repositioning below can then
					// choose the right start.
					if (cursor.isAtEnd())
					{
						cursor.setDataSample(0);
						cursor.setAudioSample(0);
						cursor.setVideoSample(0);					
					}
					
					long currentTimecode = cursor.isAtEnd()?0:cursor.getTimeMillis();
					if (currentTimecode < startTimecode || currentTimecode >= (startTimecode + (chunkDurationMillis/2)))
					{
	 					long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						audioTimecode = cursor.audioTimecodeToTimeMillis(audioSample);	// use values that audio will be set to
						cursor.setAudioSample(audioSample);

						long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimecode);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
			                for(int i=0; i<10; i++)
			                {
			                	dataTimecode = cursor.dataSampleToTimecode(dataSample);
			                	long dataTimecodeTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
				                if (dataTimecodeTimeMillis>=audioTimecode)
				                	break;
				                if (!cursor.getDataSampleValid(dataSample+1))
				                {
				                	dataSample = -1;
				                	break;
				                }
				                dataSample++;
			                }
						}

						if (dataSample >= 0)
							cursor.setDataSample(dataSample);
						else
							cursor.setDataAtEnd();
					}
					
			        int type = 0;
			        long nextTimecode = 0;
			        long lastSample = -1;
			        
			        do
			        {
			            // 8 = AUDIO, 9 = VIDEO, 15 = DATAFRAME, 18 = ON_META_DATA
			            type = cursor.getCurrentType();
			            
			            nextTimecode = cursor.getTimeMillis();

			            cursor.getTimeScaled(90000);

			            long currentSample = cursor.getSample();
			            
			            long sampleDesc = cursor.getSampleDesc();
			            
			            // update the last activity for the HTTP session in case it times out
		                touchSession(httpSession);

			            int hdrLen = 1;
			            boolean fillChunk = true;
			            switch (type)
					    {
					    case 8:
							if (lastSample != sampleDesc)
							{
								byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
								if (audioCodecConfig != null)
								{
									chunk.addRTMPHeader(type, 2 + audioCodecConfig.length, nextTimecode);
						            byte[] hdr = new byte[2];
						            hdr[0] = getFirstByte(cursor);
						            hdr[1] = (byte)0x00;
									chunk.addBlock(hdr, 0, hdr.length);
									chunk.addBlock(audioCodecConfig, 0, audioCodecConfig.length);
									chunk.addRTMPFooter(2 + audioCodecConfig.length);
								}
								
								lastSample = sampleDesc;
							}
							if (audioCodec == 10)
								hdrLen++;
			        		break;
					    case 15:
					    case 18:
			                // check for on meta data
			                if (onMetadataSample >= 0 && currentSample == onMetadataSample)
			                	fillChunk = false;
			                break;
					    default:
					    	// only audio and data samples go into an audio only chunk
					    	fillChunk = false;
			        		break;
					    }
			            
			            if (fillChunk)
			            {
				            // get our raw file location
			            	long loc = cursor.getFileLoc();
			            	int size = (int)cursor.getSize();
			            	
			            	if (size > 0)
			            	{
				                byte[] hdr = null;
				                byte[] rawdata = null;
				                boolean filled = false;
				                if (type != 15 && type != 18)
				                {
					            	// put the header
				                	hdr = new byte[hdrLen];
				                	hdr[0] = getFirstByte(cursor);
				                	if (hdrLen > 1)
				                		hdr[1] = 1;
					                
					                rawdata = new byte[size];
					                
					                if (readOptimizer != null)
					                {
					                	readOptimizer.addRequest(loc, size, rawdata, 0);
					                	filled = true;
					                }
					                else
					                {
						                synchronized(videoFileStream)
						                {
						                	videoFileStream.seek(loc);
						                	filled = (size == videoFileStream.read(rawdata, 0, size));
						                }
					                }
				                }
				                else
				                {
				                	hdr = new byte[0];
				                	rawdata = new byte[size];
				                	int rc;
			                		// get the raw data
				                	synchronized(videoFileStream)
				                	{
					                	videoFileStream.seek(loc);
						                rc = videoFileStream.read(rawdata, 0, size);
				                	}
				                	if (size == rc)
				                	{
					    				QTAtommoov moovAtom = container.getMoovAtom();
					    		        QTAtomtrak dataTrackAtom = null;
					    				dataTrackAtom = moovAtom.getDataTrack(trackIndexData);
					    				byte[] amfData = dataDataToAMFHandler.dataDataToAMF(dataTrackAtom, rawdata, 0, rawdata.length);
					                	if (amfData != null)
					                		rawdata = amfData;
					                	filled = true;
				                	}
				                }
				                
				                if (filled)
				                {
									chunk.addRTMPHeader(type, hdr.length + rawdata.length, nextTimecode);
									chunk.addBlock(hdr, 0, hdr.length);
									chunk.addBlock(rawdata, 0, rawdata.length);
									chunk.addRTMPFooter(hdr.length + rawdata.length);

				            		if (cryptoQueue != null && (type == 8 || type == 9))
				            			cryptoQueue.add(new HTTPCryptoHolder(currentSample, type, rawdata, 0, rawdata.length));
				                }
			            	}
			            }

			            cursor.moveNextSample();
		                if (cursor.isAtEnd())
		                	break;
			            // exit point for the loop
			            if (cursor.getTimeMillis()>=stopTimecode)
		                	break;
			        }
			        while(true);

			        if (readOptimizer != null)
			        	readOptimizer.flushReads();

			        if (cryptoQueue != null)
			        	decryptPlayReady(cryptoQueue);
				}
			}
			catch (Exception e)
			{
				// Failures are logged with a stack trace and not rethrown. The chunk keeps
				// whatever packets were written before the error.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.replace(861/229, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
