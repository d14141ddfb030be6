/*
 * Encodes one audio destination of a live transcoding session, or forwards its packets unchanged,
 * and delivers the result as FLV audio tags. Other code calls init, then setupEncoder to create
 * the native encoder handle, then initializeEncoder to configure it and collect its header
 * packets. After that, decoded frames or pass-through packets are queued under the session audio
 * lock, and run drains the queue on the worker thread. For each encoded packet, run sends an AAC
 * or Vorbis codec config once if the destination asks for one, then the frame itself. Packets go
 * to the session's packet sorter when there is one, otherwise straight to the destination's
 * publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds queued work in a single list whose entries carry either a decoded frame to encode or a
 * ready packet to forward.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{

	private String destinationName = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Stays -1 until setupEncoder gets a handle back from audioEncoderAdd; initializeEncoder and
	 * run pass it to every native call.
	 */
	private long encoderHandle = -1;
	/**
	 * Guarded by lock; filled by addPassThroughPacket and addEncoderFrame and emptied from the
	 * front by run, so packets keep arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Header packets from the native encoder with a 3-byte prefix; it stays null while passing
	 * through, when disabled, or when initialization fails.
	 */
	private byte privateData[] = null;
	private int channels = 0;
	/**
	 * Divisor of every timecode conversion; sendAACCodecConfig overwrites it with the rate parsed
	 * from the encoded frame.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Stays true until the first pass-through packet that is not a codec config has been checked.
	 */
	private boolean firstPacket = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerAudioEncoder()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);

		destinationName = audioDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
	    // The lock belongs to the session's audio state, so this queue shares it with any other
	    // code that locks that object.
	    lock = sessionAudio.getLock();
		// Captured once here; initializeEncoder and setupEncoder ask audioDestination again
		// instead of reading these fields.
		passThrough = audioDestination.isPassThrough();
		disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
		
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		

		codecId = audioDestination.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Needs the handle from setupEncoder. It sets sample rate, channels, quality and bitrate in
	 * that order, and any failure among them logs and returns before audioEncoderInitialize runs.
	 * Failures when setting extra parameters or reading them for logging only log.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret=0;
		try
		{
			// Stored even for pass-through or disabled destinations, because the send methods
			// convert timecodes with sampleRate.
			this.channels = channels;
			this.sampleRate = sampleRate;
			if (audioDestination.isPassThrough() || audioDestination.isDisable())
				return;
	
			ret = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (ret != 0)
			{		
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 17 * 11)+destinationName+Base64.getChars("", 21 - -50) + ret);
				return;
			}
			
			ret = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (ret != 0)
			{		
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(25 * 19, "")+destinationName+Base64.getChars("", 237 / 38) + ret);
				return;
			}
	
			ret = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle,1.0);
			doNativeLogging();
			if (ret != 0)
			{		
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", -1 - 22)+destinationName+FileChunk.replace(49 * 39, "") + ret);
				return;
			}
			
			ret =nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, audioDestination.getBitrate());
			doNativeLogging();
			if (ret != 0)
			{		
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 104 - 23)+destinationName+FileChunk.replace(54 + 112, "") + ret);
				return;
			}
			
			Map<String,String> encodingParameters = audioDestination.getEncodingParameters();
			if (encodingParameters!=null && encodingParameters.size() > 0)
			{
				// Turns the destination's string map into native parameter values for its
				// implementation; nothing is sent if that yields none.
				List<TranscoderNativeParameterValue> params = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getImplementation());
				if (params != null && params.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = new TranscoderNativeParameterValue[params.size()];
					parameterValues = params.toArray(parameterValues);
			    	ret = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
			    	doNativeLogging();
					if (ret != 0)
					{		
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 222 / 36)+destinationName+FileChunk.replace(54 - -44, "")+FLVUtils.audioCodecToString(audioDestination.getCodec())+FileChunk.replace(15 - -53, "") + ret);
					}
				}
			}

			// Reads back the implementation's full parameter list and logs each entry's type,
			// description, name and current value.
			if (audioDestination.isLogEncodingParameters())
			{
				List<TranscoderNativeParameterHolder> parameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getImplementation(), true);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue parameterValues[] = new TranscoderNativeParameterValue[parameterList.size()];
					parameterValues = parameterList.toArray(parameterValues);
			    	ret = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
			    	doNativeLogging();
					if (ret != 0)
					{		
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-43 - -2, "")+destinationName+FileChunk.replace(116 - 93, "")+FLVUtils.audioCodecToString(audioDestination.getCodec())+FileChunk.replace(-58 - 60, "") + ret);
					}
					else
					{
						WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
						log.info(FileChunk.replace(5 * 51, "")+destinationName+FileChunk.replace(57 * 41, ""));
						
						for(int i=0; i<parameterValues.length; i++)
						{
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)parameterValues[i];
							log.info(Base64.getChars("", 29 * 3)+p.dataTypeToString()+Base64.getChars("", 6 - -19)+p.getDescription());
							log.info(p.getGroupName()+""+p.getVariableName()+FileChunk.replace(50 + 44, "")+p.valueToString());
						}
					}	
				}
			}

			
			long initRet = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initRet != 0)
			{		
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(-11 - 39, "")+destinationName+Base64.getChars("", 9 * 23) + initRet);
				return;
			}
			
			List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
			// The encoder fills packets with its header packets; their total length sizes
			// privateData.
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, packets);
			doNativeLogging();
			int privateDataLen = 0;
			int nHeaders = 0;
			Iterator<TranscoderPacket> it = packets.iterator();
			while(it.hasNext())
			{
				TranscoderPacket packet = it.next();
				privateDataLen += packet.len;
				nHeaders++;
			}
			
			if (privateDataLen > 0)
			{
				// Three extra bytes make room for the prefix that is written after the copy loop,
				// so headers start at offset 3.
				privateData = new byte[privateDataLen+3];
				
				int offset = 3;
				it = packets.iterator();
				while(it.hasNext())
				{
					TranscoderPacket packet = it.next();
					System.arraycopy(packet.buffer, 0, privateData, offset, (int)packet.len);
	
					offset += packet.len;
				}
				// prefix: marker byte followed by the lengths of the first two headers
				privateData[0] = (byte)0x02;
				// This assumes at least two header packets, and only the low byte of each length
				// is stored.
				privateData[1] = (byte)(packets.get(0).len & 0xff);
				privateData[2] = (byte)(packets.get(1).len & 0xff);
				
				// The encode entry is fetched again under lock so that private data and channel
				// and rate info are published together.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncodeLocal = sessionAudio.getEncode(destinationName);
					if (sessionAudioEncodeLocal != null)
					{
						sessionAudioEncodeLocal.setAudioPrivateData(privateData);
						sessionAudioEncodeLocal.setEncoderAudioInfo(channels,sampleRate);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception, including one from the header handling, ends up here and logs the
			// last native return code.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(41 * 55, "")+destinationName+FileChunk.replace(50 + 59, "") + ret);
		}
	}

	/**
	 * Creates a native encoder only for destinations that actually encode. The setup flag and the
	 * notification in the last two lines run in every case, including pass-through, disabled and
	 * failed adds.
	 */
	public void setupEncoder()
	{
		long ret=0;
		try
		{
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				TranscoderLongByReference encoderRef = new TranscoderLongByReference();
				ret = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encoderRef);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(109 - 69, "") + ret);
				}
				else
				{
					encoderHandle = encoderRef.value;
					// Maps the encoder handle to the destination name in the session's log
					// context, presumably so native log output can be tied to this destination.
					transcodingSession.addLogContextMap(FileChunk.replace(-17 - 59, "")+encoderHandle,destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.replace(1118 / 173, "")+destinationName+FileChunk.replace(452 / 87, "") + ret);
		}
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one line with destination, bitrate and, once codec info exists, codec, profile,
	 * sample rate and channels.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo(); 
		StringBuffer strbuf = new StringBuffer();
		strbuf.append(Base64.getChars("", -22 - -50) + destinationName + FileChunk.replace(1304 / 250, ""));
		strbuf.append(Base64.getChars("", 34 - 33) + audioDestination.getBitrate() + FileChunk.replace(281 / 42, ""));
		if (codecInfo != null)
		{
			strbuf.append(FileChunk.replace(-60 - -6, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+FileChunk.replace(-37 - 20, ""));	
			// For codec 10 (AAC) and 2 (MP3) the object type is printed as a profile name; for
			// other codecs it is printed as the bare number.
			strbuf.append(FileChunk.replace(-15 + 35, "")+((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2) ? (codecInfo.getAudioObjectType()+"") : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()))+FileChunk.replace(139 / 40, ""));

			strbuf.append(FileChunk.replace(19 * 45, "") + codecInfo.getAudioSampleFrequency() + Base64.getChars("", -52 - 6));
			strbuf.append(Base64.getChars("", 51 * 25) + codecInfo.getAudioChannels());
		}
		// Logs only when getAndSetLogStop returns false.
		if (!audioDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + strbuf.toString() + "", null , Base64.getChars("", 19 - -53) , "", 200 , liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Both add methods queue under lock and call runIfNeeded inside the same block, so the check
	 * for waiting work sees the new entry.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
    	synchronized(lock)
    	{
    		frameQueue.add(new TranscoderEncodeFrameHolder(packet));
    		this.runIfNeeded();
    	}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
    	synchronized(lock)
    	{
    		frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
    		this.runIfNeeded();
    	}
	}

	@Override
	protected boolean isWorkWaiting()
	{	
    	// An inactive worker reports no work even when frames are still queued.
    	synchronized(lock)
    	{
    		if (!active)
    			return false;
    	
    		return frameQueue.size() > 0;
    	}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;		
	}

	
	/**
	 * Forwards a source packet as-is, using tag type 8 (FLV audio) and the packet's absolute
	 * timecode. The MP3 layer check runs only on the first non-config packet, and only while ret
	 * is already true.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addAudioPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			ret = true;
			if (firstPacket)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					int codec = FLVUtils.getAudioCodec(packet);
					
					if (codec == 2)
					{
						int mp3layer = FLVUtils.getAudioMP3Layer(packet); 
						// For codec 2 (MP3), a layer below 3 only causes a warning; the packet has
						// already been sent.
						if (mp3layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.getChars("", 13 * 5) + destinationName + FileChunk.replace(17 * 9, "")+mp3layer+FileChunk.replace(49 * 53, ""));
						}
					}
					
					firstPacket = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 885 / 223) + destinationName + FileChunk.replace(675 / 139, "") + e.toString());			
		}
		return ret;
	}
	
	public boolean sendAACFrame(TranscoderPacket encodePacket)
	{
		return sendAACFrame(encodePacket, null);
	}
	/**
	 * With codecConfig null, it sends encodePacket.buffer behind the two-byte FLV AAC prefix 0xaf
	 * 0x01. With codecConfig given, it sends that array whole and adds no prefix, so the caller
	 * must supply the prefix.
	 */
	public boolean sendAACFrame(TranscoderPacket encodePacket, byte[] codecConfig)
	{
		boolean ret = false;
		try
		{
			// Packets of 7 bytes or less are dropped, since nothing would remain after the header
			// is skipped.
			if (encodePacket.buffer == null || encodePacket.len <= 0 || encodePacket.len <= 7)
     			return ret;
			
			byte sendPacketType[] = null;
			int offset = 0;
			int sendPacketLength = 0;

			byte frameData[] = codecConfig;
			if (frameData == null)
			{
				frameData = encodePacket.buffer;
	        	// Skips the 7-byte frame header that sendAACCodecConfig parses with
	        	// AACUtils.decodeFrame, leaving only the raw AAC payload.
	        	offset = 7;
	        	sendPacketLength = (int)(encodePacket.len - offset);
	        	sendPacketType = new byte[2];
	        	sendPacketType[0] = (byte)0xaf;
	        	sendPacketType[1] = (byte)0x01;
			}
			else
				sendPacketLength = frameData.length;
			
			// Turns a sample-count timecode into milliseconds. For example, 1024 at 48000 Hz gives
			// 10240005 / 480000 = 21 ms. A sampleRate of 0 throws, and the outer catch returns
			// false.
			long timecode = ((encodePacket.timecode * 10000L) + 5L) / ((long)(sampleRate * 10));
			
			try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{		
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
					if (sendPacketType != null)
						sorterHolder.addFragment(sendPacketType, 0, sendPacketType.length);
					sorterHolder.addFragment(frameData, offset, sendPacketLength);
					sorter.addAudioPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{					
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// startAudioData is told the total length first, then the prefix and
							// the payload are appended as increments.
							publisher.startAudioData(sendPacketLength + (sendPacketType==null ? 0 : sendPacketType.length), timecode);
							if (sendPacketType != null)
								publisher.addAudioDataInc(sendPacketType, 0, sendPacketType.length);
							publisher.addAudioDataInc(frameData, offset, sendPacketLength);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Delivery errors are only logged here, so the method still returns true after a
				// failed send.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(29 * 33, "") + destinationName + FileChunk.replace(600 / 130, "") + e.toString());			
			}

			ret = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(1128 / 202, "") + destinationName + FileChunk.replace(-55 - 35, "") + e.toString());			
			e.printStackTrace();
		}
		return ret;
	}	

	public boolean sendVorbisFrame(TranscoderPacket encodePacket)
	{
		return sendVorbisFrame(encodePacket, null);
	}
	
	/**
	 * Same delivery as sendAACFrame, but data frames get the prefix 0x90 0x01 and nothing is
	 * skipped from the buffer. A given codecConfig is sent whole with no prefix.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encodePacket, byte[] codecConfig)
	{
		boolean ret = false;
		try
		{
			if (encodePacket.buffer == null || encodePacket.len <= 0)
     			return ret;
			
			byte frameData[] = codecConfig;
			byte sendPacketType[] = null;
			if (frameData == null)
			{
				frameData = encodePacket.buffer;
				sendPacketType = new byte[2];
				sendPacketType[0] = (byte)0x90;
				sendPacketType[1] = (byte)0x01;
			}
			
			long timecode = ((encodePacket.timecode * 10000L) + 5L) / ((long)(sampleRate * 10));
			
			try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{		
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
					if (sendPacketType != null)
						sorterHolder.addFragment(sendPacketType, 0, sendPacketType.length);
					sorterHolder.addFragment(frameData, 0, frameData.length);
					sorter.addAudioPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{					
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData((frameData.length + (sendPacketType==null ? 0 : sendPacketType.length)), timecode);
							if (sendPacketType != null)
								publisher.addAudioDataInc(sendPacketType, 0, sendPacketType.length);
							publisher.addAudioDataInc(frameData, 0, frameData.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(21 - 6, "") + destinationName + FileChunk.replace(18 - 40, "") + e.toString());			
			}

			
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(94 + 50, "") + destinationName + FileChunk.replace(120 + 21, "") + e.toString());			
		}
		return ret;
	}
	
	/**
	 * Describes the Vorbis output as codec 9 with the stored header data, publishes that
	 * description to the session and the destination, then sends it as a WebM-style track config.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encodePacket)
	{
		boolean ret = false;
		try
		{
	        MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
	        codecInfo.setCodecId(9);
	        codecInfo.setAudioChannels(channels);
	        codecInfo.setAudioSampleFrequency(sampleRate);
	        
	        byte frameData[] = privateData;
	        if (frameData != null)
	        	codecInfo.setCodecConfig(frameData);
	        
			// The conversion happens before any state changes, so a zero sampleRate throws before
			// any codec info is published.
			long timecode = ((encodePacket.timecode * 10000L) + 5L) / ((long)(sampleRate * 10));

	        sessionAudioEncode.setCodecInfo(codecInfo);

	        sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);

	        liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);

	        logEncoderInfo();

	        frameData = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);       
	        
	        // The first two bytes of the returned array are replaced by 0x9f 0x00, while data
	        // frames carry 0x90 0x01; they travel as the config's type prefix.
	        frameData[0] = (byte)0x9f;
	        frameData[1] = (byte)0x00;

	        sendVorbisFrame(encodePacket,frameData);
	        ret = true;
	        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(27 * 59, "") + destinationName + Base64.getChars("", -17 - 34)+e.toString());			
		}
		return ret;
	}	
	
	/**
	 * Parses the header of the first encoded AAC packet to build a two-byte codec config,
	 * publishes the codec info, then sends the config as an FLV AAC tag with packet type 0.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encodePacket)
	{
		boolean ret = false;
		try
		{
			if (encodePacket.buffer == null)
				return ret;
			
			AACFrame aacEncodeFrame = AACUtils.decodeFrame(encodePacket.buffer, 0);
			if (aacEncodeFrame == null)
				return ret;
			
			// From here on, timecodes for this destination use the rate found in the encoded
			// stream rather than the one given to initializeEncoder.
			sampleRate = aacEncodeFrame.getSampleRate();
			
			byte aacCodecConfig[] = new byte[2];
			AACUtils.encodeAACCodecConfig(aacEncodeFrame, aacCodecConfig, 0);
			
	        MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
	        codecInfo.setCodecId(10);
	        codecInfo.setAudioChannels(channels);
	        codecInfo.setAudioSampleFrequency(aacEncodeFrame.getSampleRate());
	        codecInfo.setAudioObjectType(aacEncodeFrame.getProfileObjectType());
	        codecInfo.setCodecConfig(aacCodecConfig);
	        
			long timecode = ((encodePacket.timecode * 10000L) + 5L) / ((long)(sampleRate * 10));

	        sessionAudioEncode.setCodecInfo(codecInfo);
	        sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);

	        liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);

	        logEncoderInfo();
	        
	        byte configPacket[] = new byte[2+aacCodecConfig.length];
	        configPacket[0] = (byte)0xaf;
	        configPacket[1] = (byte)0x00;
	        System.arraycopy(aacCodecConfig, 0, configPacket, 2, aacCodecConfig.length);
	        
	        sendAACFrame(encodePacket,configPacket);
	        ret = true;
	        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.getChars("", 60 - 14) + destinationName + FileChunk.replace(15 * 31, "") + e.toString());			
			e.printStackTrace();
		}
		return ret;
	}	

	/**
	 * Sets the codec id on the publisher's stream under the destination lock; does nothing without
	 * a publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}		
	}
	
	/**
	 * Handles at most maxCycleCount + 1 entries per call and stops early when the worker goes
	 * inactive or the queue runs dry. decoderTotalFrames is read once, before the loop.
	 */
	public void run()
	{
		int cycleCount = 0;
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderNextFrameHolder = null;
				
		    	synchronized(lock)
		    	{	    	
		    		boolean stopnow = false;
		    		if (!active || cycleCount > maxCycleCount)
		    			stopnow = true;
		    		else if (frameQueue.size() > 0)
		    		{
		    			encoderNextFrameHolder = frameQueue.remove(0); 
		    			cycleCount++;
		    		}
		    		else
		    			stopnow = true;
		    		
		    		// Clears isRunning and calls runIfNeeded while still holding the lock, so an
		    		// add method cannot queue work between the two steps.
		    		if (stopnow)
		    		{
		    			this.isRunning = false;
		    			this.runIfNeeded();
		    			break;
		    		}
		    	}
		    	
		    	if (encoderNextFrameHolder.encoderNextFrame != null)
		    	{
		    		boolean doEncode = true;
		    		
		    		// A disabled destination skips encoding but still reports the frame done
		    		// below, so the decoder is not kept waiting.
		    		if (disabled)
		    			doEncode = false;
	
			    	if (doEncode)
			    	{			    		
						try
						{
					    	incFrameCount();
					    	
					    	List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
					    	
					    	// Sends the decoder's frame number modulo decoderTotalFrames; for
					    	// example, frame 13 with 8 total frames gives index 5. The native
					    	// encoder returns zero or more encoded packets.
					    	nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (encoderNextFrameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames), packets);
					    	doNativeLogging();
							Iterator<TranscoderPacket> it = packets.iterator();
							while(it.hasNext())
							{
								TranscoderPacket packet = it.next();
								
								boolean doCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								// When the destination wants a codec config, this switch tries to
								// send one. Success clears the flag and lets the same packet be
								// sent as a frame. A failure keeps the flag set and drops this
								// packet, so the next packet tries again. Other codecs just clear
								// the flag.
								if (doCodecConfig)
								{
									setPublishCodec(codecId);
									
									switch (codecId)
									{
										case 9:
										{
											if (sendVorbisCodecConfig(packet))
												doCodecConfig = false;
											break;
										}
										case 10:
										{
											if (sendAACCodecConfig(packet))
												doCodecConfig = false;
											break;
										}
										default:
											doCodecConfig = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(doCodecConfig);
								}
								if (!doCodecConfig)
								{
									// Only AAC (10) and Vorbis (9) frames are sent; for any other
									// codec id the packet is discarded.
									switch(codecId)
									{
										case 10:
											sendAACFrame(packet);
											break;
										case 9:
											sendVorbisFrame(packet);
											break;
									}
								}
							}
							
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(37 * 41, "") + destinationName + Base64.getChars("", -15 - 33) + e.toString());			
						}
			    	}
			    	
			    	// Called after every decoded frame, whether encoding ran, was skipped or
			    	// threw.
			    	audioDecoderWorker.markEncoderFrameDone(encoderNextFrameHolder.encoderNextFrame.decoderNextFrame);		    	
		    	}
		    	if (encoderNextFrameHolder.packet != null)
		    	{
		    		sendPassThroughPacket(encoderNextFrameHolder.packet);
		    	}
		    	// Runs after every queue entry, whatever kind it was.
		    	sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Errors are logged and the loop goes on to the next entry, so one bad entry does
				// not stop the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.getChars("", 105 - 43) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
}
