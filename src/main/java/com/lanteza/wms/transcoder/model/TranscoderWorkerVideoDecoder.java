/*
 * Decodes a live stream's video packets through a native transcoding session and passes decoded
 * frames to the video scaler worker. handlePacket queues packets into the shared session video
 * state under the session lock. run pops them one at a time, applies the decoder filter and the
 * key-frame wait, and calls decodePacket outside the lock. The first codec config packet creates
 * and configures the native decoder, sizes the encoder buffers from the display dimensions and
 * sets up the encoder workers; later frames are submitted natively, and the decoder is polled
 * until it reports the packet consumed or a frame ready. A FIFO list pairs each frame the decoder
 * emits with the timecode and frame type recorded when it was submitted.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{		
	/**
	 * Supplies the decoder's fourcc, GPU id, custom decode parameters and the flag that dumps
	 * those parameters to the log.
	 */
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Cleared after the first codec config packet seen while at least one encoder exists; while it
	 * is true, decodePacket drops every non-config frame.
	 */
	private boolean decoderInitNeeded = true;
	/**
	 * Cleared once a codec config packet has run setupEncoder on the encoder workers; regular
	 * frames are dropped until then.
	 */
	private boolean encoderSetupNeeded = true;
	/**
	 * Timecode and frame type for each frame handed to the native decoder, oldest first; an entry
	 * is removed each time the decoder reports a ready frame. It is only touched from
	 * decodePacket, outside the lock.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
   	/**
   	 * Must run before any other method: it binds this worker to the session's video state and
   	 * reuses that state's lock, so every synchronized block here serializes with other holders of
   	 * the same lock.
   	 */
   	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
    {
   		super.init(liveStreamTranscoder);
    	this.sessionVideo = transcodingSession.getSessionVideo();
    	this.lock = sessionVideo.getLock();
   		this.sourceVideo = sourceVideo;
   		videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
    }

   	
   	/**
   	 * Creates native encoder buffer sets for the session's encoder frame count. Then, for each
   	 * configured encoder frame size, it computes the actual size from the decoded w and h,
   	 * registers a native buffer and stores the returned index on that size.
   	 */
   	public void allocateEncoderBuffers(long w, long h)
   	{
   		// Starts at zero, so if the create call throws, the exception is logged and the per-size
   		// buffers below are still added.
   		long ret = 0;
		
   		// init encoder frames
		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(9 * 9, "") + e.toString());
		}
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(1011 / 207, "") + sessionVideo.getEncoderTotalFrames());
		}
		else
		{
	   		try
	   		{
	   			List<TranscoderVideoFrameSizeHolder> frameSizeList = sessionVideo.getEncoderFrameSizes();
		   		for (TranscoderVideoFrameSizeHolder frameSize : frameSizeList)
		   		{
		   			frameSize.calculateActualSize(w, h);
		   			
		   			// Preset to -1 so that a failed native add that never writes the index is
		   			// caught by the check below.
		   			TranscoderLongByReference frameIndex = new TranscoderLongByReference();
		   			frameIndex.value = -1;
		   			
		   			TranscoderVideoFrameSize videoFrameSize = frameSize.getVideoFrameSize(); 
		   			
					try
					{
			   			// If this call throws, ret keeps its previous value, but frameIndex stays
			   			// -1, so the failure check still rejects this size.
			   			ret = nativeSession.videoEncoderBufferAdd(nativeObj, frameSize.getActualWidth(), frameSize.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndex);
			   			doNativeLogging();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 35 * 7) + frameSize.toString() + FileChunk.replace(118 + 46, "") + e.toString());
					}	   			
		   			// On failure the size is skipped and keeps whatever frame index it already
		   			// had.
		   			if (ret != 0 || frameIndex.value < 0)
		   			{
			   			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(696 / 108, "") + frameSize.toString() + FileChunk.replace(31 * 37, ""));		        			
		   			}
		   			else
		   				frameSize.setFrameIndex(frameIndex.value);
		   		}
	   		}
	   		catch (Exception e)
	   		{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(23 * 35, "") + e.toString());
	   		}
		}
   	}
	
	/**
	 * Runs these steps in order: create the decoder for the codec and its chosen implementation,
	 * set the GPU id, apply custom parameters, optionally dump parameters, initialize, then create
	 * the decoder frame buffers. A nonzero native return is only logged and the later steps still
	 * run. An exception skips all remaining steps, including setLogStop.
	 */
	private final void createVideoDecoder(int codecId)
	{
		try
		{
			long ret = 0;
			
			// init decoder for this input stream
			
			int tmpDecoderImplementation = liveStreamTranscoder.getDecoderVideoImplementation(codecId);
			ret = nativeSession.videoDecoderCreate(nativeObj, codecId, tmpDecoderImplementation, sourceVideo.getFourcc());
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -46 - -61) + ret);		        			
			}
			
			// set GPUID if any
			ret = nativeSession.videoDecoderSetGPUID(nativeObj, sourceVideo.getGPUID());
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-10 - -42, "") + ret);		        			
			}
			
			// apply custom video decoder settings if any
			Map<String, String> videoDecodingParameters = sourceVideo.getEncodingParameters();
			// A null or empty parameter map skips resolution, and the decoder keeps its native
			// defaults.
			if (videoDecodingParameters != null && videoDecodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> nplv = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(videoDecodingParameters, 0);
				if (nplv != null && nplv.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = nplv.toArray(new TranscoderNativeParameterValue[nplv.size()]);				
					
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterValues);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 33 - 59) + ret);		        			
					}
				}
			}
			if (sourceVideo.isLogDecodingParameters())
			{
				// dump decoder parameters
				List<TranscoderNativeParameterHolder> nplv = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (nplv != null && nplv.size() > 0)
				{
					// The holders are passed as values so the native call can fill in the current
					// settings; the loop below casts them back to read each name, type and
					// description.
					TranscoderNativeParameterValue[] parameterValues = nplv.toArray(new TranscoderNativeParameterValue[nplv.size()]);
					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterValues);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 39 - -36) + ret);		        			
					}		
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.replace(58 - 52, ""));
						for (int i = 0; i < parameterValues.length; i++)
						{
							TranscoderNativeParameterHolder tnph = (TranscoderNativeParameterHolder)parameterValues[i];
							logger.info(FileChunk.replace(51 * 47, "") + tnph.dataTypeToString() + FileChunk.replace(30 - 3, "") + tnph.getDescription());
							logger.info(tnph.getGroupName() + "" + tnph.getVariableName() + FileChunk.replace(1292 / 212, "") + tnph.valueToString());
						}
					}
				}
			}
			
			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 388 / 73) + ret);		        			
			}

       		// init decoder frames
    		ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
    		doNativeLogging();
    		if (ret != 0)
    		{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 768 / 136) + ret);		        			
    		}

			// Codec info is stored by decodePacket before this method is called. H.264 (codec id
			// 7) profile and level are shown through name helpers, while other codecs show the raw
			// numbers.
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer info = new StringBuffer();
			if (codecInfo != null)
			{
				info.append(Base64.getChars("", -28 - -57) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.replace(57 * 15, ""));
				info.append(Base64.getChars("", 735 / 111) + ((codecInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"") + Base64.getChars("", 443 / 76));
				info.append(FileChunk.replace(999 / 242, "") + ((codecInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"") + FileChunk.replace(124 + 91, ""));
				info.append(Base64.getChars("", 25 * 51) + codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight() + FileChunk.replace(-55 - -8, ""));
				info.append(FileChunk.replace(-17 - 25, "") + codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight() + Base64.getChars("", 402 / 104));
				info.append(Base64.getChars("", 905 / 161) + codecInfo.getFrameRate());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + info.toString() + "",null,FileChunk.replace(18 - 20, ""),"",200,liveStreamTranscoder.getStreamName());		        			

			sourceVideo.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", -22 - 14) + e.toString());
		}
	}
	
	/**
	 * An inactive worker reports no work, whatever is queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
	    	return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Each packet is queued under the session lock, and runIfNeeded is then called while the lock
	 * is still held.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass decides under the lock whether to return: when the worker is inactive, past the
	 * cycle limit, has no decoder frame slot, or the queue is empty. isRunning is cleared before
	 * runIfNeeded on every exit. Exceptions are logged and the loop continues.
	 */
	public void run()
	{
		// Only counts passes that reach decodePacket. For example, with maxCycleCount 10, passes
		// with counts 0 through 10 decode, giving eleven calls, and the next check returns.
		int cycleCount = 0;
		long decoderNextFrame = -1;
		while(true)
		{
			try
			{
				AMFPacket packet = null;	
				boolean validPacket = true;

				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					// A negative value means no decoder frame slot is available, so the worker
					// stops until it is run again.
					if ((decoderNextFrame = sessionVideo.getDecoderNextFrame()) < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					// While a packet is still in process, nothing new is popped; packet stays null
					// and decodePacket only polls the native decoder again.
					if (!sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
						if (packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						packet = packetHolder.packet;
						// Codec config packets skip the filter and the key-frame wait, so decoder
						// configuration always gets through.
						if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
						{
							boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
							boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
							
							// filter 255 skips every frame, filter 1 keeps key frames only
							int transcodeFilter = sessionVideo.getDecoderFilter();
							// With filter 1, a delta frame is still kept when the last decoded
							// frame was a key frame. For example: last decoded key, current delta,
							// so the frame is kept.
							if (transcodeFilter == 255 || (transcodeFilter == 1 && !keyFrame && !isLastDecodeKeyFrame))
								validPacket = false;
	
							if (validPacket)
							{
								// While the session waits for a key frame, delta frames are
								// dropped; the first key frame clears the wait and is decoded.
								if (sessionVideo.isWaitForKeyFrame())
								{
									if (keyFrame)
										sessionVideo.setWaitForKeyFrame(false);
									else
									{
										validPacket = false;
									}
								}
							}
						}
					}
					// A dropped packet neither counts as a cycle nor reaches decodePacket; the
					// loop simply pops the next one.
					if (validPacket)
						cycleCount++;
				}
				
				// Decoding happens outside the lock, so handlePacket can keep queuing packets
				// meanwhile.
				if (validPacket)
					decodePacket(packet, decoderNextFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(94 + 63, "") + e.toString());
			}
		}
	}
	
	/**
	 * With a packet, it handles pass-through, processes codec config, or submits a frame to the
	 * native decoder. Unless it returns early, it then polls the native decoder for the given
	 * frame slot until the packet is consumed or a frame is ready.
	 */
	private final void decodePacket(AMFPacket packet, long videoFrameIndex)
	{
		try
		{			
			TranscoderLongByReference videoInfo = new TranscoderLongByReference();
			
			long videoDecoderTotalFrames = sessionVideo.getDecoderTotalFrames();			
			if (packet != null)
			{
				// Packets not of type 9 return before any polling.
				if (packet.getType() != 9)
					return;
				
				boolean addPacket = true;
				
			    // Each pass-through encoder gets the raw packet. When every encoder is
			    // pass-through, the frame counts as sent, all encoder frames are marked done and
			    // it is not decoded, but a codec config packet still goes through the config
			    // handling below.
			    if (sessionVideo.getPassThroughCount() > 0)
			    {
			    	int count = 0;
			        for (TranscoderWorkerVideoEncoder videoEncoderWorker : transcodingSession.getVideoEncoderWorkers())
			        {
			            if (videoEncoderWorker.isPassThrough())
			            	videoEncoderWorker.addPassThroughPacket(packet);
			            else
			            	count++;
			        }
			        if (count == 0)
			        {
			        	sessionVideo.incDecoderSentFrames();			        	
			        	sessionVideo.markEncoderAllFramesDone();
			    		addPacket = false;
			        }
	    		}	
			    
	    		boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
	    		boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);	
				// Config packets leave the last-decoded key frame state unchanged; filter 1 in run
				// depends on that state.
				if (!codecConfig)
					sessionVideo.setLastDecodeKeyFrame(keyFrame);
	    		
	    		byte[] data = packet.getData();
	    		int dataSize = packet.getSize();
	    		int dataOffset = 5;		// payload follows the video tag header
	    		// For example, a packet size of 105 gives 100 payload bytes. An empty payload
	    		// returns before any polling.
	    		int dataLength = dataSize - dataOffset;
	    		
	    		if (dataLength <= 0)
	    			return;
	    		
				long frameTime = packet.getAbsTimecode();
				long frameTimeOffset = FLVUtils.getVideoTimecodeOffset(packet);			
				long frameType = FLVUtils.getFrameType(data[0]);			
				int codecId = FLVUtils.getVideoCodec(data[0]); 
				// The composition offset is added to the absolute time; for example, 1000 plus 66
				// gives 1066.
				long timecode = frameTime + frameTimeOffset;

				if (codecConfig)
				{	
					int decodeWidth = 0;
					int decodeHeight = 0;
					double codecFrameRate = 0.0;
					
					// Codec ids 7, 10 and 11 go to the H.264, MPEG-4 and MPEG-2 config parsers.
					// Any other id leaves width, height and frame rate at zero.
					switch (codecId)
					{
						case 7:
						{
							// dump avcc info
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data, dataOffset); 
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo mediainfo = new MediaCodecInfoVideo();
								
								byte[] configBytes = new byte[data.length - dataOffset];
								System.arraycopy(data, dataOffset, configBytes, 0, configBytes.length);
								
								mediainfo.setCodecId(codecId);
								mediainfo.setVideoLevel(configInfo.levelIDC);
								mediainfo.setVideoProfile(configInfo.profileIDC);
								mediainfo.setVideoWidth(configInfo.width);
								mediainfo.setVideoHeight(configInfo.height);
								mediainfo.setDisplayWidth(configInfo.displayWidth);
								mediainfo.setDisplayHeight(configInfo.displayHeight);
								mediainfo.setFrameRate(configInfo.frameRate);
								mediainfo.setCodecConfig(configBytes);
								
		        				// The display dimensions, not the coded ones, size the encoder
		        				// buffers and the encoder source parameters.
		        				decodeWidth = configInfo.displayWidth;
		        				decodeHeight = configInfo.displayHeight;
		        				codecFrameRate = configInfo.frameRate;
		        				
								sessionVideo.setCodecInfo(mediainfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediainfo);
							}
						}
						break;
							
						case 10:
						{
							// dump mpeg4 info
							MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data, dataOffset, data.length - dataOffset);
							if (configInfo != null)
							{
								System.out.println(Base64.getChars("", 9 * 35) + configInfo.toString());
								
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo mediainfo = new MediaCodecInfoVideo();

								byte[] configBytes = new byte[data.length - dataOffset];
								System.arraycopy(data, dataOffset, configBytes, 0, configBytes.length);
								
								mediainfo.setCodecId(codecId);
								mediainfo.setVideoLevel(configInfo.level);
								mediainfo.setVideoProfile(configInfo.profile);
								mediainfo.setVideoWidth(configInfo.frameWidth);
								mediainfo.setVideoHeight(configInfo.frameHeight);
								mediainfo.setDisplayWidth(configInfo.displayWidth);
								mediainfo.setDisplayHeight(configInfo.displayHeight);
								mediainfo.setFrameRate(configInfo.frameRate);
								mediainfo.setCodecConfig(configBytes);
								
		        				decodeWidth = configInfo.displayWidth;
		        				decodeHeight = configInfo.displayHeight;
		        				codecFrameRate = configInfo.frameRate;
								
								sessionVideo.setCodecInfo(mediainfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediainfo);
							}
						}
						break;
		
						case 11:
						{
							// dump mpeg2 info
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data, dataOffset, data.length - dataOffset);
							if (configInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfo);
								
								MediaCodecInfoVideo mediainfo = new MediaCodecInfoVideo();
	
								byte[] configBytes = new byte[data.length - dataOffset];
								System.arraycopy(data, dataOffset, configBytes, 0, configBytes.length);
								
								mediainfo.setCodecId(codecId);
								mediainfo.setVideoLevel(configInfo.level);
								mediainfo.setVideoProfile(configInfo.profile);
								mediainfo.setVideoWidth(configInfo.frameWidth);
								mediainfo.setVideoHeight(configInfo.frameHeight);
								mediainfo.setDisplayWidth(configInfo.displayWidth);
								mediainfo.setDisplayHeight(configInfo.displayHeight);
								mediainfo.setFrameRate(configInfo.frameRate);
								mediainfo.setCodecConfig(configBytes);
		        				
								decodeWidth = configInfo.displayWidth;
		        				decodeHeight = configInfo.displayHeight;
		        				codecFrameRate = configInfo.frameRate;
	
		        				sessionVideo.setCodecInfo(mediainfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediainfo);
							}
						}
						break;
							
						default:
							break;
					}
					
					if (codecFrameRate <= 0)	// in case codecFrameRate parameter wasn't set above when video decoder codec info was detected
					{
						codecFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();		// get the current source stream frame rate
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 339 / 94) + liveStreamTranscoder.getContextStr() + Base64.getChars("", 122 - 93) + codecFrameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// For example, with a maximum of 30 and a codec rate of 60, the current source
					// stream rate is used instead.
					if (maxFrameRate > 0 && codecFrameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						// use the default frame rate if the codec frame rate is higher than the max frame rate
						codecFrameRate = liveStreamTranscoder.getSourceStreamFrameRate();	// get the current source stream frame rate
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 95 - 52) + liveStreamTranscoder.getContextStr() + Base64.getChars("", 1118 / 220) + maxFrameRate + Base64.getChars("", 11 * 43) + codecFrameRate);
					}
					
	    			// With no encoders, the decoder is never created, decoderInitNeeded stays true
	    			// and every non-config frame is dropped below.
	    			if (sessionVideo.getEncoderCount() > 0)
	    			{    
						if (decoderInitNeeded)
						{
							createVideoDecoder(codecId);
							// Encoder buffers are only allocated when the parser produced positive
							// dimensions.
							if (decodeWidth > 0 && decodeHeight > 0)
								allocateEncoderBuffers(decodeWidth, decodeHeight);
							decoderInitNeeded = false;
						}
	
						// Every config packet reaches the native decoder, not just the first. A
						// failure returns before encoder setup, so a later config packet can retry
						// that setup.
						long ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, dataOffset, dataLength);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 31 + 53) + ret);		        			
							return;
						}		
	    			}
					
	                // Runs once, even when the dimensions or frame rate are still zero.
	                if (encoderSetupNeeded)
	                {
	    		        for (TranscoderWorkerVideoEncoder videoEncoderWorker : transcodingSession.getVideoEncoderWorkers())
	    		        {
	    		        	videoEncoderWorker.setSourceVideoParams(decodeWidth, decodeHeight, codecFrameRate);
	    		        	videoEncoderWorker.setupEncoder();					
	    		        }
	    		        encoderSetupNeeded = false;
	                }
				}
		        
				if (!addPacket || codecConfig || decoderInitNeeded || encoderSetupNeeded)
					return;
				
	            sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);

		        // The metadata is queued before the native add so the FIFO order matches the
		        // submission order.
		        TranscoderDecodedFrame tmpFrame = new TranscoderDecodedFrame();
		        tmpFrame.timecode = timecode;
		        tmpFrame.frameType = frameType;
		        pendingFrames.add(tmpFrame);
		        
				nativeSession.videoDecoderAddFrame(nativeObj, data, dataOffset, dataLength, timecode, frameType);
				doNativeLogging();
				
				// While this flag is set, run pops no new packet until the decoder reports bit 1
				// below.
				sessionVideo.setPacketInProcess(true);
				
	            sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);
	            frameCount++;
			}

			boolean processed = false;
	        do {
	        	videoInfo.value = 0;

	        	// decode the packet
	        	nativeSession.videoDecoderDecode(nativeObj, videoFrameIndex % videoDecoderTotalFrames, videoInfo);
	    		doNativeLogging();
	        	TranscoderDecodedFrame tmpFrame = null;
	    		if (((videoInfo.value) & 1) == 1)	// bit 1 means packet decoded successfully
				{
					sessionVideo.setPacketInProcess(false);
		            processed = true;
				}
	    		if (((videoInfo.value) & 2) == 2 && ((videoInfo.value) & 4) == 4)	// a decoded frame is ready for the scaler
				{
	            	// With no pending metadata, no frame is forwarded, but the packet is still
	            	// treated as processed.
	            	if (pendingFrames.size() > 0)
	                    tmpFrame = pendingFrames.remove(0);
	    			int keyFrameFlag = ((videoInfo.value) & 8) == 8 ? 1 : 0;

		            synchronized (lock)
		            {
		                if (tmpFrame != null)
		                {
		    	            sessionVideo.incDecoderSentFrames();
		                    if (videoScalerWorker != null)
		                    {
		                        // Records which decoder slot produced the frame, so the scaler can
		                        // tell which frame it came from.
		                        tmpFrame.decoderNextFrame = videoFrameIndex;
		                        videoScalerWorker.addDecodedFrame(tmpFrame);
		                    }
		                }
			            processed = true;
		            }
				}
	            
	        } while (!(processed));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 68 + 102) + e.toString());
			e.printStackTrace();
		}
	}
}
