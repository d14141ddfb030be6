/*
 * Turns MPEG-4 LATM audio carried in RTP into separate AAC frames. handleRTPPacket drives the
 * work: on the first packet it builds an AAC codec config, either by parsing the track's hex
 * StreamMuxConfig through parseStreamMuxConfig, parseAudioSpecificConfig and
 * parseGASpecificConfig, or by building one from the track's timescale and channel count. It then
 * splits each payload into frames and writes them with timecodes converted by the shared
 * rtcpHandler. RTCP packets feed that same handler, and frames are written only once it reports
 * time sync ready. streamMuxConfig, the rollover timestamp and lastTimecode carry state from
 * packet to packet, and lastTimecode backs getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    /**
     * Cleared after the first written frame, so the codec config is sent once, ahead of the first
     * audio frame.
     */
    private boolean codecConfigPending = true;
    private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
    private RTPSequence rtpSequence = new RTPSequence();
    /**
     * A value of -1 means no RTP packet has been handled yet; getAdjTimecode returns -1 in that
     * case.
     */
    private long lastTimecode = -1;
    private boolean configParsed = false;
    private boolean fakeConfigUsed = false;
    private StreamMuxConfig streamMuxConfig = null;
    
    /**
     * Fed the 32-bit RTP timestamp of each packet, then advanced by one frame's worth of samples
     * for each frame taken from that packet.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);
    
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-40 - 31, ""));
	}
	
	/**
	 * The sample type is lower-cased before the prefix test, so the match ignores case; tracks
	 * that are not audio, or that have no sample type, are refused.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				sampleType = sampleType.toLowerCase();
				if (sampleType.startsWith(Base64.getChars("", 425 / 114)))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The first 16 bytes at most are dumped in debug mode. Packets that fail the SSRC check are
	 * dropped; the rest go to the same rtcpHandler whose time-sync state decides whether
	 * handleRTPPacket emits frames.
	 */
	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int bytesToDump = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(946 / 186, "") + rtpTrack.getTrackId() + "" + length + FileChunk.replace(15 * 27, "") + DebugUtils.formatBytesShort(buf, offset, bytesToDump) + "");
		}
		
		if (!checkRTCPSSRC(fromAddr, rtpTrack, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddr, rtpTrack, buf, offset, length);
	}
	
  	/**
  	 * Reads a LATM escaped value: a 2-bit count n, then n+1 bytes, most significant first. For
  	 * example, bits 01 followed by bytes 0x01 0x02 give (1<<8)+2 = 258.
  	 */
  	private final int readEscapedValue(BitReader in)
  	{
		int nBits = in.getInt(2); // read nBits
  	    int value = 0;
  	    int tmp = 0;
  	    
  	    // The bound is inclusive, so a count of 0 still reads one byte.
  	    for (int i=0; i<=nBits; i++)
  	    {
  	    	tmp = in.getInt(8);
  	    	value = (value<<8)+tmp;
  	    }
  	    
  	    return value;
  	}
    
	/**
	 * Holds the StreamMuxConfig fields that parseStreamMuxConfig reads. frameLengthTypeConfig,
	 * frameLengthValue and audioSpecificConfig are the ones that drive frame splitting and the
	 * codec config bytes.
	 */
	class StreamMuxConfig
	{
		int frameLengthType = 0;
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		boolean allStreamsSameTimeFraming = false;
		int numberSubFrames = 0;
		int numberPrograms = 0;
		int frameLengthTypeConfig = 0;
		int frameLengthValue = 0;
		int bufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(FileChunk.replace(18 - 6, ""));
			sb.append(Base64.getChars("", 251 / 55) + audioMuxVersion);
			sb.append(Base64.getChars("", 1009 / 229) + audioMuxVersionA);
			sb.append(Base64.getChars("", -61 - -8) + frameLengthType);
			sb.append(Base64.getChars("", 35 * 61) + allStreamsSameTimeFraming);
			sb.append(Base64.getChars("", 88 - 43) + numberSubFrames);
			sb.append(Base64.getChars("", 17 * 33) + numberPrograms);
			sb.append(FileChunk.replace(122 + 112, "") + frameLengthTypeConfig);
			sb.append(FileChunk.replace(61 + 125, "") + frameLengthValue);
			sb.append(Base64.getChars("", 32 + 72) + bufferFullness);
			sb.append(FileChunk.replace(31 * 55, "") + (audioSpecificConfig == null ? FileChunk.replace(931 / 161, "") : audioSpecificConfig.toString()));
			sb.append("");
			
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numberSubFrames;
		}

		/**
		 * Packs a two-byte AudioSpecificConfig: 5 bits of object type, 4 bits of sampling
		 * frequency index and 4 bits of channel configuration.
		 */
		public byte[] getCodecConfig()
		{
			byte[]bytes = new byte[2];
			
			// With no parsed AudioSpecificConfig, as with the fallback instance built in
			// handleRTPPacket, index 5 and channel configuration 2 are used, giving bytes 0x12
			// 0x90.
			int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			// 0x10 sets the 5-bit object type field to 2 and leaves the low three bits free for
			// the top three bits of the sampling index.
			bytes[0] = (byte)(0x10);
			bytes[0] += samplingFrequencyIndex >> 1;
			
			bytes[1] = 0;
			// The byte cast keeps only the index's lowest bit, in bit 7. For index 4 with 2
			// channels: byte 0 is 0x10+2 = 0x12 and byte 1 is 0x00+(2<<3) = 0x10.
			bytes[1] = (byte)(samplingFrequencyIndex << 7);
			// Channel configuration fills bits 6 to 3; compound assignment narrows the sum back to
			// a byte.
			bytes[1] += channelConfiguration << 3;

			return bytes;
		}

	}
	
	/**
	 * Fields of the AudioSpecificConfig read by parseAudioSpecificConfig. samplingFrequencyIndex
	 * and channelConfiguration are the only ones reused, in StreamMuxConfig.getCodecConfig.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(Base64.getChars("", -26 - 34));
			sb.append(FileChunk.replace(57 * 35, "") + audioObjectType);
			sb.append(FileChunk.replace(126 - 14, "") + extensionAudioObjectType);
			sb.append(FileChunk.replace(40 - 35, "") + samplingFrequencyIndex);
			sb.append(FileChunk.replace(12 - 45, "") + samplingFrequency);
			sb.append(FileChunk.replace(269 / 66, "") + extensionSamplingFrequencyIndex);
			sb.append(FileChunk.replace(29 * 7, "") + extensionSamplingFrequency);
			sb.append(Base64.getChars("", 52 - -56) + channelConfiguration);
			sb.append(Base64.getChars("", -4 - 57) + sbrPresentFlag);
			sb.append(FileChunk.replace(4 - -1, "") + psPresentFlag);
			sb.append(FileChunk.replace(88 - 12, "") + (gaSpecificConfig == null ? Base64.getChars("", 112 + 42) : gaSpecificConfig.toString()));
			sb.append("");
			
			return sb.toString();
		}
	}

	/**
	 * Fields of the GASpecificConfig. They are only shown through toString and are not used for
	 * frame output.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(FileChunk.replace(11 * 5, ""));
			sb.append(FileChunk.replace(39 * 57, "") + frameLengthFlag);
			sb.append(Base64.getChars("", 43 * 23)+dependsOnCoreCoder);
			sb.append(FileChunk.replace(-26 - -35, "")+coreCoderDelay);
			sb.append(FileChunk.replace(77 + 21, "")+extensionFlag);
			sb.append(Base64.getChars("", 176 / 34) + layerNr);
			sb.append("");
			
			return sb.toString();
		}
	}
	
  	/**
  	 * Reads the general audio config bits in stream order. Any read failure is logged, and the
  	 * partly filled object is returned, so parsing of the caller continues.
  	 */
  	private final GASpecificConfig parseGASpecificConfig(BitReader in, AudioSpecificConfig asc)
  	{
  		GASpecificConfig gsf = new GASpecificConfig();
  		
  		try
  		{
  			gsf.frameLengthFlag = in.getInt(1);
  			gsf.dependsOnCoreCoder = in.getInt(1);
  			if (gsf.dependsOnCoreCoder == 1)
  				gsf.coreCoderDelay = in.getInt(14);
  			gsf.extensionFlag = in.getInt(1);
  			
  			// Channel configuration 0 only produces a warning; no further channel layout data is
  			// read.
  			if (asc.channelConfiguration == 0)
  				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 29 * 11));
  			
  			// Only object types 6 and 20 carry the 3-bit layer number.
  			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
  				gsf.layerNr = in.getInt(3);
  			
  			// An extension flag of 1 is only logged; no extension fields are read, so later reads
  			// from the same reader may be misaligned.
  			if (gsf.extensionFlag == 1)
  			{
  				WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(20 - 34, ""));
  			}
  	  	}
	  	catch (Exception e)
	  	{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 17 * 29) + e.toString());
			e.printStackTrace();
	  	}          		
  		
  		return gsf;
  	}
  	
  	/**
  	 * Reads object type, sampling frequency and channel configuration. Any exception is caught and
  	 * logged, returning whatever fields were set before it.
  	 */
  	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader in)
  	{
  		AudioSpecificConfig asc = new AudioSpecificConfig();
  		
  		try
  		{
  			asc.audioObjectType = in.getInt(5);
  			// Object type 31 is an escape: the real type is 32 plus the next 6 bits, so 31
  			// followed by 000010 gives 34.
  			if (asc.audioObjectType == 31)
  				asc.audioObjectType = 32 + in.getInt(6);
  			asc.samplingFrequencyIndex = in.getInt(4);
  			// Index 15 means the frequency follows explicitly in 24 bits; any other index is
  			// looked up in the AAC sample rate table.
  			if (asc.samplingFrequencyIndex == 15)
  				asc.samplingFrequency = in.getInt(24);
  			else
  				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
  			asc.channelConfiguration = in.getInt(4);
  			// For SBR, the extension sampling frequency comes first and the underlying object type
  			// is read again afterwards, so the switch below sees the core type.
  			if (asc.audioObjectType == 5) // SBR
  			{
  				asc.extensionAudioObjectType = asc.audioObjectType;
  				asc.sbrPresentFlag = 1;
  				asc.extensionSamplingFrequencyIndex = in.getInt(4);
  				
  				if (asc.extensionSamplingFrequencyIndex == 15)
  					asc.extensionSamplingFrequency = in.getInt(24);
  				else
  					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];
  				
  				asc.audioObjectType = in.getInt(5);
  				if (asc.audioObjectType == 31)
  					asc.audioObjectType = 32 + in.getInt(6);
  			}
    		
    		// Only the listed object types have a GASpecificConfig parsed; any other type is
    		// logged and gaSpecificConfig stays null.
    		switch (asc.audioObjectType)
    		{
    			case 1:
    			case 2:
    			case 3:
    			case 4:
    			case 6:
    			case 7:
    			case 17:
    			case 19:
    			case 20:
    			case 21:
    			case 22:
    			case 23:
    			{
    				asc.gaSpecificConfig = parseGASpecificConfig(in, asc);
    				break;
    			}
    			default:
    				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 38 - 51) + asc.audioObjectType);
    				break;
    		}
    		
    		// These object types only produce a warning; nothing more is read for them.
    		switch (asc.audioObjectType)
    		{
    			case 17:
    			case 19:
    			case 20:
    			case 21:
    			case 22:
    			case 23:
    			case 24:
    			case 25:
    			case 26:
    			case 27:
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(1070 / 182, ""));
    				break;
    			default:
    				break;
    		}
  	  	}
	  	catch (Exception e)
	  	{
	  		WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(210 / 64, "") + e.toString());
			e.printStackTrace();
	  	}          		
  		
  		return asc;
  	}
    
  	/**
  	 * Reads a LATM StreamMuxConfig from a bit reader. Only the first program's first layer is
  	 * used, and exceptions are logged rather than thrown, so a non-null, possibly partly filled
  	 * object comes back.
  	 */
  	private final StreamMuxConfig parseStreamMuxConfig(BitReader in)
  	{
  		StreamMuxConfig smc = new StreamMuxConfig();
  		
  		try
  		{
  			smc.audioMuxVersion = in.getInt(1);
  			smc.audioMuxVersionA = 0;
  			// audioMuxVersionA is read only when audioMuxVersion is 1; when it ends up 1, nothing
  			// further is parsed and the defaults stay.
  			if (smc.audioMuxVersion==1)
  				smc.audioMuxVersionA = in.getInt(1);
  			smc.frameLengthType = 0;
  			// frameLengthType is escape-coded only in version 1; in version 0 it stays 0.
  			if (smc.audioMuxVersionA==0)
  			{
  	    		if (smc.audioMuxVersion==1)
  	    			smc.frameLengthType = readEscapedValue(in);
  				smc.allStreamsSameTimeFraming = in.getInt(1) == 1;
  				if (!smc.allStreamsSameTimeFraming)
  					WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(11 * 17, "")+smc.allStreamsSameTimeFraming);
              	smc.numberSubFrames = in.getInt(6);
              	smc.numberPrograms  = in.getInt(4); // Max 16 programs.
              	// Both loop bounds are inclusive because the stream stores counts minus one; a
              	// stored 0 means one program or one layer.
              	for (int prog=0; prog<=smc.numberPrograms; prog++)
              	{
              		int numberLayers  = in.getInt(3); // Max 8 layers
              		for (int lyr=0; lyr <= numberLayers; lyr++) // multiple layers are not supported
              		{
              			int progLayerUseSameConfig = 0;
              			// The very first program and layer never carry the same-config bit, so
              			// they always read a config.
              			if (prog>0 || lyr>0)
              				progLayerUseSameConfig = in.getInt(1);
              			if (progLayerUseSameConfig != 1)
              			{
              				// Only audioMuxVersion 0 carries an inline AudioSpecificConfig here;
              				// version 1 only logs a warning.
              				if (smc.audioMuxVersion == 0)
              					smc.audioSpecificConfig = parseAudioSpecificConfig(in);
              				else
              					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 660 / 99));
              			}

              			// Value 0 means frames are prefixed by 255-continued length bytes, and 1
              			// means a fixed 9-bit frame length. Other values leave handleRTPPacket
              			// emitting no frames.
              			smc.frameLengthTypeConfig = in.getInt(3);
              			if (smc.frameLengthTypeConfig == 0)
              			{
              				smc.bufferFullness = in.getInt(8);
              		    }
              			else if (smc.frameLengthTypeConfig == 1)
              				smc.frameLengthValue = in.getInt(9);
              			else
              				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 21 * 11) + smc.frameLengthTypeConfig);
              			// Multiple layers are not split; after the first layer the rest are
              			// skipped.
              			if (numberLayers > 0)
              			{
              				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 384 / 73) + numberLayers);
              				break;
              			}
              		}
              		// With more than one program, parsing stops after the first one.
              		if (smc.numberPrograms > 0)
              		{
              			WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(312 / 51, "")+smc.numberPrograms);
              			return smc;
              		}
              	}
  			}
  		}
	  	catch (Exception e)
	  	{
	  		WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 12 - 59) + e.toString());
			e.printStackTrace();
	  	}          		
  		
  		return smc;
  	}
    
  	/**
  	 * Looks up the track's config string by key, hex-decodes it and parses it into
  	 * streamMuxConfig. Whenever the decode gives bytes, the track's codec config is replaced by
  	 * bytes built from the parse and true is returned.
  	 */
  	private final boolean loadCodecConfigFromTrack(RTPTrack rtpTrack)
  	{
  		boolean loadCodecConfig = false;
  		
        String configText = rtpTrack.getTrackInfo(FileChunk.replace(235 / 53, ""));
		if (configText != null)
		{
        	// A missing key or text that fails to decode returns false, and the caller then builds
        	// a config from the track properties.
        	byte[] rawCodecConfig = BufferUtils.decodeHexString(configText);
        	if (rawCodecConfig != null)
        	{
        		BitReader in = new BitReader(rawCodecConfig);
        		
        		try
        		{
        			streamMuxConfig = parseStreamMuxConfig(in);
        		}
	       	  	catch (Exception e)
	       	  	{
	       	  		WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 31 + 110) + e.toString());
	       	  		return loadCodecConfig;
	       		}

       			
	   			if (streamMuxConfig != null)
	   			{
	       			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-51 - -63, "") + streamMuxConfig.toString());
	   				rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
	   				loadCodecConfig = true;
	   			}
       	  	}
		}
		
		return loadCodecConfig;
  	}
  	
  	/**
  	 * Builds the same two-byte layout as StreamMuxConfig.getCodecConfig from the given index and
  	 * channel value; for example, index 3 with 1 channel gives 0x11 0x88.
  	 */
  	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channels)
  	{
  		byte[]config = new byte[2];
  		
		config[0] = (byte)(0x10);
		config[0] += samplingFrequencyIndex >> 1;

		config[1] = 0;
		config[1] = (byte)(samplingFrequencyIndex << 7);
		config[1] += channels << 3;
  		
  		return config;
  	}
	
	/**
	 * Per packet: receiver-report tracking, SSRC filter, padding removal, sequence tracking,
	 * timestamp capture, a one-time codec config setup, then frame splitting once RTCP time sync
	 * is ready. Packets that arrive before sync update only the timestamp state and lastTimecode.
	 */
	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buf, int offset, int length)
	{
		if (debugLog)
		{
			int bytesToDump = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(904 / 186, "") + rtpTrack.getTrackId() + "" + length + Base64.getChars("", 47 * 9) + DebugUtils.formatBytesShort(buf, offset, bytesToDump) + "");
		}
		
		// Runs before the SSRC check, so receiver reports also count packets that are then
		// dropped.
		receiverReportHandler.handleRTPPacket(fromAddr, rtpTrack, buf, offset, length);

		if (!checkRTPSSRC(fromAddr, rtpTrack, buf, offset, length))
			return;

		// Later offsets rely on this length, with trailing padding excluded.
		length = removeRTPPadding(buf, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buf, offset, length);
		
		long rawts = 0;

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; every packet resets the
		// running timestamp to this value.
		rawts = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timestampRollover.set(rawts);
		
		setAudioCodecId(rtpTrack, 10);
		
		// Setup happens once. The fallback builds a default StreamMuxConfig, whose
		// frameLengthTypeConfig of 0 makes the payload be split by length prefixes.
		if (!configParsed)
		{
			configParsed = loadCodecConfigFromTrack(rtpTrack);
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				rtpTrack.setCodecConfig(getFakeCodecConfig(AACUtils.sampleRateToIndex(rtpTrack.getTimescale()), AACUtils.channelCountToIndex(rtpTrack.getChannelCount())));
				configParsed = true;
				fakeConfigUsed = true;
			}
		}
		
		try
		{
			int packetPos=0;
			boolean marker = (buf[offset+1] >> 7 & 0x01) == 1;
			// 12 is the fixed RTP header size; packetPos comes back as the payload start after any
			// header extension.
			packetPos = skipRTPExtensions(buf, offset, length, 12);
			
			if (configParsed)
			{
				int timeScale = rtpTrack.getTimescale();
				
				// Without RTCP sync, timecodes cannot be converted, so the packet's audio is
				// dropped and only the missing-RTCP warning check runs.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timestampRollover.get());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (streamMuxConfig.frameLengthTypeConfig <= 1)
					{
			    		// we could have multiple frames in one packet
						length -= packetPos;
						// Offset from the payload start, covering length bytes and frames already
						// consumed, so each new length prefix is read right after the previous
						// frame.
						int frameLengthCount = 0;
						while (true)
						{
							int frameLength = 0;
			        		if (streamMuxConfig.frameLengthTypeConfig == 0)
			        		{
			        			// frame length is the sum of length bytes, continued while a byte is 255
			        			int lastLength = 0;
				        	    // Each byte adds to the length, and 255 means another byte
				        	    // follows; for example, FF 0A gives 265 from two prefix bytes. The
				        	    // loop also stops once the bytes run out.
				        	    do 
				        	    {
				        	    	lastLength = (buf[offset+packetPos+frameLengthCount] & 0xFF);
				        	    	frameLength += lastLength;
				        	    	frameLengthCount++;
				        	    	length--;
				        	    }
				        	    while (lastLength == 255 && frameLength <= length && length > 0);
			        		}
			        		else if (streamMuxConfig.frameLengthTypeConfig == 1)
			        		{
			        			frameLength = streamMuxConfig.frameLengthValue;
			        		}
			        		// A frame longer than the bytes left ends processing of this packet,
			        		// and any remaining frames are dropped.
			        		if (frameLength > length)
			        		{
			        			WMSLoggerFactory.getLogger(null).error(Base64.getChars("", -59 - 51) + frameLength+""+length);
			        			break;
			        		}

			        		// The timecode is taken before the timestamp is advanced below, so
			        		// each frame gets its own start time.
			        		long dts = timestampRollover.get();
			        		long timecode = rtcpHandler.convertTimeSyncTimecode(dts, timeScale);
							
							// The codec config is written with the first frame's timecode, just
							// before that frame.
							if (codecConfigPending)
							{
	        					byte[]codecConfig = rtpTrack.getCodecConfig();
	        					
	        					if (codecConfig != null)
	        					{
	        						if (debugLog)
	        						{
	        							WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 19 - 9) + DebugUtils.formatBytesShort(codecConfig));
	        							AACFrame decodeFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
	        							if (decodeFrame != null)
	        								WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(1010 / 244, "") + decodeFrame.toString());
	        						}
		        					RTPUtils.writeCodecConfig(rtpTrack, timecode, codecConfig);
	        					}
								codecConfigPending = false;
							}

			        		RTPPacket packet = new RTPPacket();
				    		packet.setType(8);
				    		packet.setCodec(10);
				    		packet.setFrameType(15);
				    		packet.setTimecode(timestampRollover.get());
				    		
							// The fragment points into the receive buffer at the frame's offset,
							// past its length prefix.
							packet.addFragment(new PacketFragment(buf,offset+packetPos+frameLengthCount,frameLength));
				    		if (debugLog)
				    			packet.setDebugLog(true);
							packet.write(rtpTrack, timecode);
							
							// Moving the timestamp on by samples per frame gives later frames of
							// the same packet increasing times; for example, 1024 samples turns
							// 1000 into 2024 for the second frame.
							long frameSize = rtpTrack.getSamplesPerFrame();
							long newts = timestampRollover.get() + frameSize; 
							timestampRollover.setAbs(newts);
							
							// Remaining length is reduced by the frame size here, just as it was
							// by each prefix byte earlier.
							frameLengthCount += frameLength;
                			length -= frameLength;
                			
                			if (length <= 0)
                				break;
                	  	}
					}
				}
			}
        	
        	// remember the last timecode for getAdjTimecode
			lastTimecode = timestampRollover.get();
		}
	  	catch (Exception e)
	  	{
	  		// Any failure, such as reading past the buffer while decoding length bytes, is logged
	  		// and ends handling of this packet only.
	  		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", 61 * 23) + e.toString());
			e.printStackTrace();
	  	}          		
	}
	
	/**
	 * Registers this object as the timecode provider on an event handler attached to rtcpHandler,
	 * so getAdjTimecode can be queried through RTCP events.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		timecodeHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Converts the timestamp stored after the last handled packet, which already includes the
	 * advance past its last frame; it returns -1 before any packet or before time sync.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		
		return -1;
	}


}
