/*
 * Decodes the audio track of a live stream for a transcoding session and feeds the decoded frames
 * to that session's audio encoders. Packets enter the shared session audio queue through
 * handlePacket; run drains the queue in bounded cycles under the session lock and calls
 * processPacket outside it. processPacket forwards raw packets to pass-through encoders and
 * derives codec info from a codec-config packet or from the first media packets. It then creates
 * the native decoder and sets up the encoders once, and decodes a first frame to learn the sample
 * rate and channel count, which it uses to initialise the encoders and allocate decoder buffers.
 * Each later frame is decoded into slot nextDecodeFrame modulo the total frame count and queued to
 * every non-pass-through encoder; encoders report back through markEncoderFrameDone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
    /**
     * Source whose setLogStop(true) is called once the native decoder initialises successfully.
     */
    private TranscoderStreamSourceAudio sourceAudio = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
    /**
     * Cleared after the first packet that triggers setup, even when no encoder exists and no
     * decoder is created. It stays set if decoding the codec config fails, so setup is retried on
     * the next such packet.
     */
    private boolean decoderSetupPending = true;
    private boolean encoderSetupPending = true;
    /**
     * Set to false only by createDecoder for layer-3 MP3 at an unsupported sample rate; after that
     * no frame is ever decoded by this worker.
     */
    private boolean decodeAllowed = true;
    /**
     * Starts at 3 and is overwritten with the MP3 header layer; createDecoder reads it only for
     * codec 2.
     */
    private int decoderImplementation = 3;
    /**
     * Stays -1 until an MP3 header is parsed, and -1 fails isValidSampleRate.
     */
    private int sampleFrequency = -1;
    /**
     * Counts packets rejected by validatePacket; it throttles the warning so that only every 250th
     * drop is logged.
     */
    private long droppedFrameCount = 0L;

    /**
     * Must run before any other call, because it takes the lock from the session audio.
     * handlePacket, the encoder callbacks and run therefore all synchronise on the same monitor.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio sourceAudio)
    {
        super.init(liveStreamTranscoder);
        sessionAudio = transcodingSession.getSessionAudio();
        lock = sessionAudio.getLock();
        this.sourceAudio = sourceAudio;
    }
    
    /**
     * Works in two native steps: it creates buffers for the decoder's total frame count, then
     * allocates each buffer for a per-codec sample count, channel count and rate. A nonzero result
     * from the first step is logged and skips the second. Exceptions are logged, not rethrown.
     */
    private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
    {
        try
        {
            long result = 0L;
            long lresult = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
            doNativeLogging();
            if (lresult != 0) {
                result = lresult;
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(1311 / 248, "") + result);
                return;       
            }
            
            // Samples per buffer default to 1024 and are 2048 for codecs 2, 7, 8 and 11. For
            // example, stereo MP3 at 44100 Hz calls audioDecoderBuffersAllocate(nativeObj, 2048,
            // 2, 44100).
            long frames = 1024L;
            switch (codecId)
            {
	            case 2:
	            	frames = 2048L;
	            	break;
	            case 7:
	            case 8:
	            	frames = 2048L;
	            	break;
	            case 10:
	            	frames = 1024L;
	            	break;
	            case 11:
	            	frames = 2048L;
	            	break;
            }

            lresult = nativeSession.audioDecoderBuffersAllocate(nativeObj, frames, channels, sampleRate);
            doNativeLogging();        	
            if (lresult != 0)
            {
                result = lresult;
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 18 + 32) + result);
            } 
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.replace(1217 / 199, "") + e.toString());
        }
    }
    
    /**
     * Accepts only 32000, 44100 and 48000. For example, 22050 or the unset value -1 returns false.
     */
    final boolean isValidSampleRate(int sampleRate)
    {
        if (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000)
            return true;
        return false;
    }
    
    /**
     * The implementation normally comes from the transcoder for this codec. For MP3 it is the
     * header layer instead, and layer 3 with a rate outside isValidSampleRate disables decoding
     * and returns before any native decoder is created. Otherwise it creates and initialises the
     * native decoder and, on success, logs the session codec info.
     */
    private final void createDecoder(int codecId)
    {
        try
        {
            long result = 0L;
            
            int decoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
            
            // MP3
            if (codecId == 2) {
            	decoderImplementation = this.decoderImplementation;
            	if (this.decoderImplementation == 3)
            	{
                	if (!isValidSampleRate(sampleFrequency))
                	{
            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(451 / 75, "") + liveStreamTranscoder.getContextStr() + Base64.getChars("", -26 - -61) + sampleFrequency + FileChunk.replace(61 + 112, ""));
            			decodeAllowed = false;
            			return;
                	}
            	}
            }
            
            long lresult = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImplementation);
            doNativeLogging();
            if (lresult != 0)
            {
                result = lresult;
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(65 + 125, "") + result);
                return;       
            }
            
            lresult = nativeSession.audioDecoderInitialize(nativeObj);
            doNativeLogging();        	
            if (lresult != 0)
            {
                result = lresult;
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(27 * 19, "") + result);
            }
            else
            {
                MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
                StringBuffer sb = new StringBuffer();
                if (codecInfo != null)
                {
                    sb.append(Base64.getChars("", 27 - 7) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.getChars("", 9 * 51));
                    // For codec ids 10 and 2 the object type is shown as an AAC profile name; for
                    // any other codec the raw number is appended.
                    sb.append(Base64.getChars("", 33 * 25) + (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"") + FileChunk.replace(353 / 55, ""));
                    sb.append(FileChunk.replace(45 + 48, "") + codecInfo.getAudioSampleFrequency() + FileChunk.replace(53 * 63, ""));
                    sb.append(Base64.getChars("", -11 - 5) + codecInfo.getAudioChannels());
                }
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, Base64.getChars("", 32 - 13), "", 200, liveStreamTranscoder.getStreamName());
                sourceAudio.setLogStop(true);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.replace(3 * 31, "") + e.toString());
        }
    }    
    
    /**
     * Returns false while the worker is inactive; otherwise it defers to the session audio's
     * decoder queue under the lock.
     */
    protected boolean isWorkWaiting()
    {
        synchronized(lock)
        {
            if (active)
                return sessionAudio.isDecoderWorkWaiting();
        }
        return false;
    }

    /**
     * Queueing the packet and calling runIfNeeded both happen under the lock, so the queue and the
     * running state change together.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        synchronized (lock)
        {
            sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
            runIfNeeded();
        }
    }
    
    /**
     * Callback from an encoder when it has finished the frame with this counter; the worker is
     * rescheduled after the session is updated.
     */
    public void markEncoderFrameDone(long audioFrameCounter)
    {
        synchronized (lock)
        {
            sessionAudio.markEncoderFrameDone(audioFrameCounter);
            runIfNeeded();
        }
    }
    
    /**
     * Advances the session's current decoder frame and reschedules the worker under the same lock.
     */
    public void incDecoderCurrentFrame()
    {
        synchronized (lock)
        {
            sessionAudio.incDecoderCurrentFrame();
            runIfNeeded();
        }
    }
    
    /**
     * Each pass picks one packet under the lock. The run ends when the worker is inactive, when
     * more than maxCycleCount packets have been processed in this run, when getDecoderNextFrame is
     * negative (no decoder frame available), or when the queue is empty.
     */
    public void run()
    {
        int pktProcessed = 0;
        long nextDecodeFrame = -1L;
        
        while (true)
        {
        	try
        	{
	            AMFPacket packet = null;
	            boolean processPacket = true;
	            boolean isEnd = false;
	            synchronized (lock)
	            {
	                if (!active || pktProcessed > maxCycleCount)
	                {
	                    isEnd = true;
	                }
	                else
	                {
		            	nextDecodeFrame = sessionAudio.getDecoderNextFrame();
		                if (nextDecodeFrame < 0L)
		                {
		                    isEnd = true;
		                }
		                else
		                {
		                    TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
		                    if (packetHolder != null)
		                    {
		                    	packet = packetHolder.packet;
		                        // With a decoder filter of 255, media packets are popped and
		                        // discarded without decoding and without counting toward
		                        // pktProcessed. Codec-config packets still pass, as does a holder
		                        // with a null packet.
		                        if (packet != null && !FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255)
		                        	processPacket = false;
		                        if (processPacket)
		                        	pktProcessed++;
		                    }
		                    else
		                    {
		                        isEnd = true;
		                    }
		                }
	                }
	                
	                if (isEnd)
	                {
	                    // isRunning is cleared before runIfNeeded is called, and both happen while
	                    // the lock is still held.
	                    isRunning = false;
	                    runIfNeeded();
	                    return;
	                }
	            }
	                    
	            // The native decode runs outside the lock, so handlePacket and the encoder
	            // callbacks are not held up by it.
	            if (processPacket)
	            	processPacket(packet, nextDecodeFrame);
        	}
        	catch(Exception e)
        	{
                // An exception affects only the current packet; the loop goes on with the next
                // one.
                WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.replace(47 * 9, "") + e.toString());
        	}
        	
        }
    }

    /**
     * Only Speex (11) payloads are checked; every other codec counts as valid.
     */
    private final boolean validatePacket(int codecId, byte[] data, int offset, int size, long pts)
    {
    	boolean valid = true;
    	
        switch (codecId)
        {
    	case 11: // Speex
            valid = SpeexUtils.validatePacket(data, offset, size);
    		break;
        }
    	
    	return valid;
    }
    
    /**
     * A null packet, or one whose type is not 8 (FLV audio), is ignored.
     */
    private final void processPacket(AMFPacket packet, long nextDecodeFrame)
    {
        try
        {
            long result = 0L;
            long lresult = 0;
            // Size of the decoder frame ring; decoded frames are stored at nextDecodeFrame modulo
            // this value.
            long totalFrames = sessionAudio.getDecoderTotalFrames();
            List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
            boolean processPacket = true;

            // audio packet
            if (packet != null && packet.getType() == 8)
            {
                // Each audio packet is handed raw to every pass-through encoder. If no encoder
                // needs decoding, the frame is counted as sent and marked done by all encoders,
                // and setup and decode are skipped. For example, two pass-through encoders skip
                // decoding, while one pass-through plus one transcoding encoder gives endEncoders
                // 1, so the packet is decoded.
                if (sessionAudio.getPassThroughCount() > 0)
                {
                	  int endEncoders = 0;
                	  Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator();
                      while (iter.hasNext())
                      {
                          TranscoderWorkerAudioEncoder encoder = iter.next();
                          if (encoder.isPassThrough())
                          {
                              encoder.addPassThroughPacket(packet);
                          }
                          else
                              endEncoders++;
                      }
                      if (endEncoders == 0)
                      {
                          synchronized (lock)
                          {
                        	 sessionAudio.incDecoderSentFrames();
                      		 sessionAudio.markEncoderAllFramesDone();
                      		 processPacket = false;
                          }
                      }
                }
                
                // Codec info is still parsed below even when pass-through consumed the packet;
                // only setup and decoding are gated by processPacket.
                boolean initCodec = FLVUtils.isAudioCodecConfig(packet);
                byte[] audioData = packet.getData();
                int audioDataSize = packet.getSize();
                
                // A packet needs more than the tag byte plus one byte of payload; smaller packets
                // are dropped silently.
                if (audioDataSize > 2)
                {
	                long pts = packet.getAbsTimecode();
	                int codec = FLVUtils.getAudioCodec(audioData[0]);
	                // AAC (10) carries an extra packet-type byte, so its payload starts at offset
	                // 2 instead of 1.
	                int headerLength = 1;
	                // AAC
	                if (codec == 10)
	                    headerLength = 2;
	
	                boolean isNew = false;
	                MediaCodecInfoAudio codecInfo = null;
	
	                if (initCodec)
	                {
	                    // Only AAC config is parsed into codec info. isNew is set for any config
	                    // packet, even if parsing returns null, so every config packet triggers
	                    // pending setup.
	                    if (codec == 10)
	                    {
	                        AACFrame frame = AACUtils.decodeAACCodecConfig(audioData, headerLength);
	                        if (frame != null)
	                        {
	                            // The stored config excludes the header bytes. For example, a
	                            // 4-byte AAC config packet yields 2 config bytes.
	                            byte[] codecConfig = new byte[audioDataSize-headerLength];
	                            System.arraycopy(audioData, headerLength, codecConfig, 0, codecConfig.length);
		            			codecInfo = new MediaCodecInfoAudio();
		            			codecInfo.setCodecId(codec);
		            			codecInfo.setAudioObjectType(frame.getProfileObjectType());
		            			codecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
		            			codecInfo.setAudioChannels(frame.getChannels());
		            			codecInfo.setAudioSampleFrequency(frame.getSampleRate());
		            			codecInfo.setCodecConfig(codecConfig);
		                        sessionAudio.setCodecInfo(codecInfo);
		                        liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
	                        }
	                    }
	                    isNew = true;
	                }
	                else if (decoderSetupPending || encoderSetupPending)
	                {
	                    // Without a config packet, codec info is taken from media packets while
	                    // setup is pending. Codecs not listed here leave isNew false, so setup
	                    // waits indefinitely for them.
	                    switch (codec)
	                    {
	                        case 2: // MP3
	                        	// MP3 needs the tag byte plus the 4-byte frame header, which is
	                        	// copied from offset 1.
	                        	if (audioDataSize >= 5)
	                        	{
		                            byte[] framehead = new byte[4];
		                            MP3HeaderData header = new MP3HeaderData();
		                            System.arraycopy(packet.getData(), 1, framehead, 0, 4);
		                            int head = MP3BufferedDecoder.syncHeader((byte)0, framehead, header);
		                            // A zero result means no usable frame header; codec info is
		                            // not set and the next packet is tried.
		                            if (head != 0)
		                            {
				                            int channels = 2;
		                                    MP3BufferedDecoder.decodeHeader(head, 0, header);
		                                    // Mode 3 gives one channel; every other mode gives
		                                    // two.
		                                    switch (header.h_mode) 
		                                    {
		                                    	case 0:
		                                    		channels = 2;
		                                    		break;
		                                    	case 1:
		                                    		channels = 2;
		                                    		break;
		                                    	case 2:
		                                    		channels = 2;
		                                    		break;
		                                    	case 3:
		                                    		channels = 1;
		                                    		break;
		                                    }
		                                    codecInfo = new MediaCodecInfoAudio();
		                                    codecInfo.setCodecId(codec);
		                                    codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
		                                    codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
		                                    codecInfo.setAudioChannels(channels);
		                                    codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
		                                    // The layer is kept for createDecoder, and the
		                                    // frequency is kept for its sample-rate check.
		                                    decoderImplementation = header.h_layer;
		                                    sampleFrequency = MP3BufferedDecoder.frequency(header);
		                                    sessionAudio.setCodecInfo(codecInfo);
		                                    liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
		                                    isNew = true;
		                            }
	                        	}                            
	                            break;
	                        case 7:
	                        case 8:
	                            // Codecs 7 and 8 get fixed info: object type 0, 1024 samples per
	                            // frame, mono, 16000 Hz.
	                            codecInfo = new MediaCodecInfoAudio();
	                            codecInfo.setCodecId(codec);
	                            codecInfo.setAudioObjectType(0);
	                            codecInfo.setAudioSamplesPerFrame(1024);
	                            codecInfo.setAudioChannels(1);
	                            codecInfo.setAudioSampleFrequency(16000);
	                            sessionAudio.setCodecInfo(codecInfo);
	                            liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
	                            isNew = true;
	                            break;
	                        case 11: // Speex
	                            // Speex gets fixed info: object type 1, 320 samples per frame,
	                            // mono, 16000 Hz.
	                            codecInfo = new MediaCodecInfoAudio();
	                            codecInfo.setCodecId(11);
	                            codecInfo.setAudioObjectType(1);
	                            codecInfo.setAudioSamplesPerFrame(320);
	                            codecInfo.setAudioChannels(1);
	                            codecInfo.setAudioSampleFrequency(16000);
	                            sessionAudio.setCodecInfo(codecInfo);
	                            liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
	                            isNew = true;
	                            break;
	                    }
	                }
	
	                if (processPacket)
	                {
		                if (isNew)
		                {
		                    // The native decoder is created only when the session has encoders.
		                    // For a config packet, the payload after the header is fed to it as
		                    // codec config, and a failure returns before decoderSetupPending is
		                    // cleared.
		                    if (decoderSetupPending)
		                    {
		                        if (sessionAudio.getEncoderCount() > 0)
		                        {
		                            createDecoder(codec);
		                            if (initCodec)
	                                {
		                                lresult = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioData, headerLength, audioDataSize-headerLength);
		                                doNativeLogging();
		                                if (lresult != 0)
		                                {
		                                    result = lresult;
		                                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 33 * 7) + result);
		                                    return;
		                                }
	                                }
		                        }
		                        decoderSetupPending = false;
		                    }
		                    // setupEncoder runs once on every encoder, pass-through ones included.
		                    if (encoderSetupPending)
		                    {
		                        Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator();
		                        while (iter.hasNext())
		                        {
		                            TranscoderWorkerAudioEncoder encoder = iter.next();
		                            encoder.setupEncoder();
		                        }
		
		                        encoderSetupPending = false;
		                    }
		                }
		
		                // Decoding needs a media packet, both setup steps complete, decodeAllowed
		                // still true and at least one encoder.
		                if (!initCodec && !decoderSetupPending && !encoderSetupPending && decodeAllowed)
		                {
		                    if (sessionAudio.getEncoderCount() > 0)
		                    {
		                        long firstFrameInitialized = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		                        doNativeLogging();
		                        // The native decoder has not yet produced its first frame, so this
		                        // packet initialises it and then the stream format is read back.
		                        if (firstFrameInitialized == 0L)
		                        {
		                            lresult = 0L;
		
		                            // Codecs 7 and 8 get a synthetic 9-byte first frame: a flag
		                            // byte of 1, a 4-byte sample rate and a 4-byte channel count.
		                            // The rate defaults to 8000 and is replaced by the RTP audio
		                            // track's timescale when the stream has one. For example, a
		                            // timescale of 16000 gives bytes 1, then 16000 as four bytes,
		                            // then 1 as four bytes.
		                            if (codec == 7 || codec == 8)
		                            {
		                                // first frame: flag byte, sample rate, channel count
		                                byte[] firstframe = new byte[9];
		                                int index = 0;
		                                firstframe[index] = (byte)1;
		                                index++;
		
		                 				// default sample rate
		                				int sampleRate = 8000;
		                                
		                                int numChannels = 1;
		                                
		                                String streamName = liveStreamTranscoder.getStreamName();
		                                if (streamName != null)
		                                {
		                                	IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
		                                	if (stream != null)
		                                	{
		                                		RTPStream rtpStream = stream.getRTPStream();
		                                		if (rtpStream != null)
		                                		{
		                                    		RTPTrack audioTrack = rtpStream.getAudioTrack();
		                                    		if (audioTrack != null)
		                                    			sampleRate = audioTrack.getTimescale();
		                                		}
		                                	}
		                                }			    
		                                
		                                BufferUtils.intToByteArray(sampleRate, firstframe, index, 4);
		                                index += 4;
		                                BufferUtils.intToByteArray(numChannels, firstframe, index, 4);
		                                lresult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstframe, 0L, firstframe.length);
		                            }
		                            else
		                            {
		                            	// Other codecs use the packet's own payload as the first
		                            	// frame.
		                            	lresult = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioData, headerLength, audioDataSize-headerLength);
		                            }
		                            doNativeLogging();
		                            if (lresult != 0)
		                            {

		                                result = lresult;
		                                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(253 / 50, "") + result);
		                                return;
		                            }
		                            
		                            // If the decoder still reports no first frame, nothing is
		                            // decoded and the next packet tries again.
		                            firstFrameInitialized = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
		                            if (firstFrameInitialized == 0L)
		                            	return;

		                            // Sample rate and channels come from the native decoder, not
		                            // from the parsed codec info. Every encoder is initialised
		                            // with them before the decoder buffers are allocated and the
		                            // session records the format.
		                            TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
		                            nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
		                            doNativeLogging();
		                            
						            int sampleRate = (int)sampleRateRef.value;
						            TranscoderLongByReference channelsRef = new TranscoderLongByReference();
		                            nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
		                            doNativeLogging();
						            int channels = (int)channelsRef.value;
		
						            Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator();
		                            while(iter.hasNext())
		                            {
		                            	TranscoderWorkerAudioEncoder encoder = iter.next();
		                                encoder.initializeEncoder(channels, sampleRate);
		                            }
		                                
		                            allocateDecoderBuffers(codec, channels, sampleRate);
		                            sessionAudio.setDecoderAudioInfo(channels, sampleRate);
		                        }
		
		                        // This is reached directly after a successful first-frame step
		                        // too, so the same packet is then decoded as a normal frame.
		                        if (firstFrameInitialized != 0L)
		                        {	
		                        	boolean validPacket = validatePacket(codec, audioData, headerLength, audioDataSize-headerLength, pts);
		                        	
			                        if (validPacket)
			                        {
			                        	// The target slot wraps around the ring: nextDecodeFrame
			                        	// 37 with 16 total frames writes slot 5.
			                        	lresult = nativeSession.audioDecoderDecodeFrame(nativeObj, audioData, headerLength, audioDataSize-headerLength, pts, (nextDecodeFrame % totalFrames));
			                        	
			                        }
			                        else
			                        {
		                        		// Logs happen when the count before increment is 0, 250,
		                        		// 500 and so on, and the message shows the count plus one.
		                        		if ((droppedFrameCount % 250) == 0)
		                				{
		                        			String lmsg = Base64.getChars("", 33 * 57) + liveStreamTranscoder.getContextStr() + "" + FLVUtils.audioCodecToString(codec) + Base64.getChars("", -57 - -4) + (droppedFrameCount+1);
		                        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(lmsg);
		                				}
		                        		droppedFrameCount++;
			                        }
		                            doNativeLogging();
		                            if (lresult != 0)
		                            {
		                                result = lresult;
		                                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 17 - -40) + result);
		                            }
		                            else
		                            {
		                                // On success, under the lock, the frame is counted as sent
		                                // and one TranscoderDecodedFrame tagged with
		                                // nextDecodeFrame is queued to each non-pass-through
		                                // encoder. A counter then records how many encoders must
		                                // finish it. For example, three encoders with one
		                                // pass-through queue two frames and call
		                                // addEncoderFrameCounter(nextDecodeFrame, 2).
		                                synchronized (lock)
		                                {
		                                	sessionAudio.incDecoderSentFrames();
		                                    
		                                    // Let main worker know how many frames
		                                    // need to be processed
		                                    long numEncoders = 0L;
		                                    Iterator<TranscoderWorkerAudioEncoder> iter = audioEncoders.iterator();
		                                    while (iter.hasNext())
		                                    {
		                                    	TranscoderWorkerAudioEncoder encoder = iter.next();
		                                        if (encoder.isPassThrough())
		                                            continue;
		                                        numEncoders++;
		                                        
		                                        TranscoderDecodedFrame audioFrame = new TranscoderDecodedFrame();
		                                        audioFrame.decoderNextFrame = nextDecodeFrame;
		                                        encoder.addEncoderFrame(audioFrame);
		                                    }
		                                    
		                                    // If there are no encoder frames then don't add a counter
		                                    if (numEncoders > 0L)
		                                    {
		                                    	sessionAudio.addEncoderFrameCounter(nextDecodeFrame, (int)numEncoders);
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
        catch (Exception e)
        {
            // Any exception drops the current packet after it is logged and its stack trace is
            // printed; the caller's loop continues.
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(-61 - -19, "") + e.toString());
            e.printStackTrace();
        }
    }
}
