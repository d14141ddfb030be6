/*
 * Runs a native video transcoder over a batch of FLV-style AMF packets for one rendition of a VOD
 * session, and writes the transcoded bytes back into the same packet objects. init creates the
 * native session and instance handle, shutdown destroys them, and after each native call
 * doNativeLogging moves the instance's queued log statements into the Java logger. transcode is
 * the batch path: it parses transcoderData into settings, collects every video frame, makes one
 * native call over all of them, then puts the results onto the original packets and rebuilds the
 * codec config packet. transcode2 works frame by frame: on the first codec config packet it sets
 * up the decoder and encoder, then decodes and re-encodes each frame, and it also writes an Annex
 * B elementary stream to a dump file.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination 
{
	/**
	 * Appended to the session's context string in getContextStr and written into encoder setup
	 * warnings, so it identifies this destination in log output.
	 */
	private String							name				= Base64.getChars("", 9 * 9);
	private TranscoderVODSession 			session				= null;
	private String 							transcoderData  	= null;
	private MediaListRendition 				rendition			= null;
	/**
	 * Read only by transcode2, so repeated transcode2 calls on one object share a single native
	 * instance; transcode ignores this flag and creates and destroys an instance on every call.
	 */
	private boolean							needsInit			= true;
	/**
	 * These two flags make transcode2 set up the native decoder and encoder once per object, on
	 * the first codec config packet it sees; they are cleared even when setup only logged
	 * failures, so setup is never retried.
	 */
	private boolean							decoderPending		= true;
	private boolean							encoderPending		= true;
	private TranscoderSessionNative 		nativeSession		= null;
	/**
	 * Zero means no native instance exists; shutdown skips destroyInstance when it is zero, and
	 * init leaves it zero when creation fails.
	 */
	private long 							instanceHandle 		= 0;
    /**
     * Receives the buffer id from videoEncoderBufferAdd in allocateEncoderBuffers, and is set to
     * -1 just before that call.
     */
    private TranscoderLongByReference 		bufferRef 			= new TranscoderLongByReference();
    private TranscoderLongByReference 		outputRef 			= new TranscoderLongByReference();
    /**
     * Filled from the source AVCC in transcode2 and read by setupEncoder for the frame rate; if
     * decodeAVCC returned null it stays null, and setupEncoder's frame rate step then throws into
     * its catch.
     */
    private MediaCodecInfoVideo 	  		videoCodecInfo		= null;
    /**
     * Incremented once per transcode2 call and placed in the dump file name, so each call writes a
     * separate file instead of overwriting the previous one.
     */
    int										transcodeCount		= 0;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}
	
	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	public String getContextStr()
	{
		// Throws if setSession was never called; the result is used as a log prefix and is also
		// substituted into native log statements.
		return session.getContextStr() + "" + name;
	}

	public void doNativeLogging()
    {
    	// Drains the log statements the native instance has queued for instanceHandle; requires
    	// init to have assigned nativeSession, otherwise the call below throws.
    	List<TranscoderLogStatement> stmts = new ArrayList<TranscoderLogStatement>();
    	
    	nativeSession.getLogStatements(instanceHandle, stmts);
    	
    	if (stmts.size() > 0)
    	{
        	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    		for(TranscoderLogStatement stmt : stmts)
    		{
                // Default context text, used when a statement's contextType is negative; only
                // statements with a non-negative contextType get this destination's context
                // string.
                String ctxStr = FileChunk.replace(3 * 51, "");
                
            	if (stmt.contextType >= 0)
            		ctxStr = getContextStr();
        		
        		// Adds a fixed prefix and swaps the placeholder token inside the native message
        		// for the context string chosen above.
        		stmt.statement = FileChunk.replace(-47 - 6, "") + stmt.statement.replace(FileChunk.replace(113 - 32, ""), ctxStr);
        		
            	// Native levels 1 to 5 map to debug, info, warn, error and fatal; any other level
            	// matches no case, so that statement is dropped without logging.
            	switch(stmt.level)
            	{
					case 1:
						logger.debug(stmt.statement); 
						break;
					case 2:
						logger.info(stmt.statement); 
						break;
					case 3:
						logger.warn(stmt.statement); 
						break;
					case 4:
						logger.error(stmt.statement); 
						break;
					case 5:
						logger.fatal(stmt.statement); 
						break;
            	}	
    		}
        }	
    }	

	public void shutdown()
	{
		// Destroys the native instance if one exists; calling this twice is harmless because the
		// handle is zeroed after the first destroy.
		try
		{
    		// cleanup
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			
			// Reached only when destroyInstance did not throw; after an exception the handle keeps
			// its old value.
			instanceHandle = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("", 51 * 13) + getContextStr() + Base64.getChars("", -23 - 45) + e.toString());
			e.printStackTrace();
		}		
	}
	
	public void init()
	{
		try
		{
        	// Every call builds a new session and instance and does not destroy an earlier one, so
        	// transcode pairs each init with shutdown.
        	nativeSession = new TranscoderSessionNative();
        	
        	if (nativeSession == null)
        	{
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(91 + 48, "") + getContextStr() + FileChunk.replace(674 / 97, ""));
        		return;
        	}

        	instanceHandle = nativeSession.createInstance();
        	
        	// Drained before the handle check so that messages explaining a failed creation are
        	// still logged.
        	doNativeLogging();
        	
        	// A zero handle means creation failed; init returns here and the license step below is
        	// skipped.
        	if (instanceHandle == 0)
        	{
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 21 * 55) + getContextStr() + FileChunk.replace(68 - 66, ""));
        		return;
        	}

        	String c = (String)MediaStreamBase.sinfo.get("");
        	String decC = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), c);
    		// The license challenge is answered only when this containment test succeeds;
    		// otherwise init returns with the instance created and no response set.
    		if (decC.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.getChars("", 1032 / 227)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
    		{
    			// calculate a response given the server's challenge
    			TranscoderLongByReference lic = new TranscoderLongByReference();
    			// The native instance writes its 64-bit challenge into lic.value.
    			nativeSession.getLicenseChallenge(instanceHandle, lic);
    			// The response mixes the 8 challenge bytes with a 16-byte key, which must be at
    			// least 16 bytes or the loop indexes past its end.
    			byte[] d = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
    			byte[] b = BufferUtils.longToByteArray(lic.value);
    			// Both start offsets are read before the loop, so changes the loop makes to b[3]
    			// and b[5] do not move them.
    			int n1 = b[3] & 0xFF;
    			int n2 = b[5] & 0xFF;
    			// Sixteen passes cycle through the challenge modulo 8 and the key modulo 16, so
    			// each challenge byte is XORed twice; for example, with n1=6 and n2=10, i=0 XORs
    			// b[6] with d[10], i=2 wraps to b[0] with d[12], and i=8 returns to b[6] with
    			// d[2].
    			for (int i = 0; i < 16; i++) 
    				b[(n1 + i) % 8] ^= d[(n2 + i) % 16];
    			long value = BufferUtils.byteArrayToLong(b);
            	
    			// set the response to the transcoder license
            	nativeSession.setLicenseResponse(instanceHandle, value);
    		}
         } 
		catch (Exception e) 
		{ 
			// Any exception from session creation or the license step ends init here;
			// instanceHandle keeps whatever value it had reached.
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("", 1358 / 214) + getContextStr() + FileChunk.replace(-63 - 60, "") +  e.toString());
			e.printStackTrace();
		}		
		
	}
	
	private final void setupDecoder(final int videoCodecId)
	{
		// Runs four native steps in order: create the decoder for videoCodecId with YV12 output,
		// set the GPU id, initialize, and create one buffer. A failing step only logs its error
		// code, and the next step still runs.
		try
		{
	        {
		        // 842094169 is the YV12 fourcc
		        long errorCode = nativeSession.videoDecoderCreate(instanceHandle, videoCodecId, 0, TranscoderStream.FOURCC_YV12);
		        doNativeLogging();
				
		        if (errorCode != 0)
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 63 * 15) + errorCode);
		        
		        errorCode = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
		        doNativeLogging();
		        
		        if (errorCode != 0)
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(82 + 45, "") + errorCode);
		        
		        errorCode = nativeSession.videoDecoderInitialize(instanceHandle);
		        doNativeLogging();
		        
		        if (errorCode != 0)
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(42 + 99, "") + errorCode);
		        
		        errorCode =  nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
		        doNativeLogging();
		        
		        if (errorCode != 0)
		        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 58 - -47) + errorCode);
	        }
		}
		catch(Exception e)
		{
			// An exception skips the remaining steps, and nothing reports it to the caller.
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(58 + 41, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void allocateEncoderBuffers()
	{
		// Starts at zero, so if the buffer set call throws, the else branch below still tries to
		// add buffers.
		long errorCode = 0;
		
		try
		{
			errorCode = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
			doNativeLogging();
			
		} 
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(13 * 17, "") + e.toString());
		}

		// A non-zero code from creating the buffer set skips adding buffers; the warning does not
		// include the code.
		if (errorCode != 0)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(570 / 152, ""));
		else
		{
			try
			{
				bufferRef.value = -1;
				// The buffer geometry is fixed at 800x600 YV12 with five buffers, matching the
				// frame size that setupEncoder sets.
				int w = 800;
				int h = 600;
				int numBuffers = 5;
				int fcc = TranscoderStream.FOURCC_YV12; // YV12
				
				try
				{
					errorCode = nativeSession.videoEncoderBufferAdd(instanceHandle, w, h, numBuffers, fcc, bufferRef);
					doNativeLogging();
				} 
				catch (Exception e) 
				{ 
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 27 * 49) + e.toString());
				}
			}
			catch (Exception e) 
			{ 
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 21 - 9) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public void setupEncoder(int videoCodecId)
	{
		long errorCode = 0;
		
		// Each native setting runs only if the previous one returned zero, in this order: add
		// encoder, defaults, frame rate, bitrate, frame size, key frame follow, GPU id,
		// initialize. The first failure logs the name, codec and code and stops the chain.
		try
		{
			TranscoderLongByReference encIDRef = new TranscoderLongByReference();
			// The new encoder's id comes back in encIDRef; it is kept only in the local encID and
			// is not stored on the object.
			errorCode = nativeSession.videoEncoderAdd(instanceHandle, videoCodecId, 0, encIDRef);
			
			if (errorCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(359 / 99, "") + name + Base64.getChars("", 38 - 30) + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				long encID = encIDRef.value;
				doNativeLogging();
				
				errorCode = nativeSession.videoEncoderSetDefaults(instanceHandle, encID, 0, 0);
				doNativeLogging();
				
				if (errorCode != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 1671 / 250) +  name + Base64.getChars("", 33 * 55)  + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.replace(390 / 120, "") + errorCode);
				}
				else
				{
					// Needs videoCodecInfo from transcode2; when it is null the call throws and
					// the catch at the end logs the last error code, which is zero at that point.
					errorCode = nativeSession.videoEncoderSetFrameRate(instanceHandle, encID, videoCodecInfo.getFrameRate());
					doNativeLogging();
					
					if (errorCode != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-65 - -42, "") + name + FileChunk.replace(4 - 63, "")  + FLVUtils.videoCodecToString(videoCodecId) + Base64.getChars("", 524 / 140) + errorCode);
					}
					else
					{
						// The bitrate is fixed at 800000 here, independent of any settings parsed
						// from transcoderData.
						errorCode = nativeSession.videoEncoderSetBitrate(instanceHandle, encID, 800000);
						doNativeLogging();
						
						if (errorCode != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(23 * 47, "") + name + FileChunk.replace(-1 - 44, "")  + FLVUtils.videoCodecToString(videoCodecId) + Base64.getChars("", 64 + 104) + errorCode);
						}
						else
						{
							int w = 800;
							int h = 600;
							// Sent to the native call below as 1 when true and 0 when false.
							boolean insertIDRBefore = true;
							long gpuID = -1;
							
							errorCode = nativeSession.videoEncoderSetFrameSize(instanceHandle, encID, w, h);
							doNativeLogging();
							
							if (errorCode != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(29 * 39, "") + name + Base64.getChars("", -35 - 22)  + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.replace(604 / 163, "") + errorCode);
							}
							else
							{
								errorCode = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encID, insertIDRBefore?1:0);
								doNativeLogging();
								
								if (errorCode != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 18 - -7) + name + Base64.getChars("", 114 + 114)  + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.replace(9 * 35, "") + errorCode);
								}
								else
								{
									errorCode = nativeSession.videoEncoderSetGPUID(instanceHandle, encID, gpuID);
									doNativeLogging();
									
									if (errorCode != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 27 * 13) + name + Base64.getChars("", 39 - 4)  + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.replace(234 / 48, "") + errorCode);
									}
									else
									{
										errorCode = nativeSession.videoEncoderInitialize(instanceHandle, encID);
										doNativeLogging();
										
										if (errorCode != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -2 - -6) + name + Base64.getChars("", 61 * 41)  + FLVUtils.videoCodecToString(videoCodecId) + Base64.getChars("", -52 - -23) + errorCode);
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
			// The errorCode printed here is the result of the last native step that returned
			// before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 21 * 37) + name + Base64.getChars("", 69 + 100) + errorCode);
			e.printStackTrace();
		}		
	}
	
	// Decodes and re-encodes the video frame by frame, dumping the elementary stream to a file
    public void transcode2(List<AMFPacket> packets)
    { 
       	// Codec id 7 is H.264; it is passed to the decoder and encoder setup and forms the low
       	// nibble of the rebuilt FLV video header bytes.
       	int lastTCActionVideoCodecID = 7;
    	// Once a codec config arrives this holds an Annex B header: start code, access unit
    	// delimiter, start code, SPS, start code, PPS; its first four bytes are reused as the
    	// start code before each NAL unit.
    	byte h13[] = null;
    	List<TranscoderPacket> decodedFrames = new ArrayList<TranscoderPacket>();
    	List<AMFPacket> deliverPackets = new ArrayList<AMFPacket>();
      	String fileNameStr = FileChunk.replace(7 - 18, "");
    	
    	transcodeCount++;
    	
    	long start = System.currentTimeMillis();
    	
    	AMFPacket h264CodecConfig = null;
		RandomAccessFile raf = null;
		try
		{
			// One dump file per call; it is closed after the loop even if processing throws,
			// because the catch falls through to the close.
			raf = new RandomAccessFile(fileNameStr + Base64.getChars("", 55 * 39) + transcodeCount + Base64.getChars("", 5 * 37), FileChunk.replace(51 * 15, ""));
			
			if (needsInit)
			{
				init();
				needsInit = false;
			}

	    	// Only type 9 (video) packets do anything; other types match no case and pass through
	    	// unchanged.
	    	for(AMFPacket packet : packets)
			{				
				int packetType = packet.getType();
				long timecode = packet.getAbsTimecode();
				int packetSize = packet.getSize();
				byte[] packetData = packet.getData();
	
				switch(packetType)
				{
		    		case 9: // video
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							h264CodecConfig = packet;
							
							if (raf != null)
							{
								// The AVCC record starts at byte 5, after the FLV video tag header
								// (frame type and codec byte, AVC packet type byte, three
								// composition time bytes).
								H264CodecConfigParts h264CodecParts = H264Utils.breakApartAVCC(packetData, 5, packetSize-5);
								if (h264CodecParts != null)
								{
									 byte pps[] = h264CodecParts.ppss.get(0);
									 // The size is 4 start code + 2 delimiter + 4 start code + SPS
									 // + 4 start code + PPS; for example, with a 20-byte SPS and a
									 // 4-byte PPS the array is 38 bytes: delimiter at 4..5, SPS at
									 // 10..29, PPS at 34..37.
									 h13 = new byte[10+h264CodecParts.sps.length+4+pps.length];
									 
									 // Annex B start codes before the delimiter, sps and pps
									 int offset = 0;

									 // A new Java array is all zeros, so setting only the fourth
									 // byte of each four-byte slot gives the 00 00 00 01 start
									 // code.
									 h13[3+offset] = 1;
									 offset+=4;
									 // NAL type 9 is the access unit delimiter; its one payload
									 // byte at index 5 is filled per frame further down.
									 h13[offset] = 9; // access unit delimiter
									 offset+=2;
									 
									 h13[3+offset] = 1;
									 offset+=4;
									 System.arraycopy(h264CodecParts.sps, 0, h13, offset, h264CodecParts.sps.length);
									 offset+=h264CodecParts.sps.length;
									 h13[3+offset] = 1;
									 offset+=4;
									 System.arraycopy(pps, 0, h13, offset, pps.length);
									 offset+=pps.length;
								}
							}
							
							// The decoded source parameters become videoCodecInfo, which
							// setupEncoder reads for its frame rate, so this must happen before
							// the encoder setup below.
							H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
							if (codecConfigInfo != null)
							{
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBA = new byte[packetData.length-5];
								System.arraycopy(packetData, 5, codecConfigBA, 0, codecConfigBA.length);
								videoCodecInfo.setCodecId(lastTCActionVideoCodecID);
								videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(codecConfigInfo.width);
								videoCodecInfo.setVideoHeight(codecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigBA);
							}
							
	    			    	if (decoderPending)
	    			    	{
	    			    		setupDecoder(lastTCActionVideoCodecID);
	    			    		decoderPending = false;
	    			    	}
	    	
	    			    	if (encoderPending)
	    			    	{
	    			    		// Buffers are allocated before the encoder is configured, and both
	    			    		// happen only on the first codec config packet.
	    			    		allocateEncoderBuffers();
	    			    		setupEncoder(lastTCActionVideoCodecID);
	    			    		encoderPending = false;
	    			    	}
	    			    	
	    					// The decoder receives the same AVCC bytes, skipping the 5-byte FLV
	    					// header.
	    					long errorCode = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, packetData, 5, packetSize - 5);
	    				    doNativeLogging();
	    				    
	    				    if (errorCode != 0)
	    				    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(386 / 65, "") +  getContextStr() + FileChunk.replace(721 / 186, "")  + errorCode);
	
						}
				    	else
				    	{
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							
							int vidFrameType = FLVUtils.getVideoFrameType(packet);
							
							if (h13 != null && raf != null)
							{
								// Sets primary_pic_type in the delimiter byte (high three bits,
								// then the stop bit): frame type 1 gives 0x10 (type 0), 2 gives
								// 0x30 (type 1), 3 gives 0x50 (type 2); other frame types keep the
								// previous value.
								switch(vidFrameType)
								{
									case 1:
										h13[5] = 0x10;
										break;
										
									case 2:
										h13[5] = 0x30;
										break;
										
									case 3:
										h13[5] = 0x50;
										break;
								}

								// The full header is written before every frame, so each access
								// unit in the dump repeats the delimiter, SPS and PPS.
								raf.write(h13);
								
								// Walks the 4-byte length-prefixed NAL units after the FLV header.
								// For example, with packetSize 109 and one NAL of length 100:
								// offset 5 reads 100, moves to 9, writes bytes 9..108, reaches
								// 109, and the loop ends because 113 > 109.
								int offset = 5;
								while((offset + 4) <= packetSize)
								{
									int f7Size = BufferUtils.byteArrayToInt(packetData, offset, 4);
									offset+=4;
									// A length that runs past the packet end stops the walk, so
									// truncated trailing data is not written.
									if (offset + f7Size > packetSize)
										break;
									raf.write(h13, 0, 4);
									raf.write(packetData, offset, f7Size);
									offset+=f7Size;
								}
							}
							
				   	        // Encoder id, flags and buffer id are all passed as 0 in the native
				   	        // calls below.
				   	        long encoderID = 0;
				   	        long transcodeFlags = 0;
				   	        long bufferID = 0;
				   	        
				   	        // Cleared for each input packet, so the loop after decoding handles
				   	        // only frames the encoder returned for this packet.
				   	        decodedFrames.clear();
				   	        
				   	        nativeSession.videoDecoderAddFrame(instanceHandle, packetData, 5, packetSize - 5, timecode, vidFrameType);
				   	        doNativeLogging();
				   	        				    	
			   	        	// Queued so that encoded output can replace the payload of the oldest
			   	        	// input packet that has not yet received one.
			   	        	deliverPackets.add(packet);

				   	        TranscoderLongByReference frameIDsField = new TranscoderLongByReference();
				   	        boolean waitDone = false;
				   	        boolean decodeDone = false;
				   	        // Polls the decoder. Bit 1 of frameIDsField ends the loop; bits 2 and
				   	        // 4 together mean a decoded frame is ready, which is then transferred,
				   	        // encoded and collected. The loop exits only after a poll sets bit 1.
				   	        do {
			   	        		long errorCode = 0;
			   	        		
				   	        	{
						   	        frameIDsField.value = 0;
						   	        nativeSession.videoDecoderDecode(instanceHandle, transcodeFlags, frameIDsField);
						   	        doNativeLogging();
						   	        
						   	        if ((frameIDsField.value & 1) == 1)
						   	        {
				    		   	        decodeDone = true;
				    		   	        waitDone = true;
						   	        }

						   	        // frame coded and decode done
						   	        if ((frameIDsField.value & 2) == 2 && (frameIDsField.value & 4) == 4)
						   	        {
					   	        		waitDone = true;
					   	        		FLVUtils.isVideoKeyFrame(deliverPackets.get(0));
					   	        		// The encoder frame type comes from the current input
					   	        		// packet: 1 for a key frame, 2 otherwise.
					   	        		int videoFrameType = isKeyFrame?1:2;

				   	        			try
				   	        			{
											errorCode = nativeSession.videoDecoderTransferFrame(instanceHandle, transcodeFlags, transcodeFlags);
											doNativeLogging();
										}
				   	        			catch(Exception e)
				   	        			{
				   	        				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 57 * 3) + e.toString());
				   	        			}
		
					   	        		errorCode = nativeSession.videoEncoderAddFrame(instanceHandle, encoderID, transcodeFlags, bufferID, videoFrameType);
						   	        	doNativeLogging();
					   	        		if (errorCode != 0)
					   	        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.getChars("", 472 / 107) + name + FileChunk.replace(43 * 41, "") + errorCode);
					   	        		
					   	        		// get encoded frames
						   	        	errorCode = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderID, decodedFrames);
						   	        	doNativeLogging();
					   	        		if (errorCode != 0)
					   	        			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.replace(23 * 41, "") + name + Base64.getChars("", 85 + 21) + errorCode);
						   	        }
				   	        	}
				   	        } while (decodeDone == false || waitDone == false);
				   	        
							// For each encoded frame, a pending codec config packet is rebuilt
							// from the first frame, then every non-empty frame replaces the
							// payload of the oldest queued packet.
							for(TranscoderPacket decodedFrame : decodedFrames)
							{
								if (h264CodecConfig != null)
								{
	       	        				if (decodedFrame.buffer != null && decodedFrame.len > 0)
	       	        				{
	       	        					// extract the sps/pps from the encoded frame
	       	        					RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(decodedFrame.buffer, 0, (int)decodedFrame.len);
	       	        					// Null when the encoded frame carries no SPS and PPS; the
	       	        					// config packet then keeps its source payload.
	       	        					if (codecConfigInfo != null)
	       	        					{
	       	        						byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
	       	        						if (avcc != null)
	       	        						{
										    	H264CodecConfigInfo ci = H264Utils.decodeAVCC(avcc, 0);
										    	if (ci != null)
										    	{
			       	        						// A local that shadows the field, so the field keeps
			       	        						// the source stream's info.
			       	        						MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
			       	        						videoCodecInfo.setCodecId(7); // H.264
			       	        						
			       	        						videoCodecInfo.setVideoLevel(ci.levelIDC);
										    		videoCodecInfo.setVideoProfile(ci.profileIDC);
										    		videoCodecInfo.setVideoWidth(ci.width);
										    		videoCodecInfo.setVideoHeight(ci.height);
										    		videoCodecInfo.setDisplayWidth(ci.displayWidth);
										    		videoCodecInfo.setDisplayHeight(ci.displayHeight);
										    		videoCodecInfo.setFrameRate(ci.frameRate);
										    		
										    		videoCodecInfo.setCodecConfig(avcc);
										    		
		       	        							// Composition time is 0, written as three big-endian
		       	        							// bytes at positions 2..4.
		       	        							long timecodeOffset = 0;
		       	        							byte[] bb = new byte[avcc.length+5];
								    		   	 	
								    		   	 	// 7 + 16 = 0x17, meaning key frame in the high
								    		   	 	// nibble and H.264 in the low nibble; byte 1 set to
								    		   	 	// 0 marks an AVC sequence header.
								    		   	 	bb[0] = (byte)(lastTCActionVideoCodecID+16);
								    			   	bb[1] = 0; // h.264 header 
							    		   	 	int cts = (int)timecodeOffset;
							    		   	 	bb[2] = (byte)((cts >> 16) & 0xff);
							    		   	 	bb[3] = (byte)((cts >> 8) & 0xff);
							    		   	 	bb[4] = (byte)((cts) & 0xff);
		       	        					        System.arraycopy(avcc, 0, bb, 5, avcc.length);
		       	        					        
		       	        					        h264CodecConfig.setDataBuffer(bb);
									        	}
	       	        						}
	       	        					}
	       	        				}
	
			       	        		// Cleared even when extraction failed, so each config packet
			       	        		// is rewritten at most once, from the first encoded frame
			       	        		// after it.
			       	        		h264CodecConfig = null;  
	       	        			}

	       	        			if (decodedFrame.buffer != null && decodedFrame.len > 0)
       	        				{
	       	        				if (deliverPackets.size() > 0)
	       	        				{
	       	        					long timecodeOffset = 0;
		       	        				byte[] bb = new byte[decodedFrame.buffer.length+5];
						    		   	
						    		   	// The frame type goes in the high nibble: type 1 gives
						    		   	// 0x17 and type 2 gives 0x27; byte 1 set to 1 marks a NAL
						    		   	// unit packet.
						    		   	bb[0] = (byte)(lastTCActionVideoCodecID+(decodedFrame.frameType<<4));
						    			bb[1] = 1; // h.264 frame header
					    		   	 	int cts = (int)timecodeOffset;
					    		   	 	bb[2] = (byte)((cts >> 16) & 0xff);
					    		   	 	bb[3] = (byte)((cts >> 8) & 0xff);
					    		   	 	bb[4] = (byte)((cts) & 0xff);
					    		   	 	System.arraycopy(decodedFrame.buffer, 0, bb, 5, decodedFrame.buffer.length);
	
	       	        					// Removing the packet moves the next frame to the next
	       	        					// queued packet; frames with no queued packet left are
	       	        					// dropped, and packets that receive no frame keep their
	       	        					// source payload.
	       	        					AMFPacket deliverPacket = deliverPackets.remove(0);
			       	        			deliverPacket.setDataBuffer(bb);
	       	        				}
       	        				}
							}
						}
						break;
				}
			}
		} 
		catch (Exception e) 
		{ 
			// An exception stops the remaining packets; those not yet reached keep their source
			// payloads.
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.getChars("", 12 + 21) + getContextStr() + Base64.getChars("", -59 - 55) + e.toString());
		}
		
		if (raf != null)
		{
			try {
				raf.close();
			} catch(Exception e) {};
			raf = null;
		}		

		long end = System.currentTimeMillis();
		// The printed count is the number of queued packets that never received an encoded frame,
		// followed by the elapsed milliseconds.
		System.out.println(Base64.getChars("", 55 * 15) + getContextStr() + FileChunk.replace(322 / 48, "") + deliverPackets.size() + Base64.getChars("", 44 + 119) + (end-start));
    } 
	
 	public JSONObject safeGetJSONObject(JSONObject jo, String key)
    {
    	// Returns null when the key is missing, the value is not an object, or jo is null, because
    	// every exception is swallowed.
    	JSONObject o = null;
    	try { o = jo.getJSONObject(key); } catch(Exception e) {};
    	return o;
    }
   
    public String safeGetJSONString(JSONObject jo, String key)
    {
    	// Same contract for strings: any exception gives null instead of propagating.
    	String s = null;
    	try { s = jo.getString(key); } catch(Exception e) {};
    	return s;
    }
    
    public void parseTranscoderData(TranscoderNativeVODTranscoderSettings nativeTCS, String tcs)
    {
        // Reads the transcoderData field, not the tcs argument, and sets a field of nativeTCS only
        // when its JSON value is present and valid; other fields keep the defaults set by the
        // caller.
        JSONObject bitcoderJO = null;
    	try
        {
        	String jsonStr = transcoderData;
        	
        	if (!jsonStr.startsWith(""))
        		jsonStr = "" + jsonStr + "";

        	jsonStr = jsonStr.replace("", "");
        	bitcoderJO = new JSONObject(jsonStr);
        	
        	System.out.println(FileChunk.replace(11 * 21, "") + bitcoderJO.toString());
        	
        	JSONObject bitcoderVideo = null;
        	JSONObject bitCoderSize = null;
        	
        	// Navigates top level, then video, then size; a missing level yields null, and the
        	// blocks that need it are skipped.
        	JSONObject bitCoderJO = safeGetJSONObject(bitcoderJO, FileChunk.replace(59 * 59, ""));
        	if (bitCoderJO != null)
        	{
	        	safeGetJSONObject(bitCoderJO, FileChunk.replace(396 / 106, ""));
	        	bitcoderVideo = safeGetJSONObject(bitCoderJO, Base64.getChars("", 124 - 68));
	        	if (bitcoderVideo != null)
	        	{
	        		safeGetJSONObject(bitcoderVideo, FileChunk.replace(49 + 76, ""));
	        		bitCoderSize = safeGetJSONObject(bitcoderVideo, FileChunk.replace(84 + 84, ""));
	        	}
        	}
        	
        	if (bitcoderVideo != null)
        	{
	        	// Two fixed prefixes (case-insensitive) map to -1 and -2; otherwise the name is
	        	// looked up as a codec, and an unknown name (-1) is logged while videoCodec keeps
	        	// its prior value.
	        	String vc = safeGetJSONString(bitcoderVideo, Base64.getChars("", 61 * 61));
	        	if (vc != null)
	        	{
	        		if (vc.toLowerCase().startsWith(Base64.getChars("", -47 - -39)))
	        			nativeTCS.videoCodec = -1;
	        		else
	        		if (vc.toLowerCase().startsWith(Base64.getChars("", 43 * 13)))
	        			nativeTCS.videoCodec = -2;
	        		else
	        		{
	        			int cvCode = FLVUtils.videoCodecStringToId(vc);
	        			if (cvCode == -1)
	        			{
	        				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.getChars("", -65 - -62) + getContextStr() + FileChunk.replace(3 * 35, "") + vc);
	        			}
	        			else
	        				nativeTCS.videoCodec = cvCode;
	        		}
	        	}
	        	
	        	String vp = safeGetJSONString(bitcoderVideo, FileChunk.replace(43 - 21, ""));
	        	if (vp != null)
	        	{
	        		vp = vp.toLowerCase();
	        		// Two prefixes set profile 2 or 0; any other value is logged and the profile
	        		// is left unchanged.
	        		if (vp.startsWith(Base64.getChars("", 47 * 33)))
	        			nativeTCS.videoProfile = 2;
	        		else
	        		if (vp.startsWith(Base64.getChars("", 119 + 33)))
	        			nativeTCS.videoProfile = 0;
	        		else
	        		{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 767 / 156) + getContextStr() + FileChunk.replace(96 / 32, "") + vp);
	        		}
	        	}
	        	
	        	String vbr = safeGetJSONString(bitcoderVideo, Base64.getChars("", 55 * 31));
	        	if (vbr != null)
	        	{
	        		int br = 0;
	        		// A value starting with this prefix is skipped silently. Otherwise a parse
	        		// failure leaves br at 0, which also triggers the non-positive warning, so
	        		// "abc" logs twice.
	        		if (!vbr.trim().startsWith(Base64.getChars("", 186 / 37)))
	        		{
		        		try { br = Integer.parseInt(vbr); } catch(Exception e) { WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 1056 / 200) + getContextStr() + Base64.getChars("", 80 - 41) + vbr); };
		        		if (br > 0)
		        		{
		        			nativeTCS.videoBitrate = br;
		        		}
		        		else
		        		{
		        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 46 - -18) + getContextStr() + Base64.getChars("", 43 * 11) + vbr);
		        		}
	        		}
	        	}
	        	
	        	if (bitCoderSize != null)
	        	{
	        		String ws = safeGetJSONString(bitCoderSize, Base64.getChars("", 494 / 103));
	        		String hs = safeGetJSONString(bitCoderSize, FileChunk.replace(13 * 17, ""));
	        		String boxFit = safeGetJSONString(bitCoderSize, Base64.getChars("", 18 + 81));
	          	    		
		        	int width = 0;
	        		if (ws != null)
	        		{
	        			// A width or height that fails to parse stays 0 and is logged.
	        			try { width = Integer.parseInt(ws); } catch(Exception e) { WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(47 * 31, "") + getContextStr() + Base64.getChars("", 15 + 79) + ws); };
	        		}
	        		
		        	int height = 0;
	        		if (hs != null)
	        		{
	        			try { height = Integer.parseInt(hs); } catch(Exception e) { WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -45 - 5) + getContextStr() + FileChunk.replace(30 - 53, "") + hs); };
	        		}

	        		if (boxFit != null)
	        		{
	        			int _boxFit = TranscoderStreamUtils.frameSizeFitModeToId(boxFit);
	        			// Only a positive fit mode id is applied; zero or negative is logged, and
	        			// videoFitMode keeps the caller's default.
	        			if (_boxFit <= 0)
	        			{
	        				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(57 * 53, "") + getContextStr() + Base64.getChars("", 39 * 15) + boxFit);
	        			}
	        			if (_boxFit > 0)
	        				nativeTCS.videoFitMode = _boxFit;
	        		}
		        	
		        	// Width and height are applied only together; for example, width "640" with no
		        	// height leaves both at their defaults.
		        	if (width > 0 && height > 0)
		        	{
		        		nativeTCS.videoWidth = width;
		        		nativeTCS.videoHeight = height;
		        	}
	        	}
        	}
        }
        catch(Exception e)
        { 
        	// Malformed JSON throws from the JSONObject constructor and lands here before any
        	// field of nativeTCS is set.
        	WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(58 - 47, "") + getContextStr() + Base64.getChars("", 537 / 93) + e.toString());
        }
    }
    
    public void transcode(List<AMFPacket> packets)
    {
    	long start = System.currentTimeMillis();
    	
    	AMFPacket h264CodecConfig = null;

  	   	List<TranscoderPacket> inBuf = new ArrayList<TranscoderPacket>();
  	   	List<TranscoderPacket> outBuf = new ArrayList<TranscoderPacket>();
  	   	List<AMFPacket> deliverPackets = new ArrayList<AMFPacket>();
    	
    	// Defaults mean no transcode: the block below runs only if the parsed settings give codec
    	// 7 and positive width, height and bitrate; otherwise just the log lines run and no packet
    	// is changed.
    	TranscoderNativeVODTranscoderSettings tcs = new TranscoderNativeVODTranscoderSettings();
    	tcs.videoCodec = -1;
    	tcs.videoImplementation = 0;
    	tcs.videoGPUID = -1;
    	tcs.videoProfile = 0;
    	tcs.videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
    	tcs.videoWidth = 0;
    	tcs.videoHeight = 0;
    	tcs.videoBitrate = 0;
    	tcs.videoHeader = null;
    	
    	if (transcoderData != null)
    		parseTranscoderData(tcs, transcoderData);
    		
    	if (tcs.videoCodec != -1)
    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(27 * 39, "") + getContextStr() + Base64.getChars("", 27 * 31) + FLVUtils.videoCodecToString(tcs.videoCodec)+FileChunk.replace(23 + 111, "")+tcs.videoWidth+""+tcs.videoHeight+FileChunk.replace(1144 / 206, "")+tcs.videoBitrate);
    	else
    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(421 / 71, "") + getContextStr() + Base64.getChars("", -40 - 4) + FileChunk.replace(-3 - -50, ""));
    	
    	// 7 is H.264
    	if (tcs.videoCodec == 7 && (tcs.videoWidth > 0 && tcs.videoHeight > 0 && tcs.videoBitrate > 0))
    	{
    		// First pass: collects each video frame into inBuf and records the matching packet at
    		// the same index in deliverPackets.
    		try
    		{
		    	for(AMFPacket packet : packets)
				{				
					int packetType = packet.getType();
					switch(packetType)
					{
			    		case 9: // video
							long timecode = packet.getAbsTimecode();
							// Adds the packet's composition offset, so the native side receives
							// presentation times.
							timecode += FLVUtils.getVideoTimecodeOffset(packet);
							
							int packetSize = packet.getSize();
							byte[] packetData = packet.getData();
							
							if (FLVUtils.isVideoCodecConfig(packet))
							{
								h264CodecConfig = packet;
								
								// Builds an Annex B header of SPS and PPS with start codes and no
								// delimiter: 4 + SPS + 4 + PPS bytes, for example 32 bytes for a
								// 20-byte SPS and a 4-byte PPS. It is built only when a PPS
								// exists, and a later config packet replaces it.
								H264CodecConfigParts h264CodecParts = H264Utils.breakApartAVCC(packetData, 5, packetSize-5);
								if (h264CodecParts != null)
								{
									if (h264CodecParts.ppss.size() > 0)
									{
										byte pps[] = h264CodecParts.ppss.get(0);
										tcs.videoHeader = new byte[4+h264CodecParts.sps.length+4+pps.length];
										
										// Annex B start codes before sps and pps
										int offset = 0;
										
										tcs.videoHeader[3+offset] = 1;
										offset+=4;
										System.arraycopy(h264CodecParts.sps, 0, tcs.videoHeader, offset, h264CodecParts.sps.length);
										offset+=h264CodecParts.sps.length;
										tcs.videoHeader[3+offset] = 1;
										offset+=4;
										System.arraycopy(pps, 0, tcs.videoHeader, offset, pps.length);
										offset+=pps.length;
									}
								}
							}	
					    	else
					    	{
					    		// References the packet's data array without copying, starting
					    		// past the 5-byte FLV header.
					    		TranscoderPacket inPkt = new TranscoderPacket();
					    		inPkt.buffer = packetData;
					    		inPkt.offset = 5;
					    		inPkt.len = packetSize-5;
					    		inPkt.timecode = timecode;
					    		inPkt.frameType = FLVUtils.getVideoFrameType(packet);
					    		
					    		inBuf.add(inPkt);
					    		
					    		deliverPackets.add(packet);
					    	}
						break;
					}
				}						
			} 
			catch (Exception e) 
			{ 
				// An exception ends collection early; frames already collected are still
				// transcoded below.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 432 / 66) + getContextStr() + FileChunk.replace(2 + 31, "") + e.toString());
			}

    		try
    		{
				// Each call creates a fresh native instance, makes one vodTranscodeFrames call
				// over all frames, and then destroys the instance.
				init();
				
				// The native side appends its encoded frames to outBuf.
				nativeSession.vodTranscodeFrames(instanceHandle, tcs, inBuf.toArray(new TranscoderPacket[inBuf.size()]), outBuf);
				doNativeLogging();
				
				shutdown();
		    }
    		catch(Exception e)
    		{ 
    			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 48 - -18) + getContextStr() + Base64.getChars("", 309 / 93) + e.toString());
    		}

			try
			{
    			if (outBuf.size() > 0)
    			{
	   	    		// Results are applied only when there is exactly one output per input frame;
	   	    		// otherwise a warning reports both counts and no packet is changed.
	   	    		if (outBuf.size() == deliverPackets.size())
	   	    		{
	   	    			// build a codec config
	   	    			int lastTCActionVideoCodecID = 7;
		   	    		if (h264CodecConfig != null)
		   	    		{
	        				// The codec config is rebuilt from the first encoded frame, read from
	        				// byte 5, because output buffers carry five leading header bytes that
	        				// are overwritten below.
	        				TranscoderPacket decodedFrame = outBuf.get(0);
       	        			if (decodedFrame != null)
       	        			{
       	        				// extract the sps/pps from the encoded frame
       	        				RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(decodedFrame.buffer, 5, decodedFrame.buffer.length - 5);
       	        				if (codecConfigInfo != null)
       	        				{
       	        					byte[] h13 = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
       	        					if (h13 != null)
       	        					{
       	        						byte[] bb = new byte[h13.length+5];
    		    						 	
    		    						// 0x17 with byte 1 set to 0 marks an H.264 key frame
    		    						// sequence header, followed by the AVCC built from the
    		    						// encoded frame.
    		    						bb[0] = (byte)(lastTCActionVideoCodecID+16);
    		    						bb[1] = 0; // h.264 header 
    		    						int cts = 0;
    		    						bb[2] = (byte)((cts >> 16) & 0xff);
    		    						bb[3] = (byte)((cts >> 8) & 0xff);
    		    						bb[4] = (byte)((cts) & 0xff);
    		    						System.arraycopy(h13, 0, bb, 5, h13.length);

    		    						h264CodecConfig.setDataBuffer(bb);
       	        					}
       	            		    }
       	        			}
	        				
		   	    			// Pairs output i with input packet i. The first five bytes of each
		   	    			// output buffer are overwritten in place (for example frameType 2
		   	    			// gives 7 + 32 = 0x27), and the buffer itself becomes the packet's
		   	    			// payload.
		   	    			int cnt= outBuf.size();
		   	    			for(int i=0;i<cnt;i++)
		   	    			{
		   	    				AMFPacket deliverPacket = deliverPackets.get(i);
		   	    				
	        					TranscoderPacket outPacket = outBuf.get(i);
	        					int cts = 0;
	        					
				    	 		outPacket.buffer[0] = (byte)(lastTCActionVideoCodecID+(outPacket.frameType<<4));
				    			outPacket.buffer[1] = 1; // h.264 header code
			    		   		outPacket.buffer[2] = (byte)((cts >> 16) & 0xff);
			    		   		outPacket.buffer[3] = (byte)((cts >> 8) & 0xff);
			    		   	 	outPacket.buffer[4] = (byte)((cts) & 0xff);
			    		   	
			    		   		deliverPacket.setDataBuffer(outPacket.buffer);
		   	    			}
		   	    		}
	   	    	    }
	   	    		else
	   	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-38 - -55, "") + getContextStr() + FileChunk.replace(38 + 4, "") + deliverPackets.size() + FileChunk.replace(-63 - 58, "") + outBuf.size());
    			}
			}
			catch (Exception e) 
			{ 
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 9 * 31) + getContextStr() + Base64.getChars("", 1520 / 228) + e.toString());
			}
    	}
    	
    	long end = System.currentTimeMillis();
    	// Logged even when transcoding was skipped, in which case both counts are 0; the line
    	// reports input count, output count and elapsed milliseconds.
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.replace(37 * 31, "") + getContextStr() + FileChunk.replace(83 - 68, "") + inBuf.size() + Base64.getChars("", -50 - -34) + outBuf.size() + FileChunk.replace(61 - -5, "") + (end-start));
    }    
}
