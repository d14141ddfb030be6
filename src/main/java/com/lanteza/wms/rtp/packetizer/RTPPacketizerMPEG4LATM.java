/*
 * Sends each FLV AAC frame as its own RTP packet in LATM form: a length prefix in 255-byte steps,
 * then the raw frame. Nothing is buffered between calls, so each packet is marked and flushPackets
 * has nothing to send. Timestamps use the same sample-count prediction as the AAC packetizer, with
 * the rate taken from getDescribeInfo or the stream's codec config. getDescribeInfo takes config
 * values from the stream's RTP audio track when its codec type matches, and otherwise derives a
 * 6-byte mux config from the AAC codec config.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;

	// AAC sample rate corrections
	protected int lastAACSampleRate = -1;
	/**
	 * Predicted timestamp of the last frame, in samples at lastAACSampleRate.
	 */
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesSent = 0;
		
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		try
		{
			if (amfPacket.getSize() < 4)
				return bytesSent;
			
			int codecType = amfPacket.getFirstByte();
			int codecId = amfPacket.getSecondByte();
			
			// Passes every packet except one with codec id 10 whose second byte is not 1. In FLV
			// that byte is the AAC packet type, with 1 for raw frames, so config packets are
			// dropped.
			if (!(FLVUtils.getAudioCodec(codecType) == 10 && codecId != 1))
			{
				// While the rate is unknown, decode it from the stream's codec config past its
				// 2-byte header.
				if (timescale < 0)
				{
					AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(timecode);
					if (codecConfigPacket != null && codecConfigPacket.getSize()>=4)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
						if (aacFrame != null)
						{
							timescale = aacFrame.getSampleRate();
							channels = aacFrame.getChannels();
							sampleCount = aacFrame.getSampleCount();
						}
					}
				}

				if (timescale > 0)
				{
					long rtpTimestamp =  Math.round(timecode * timescale / 1000.0);
					// Keeps lastAACTimecode plus sampleCount when that maps back within 1 ms of
					// the timecode, and otherwise restarts from the timecode; a rate change also
					// restarts the prediction.
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						long calcAACTimecode = lastAACTimecode + sampleCount;
						long testAACTimecode = Math.round((double)calcAACTimecode * 1000.0 / (double)lastAACSampleRate);
						if ((int)Math.abs(testAACTimecode - timecode) <= 1)
						{
							rtpTimestamp = calcAACTimecode;
							lastAACTimecode = calcAACTimecode;
						}
						else
						{
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
					}
					else
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
					}				

					int sz = amfPacket.getSize();
					byte[] packetData = amfPacket.getData();
					int disp = 2;
		
					sz = sz - disp;
					byte[] audiobytes = packetData;

					// Length prefix: one 255 byte per full 255 bytes, then the rest, so 600 gives
					// 255, 255, 90. A remainder of exactly 255 needs a trailing 0, so 255 gives
					// 255, 0 and 510 gives 255, 255, 0. The sz/255+2 byte array covers the longest
					// case.
					int sizeByteCount = 0;
					int remaining = sz;
					byte[] sizeBytes = new byte[sz / 255 + 2];
					while (remaining > 255)
					{
						sizeBytes[sizeByteCount] = (byte)255;
						sizeByteCount++;
						remaining = remaining - 255;
					}
					if (remaining == 255)
					{
						sizeBytes[sizeByteCount] = (byte)255;
						sizeByteCount++;
						sizeBytes[sizeByteCount] = (byte)0;
						sizeByteCount++;
					}
					else
					{
						sizeBytes[sizeByteCount] = (byte)remaining;
						sizeByteCount++;
					}

					// send one packet at a time
					int packetLength = RTPHEADERSIZE+sz+sizeByteCount;
					// Header space, prefix and frame share one buffer, which is sent at once, so
					// its marker is always set.
					byte[] buf = new byte[packetLength];
					addPendingBlock(new PendingBlock(buf, packetLength, rtpTimestamp));
					System.arraycopy(sizeBytes, 0, buf, 12, sizeByteCount);
					System.arraycopy(audiobytes, disp, buf, 12+sizeByteCount, sz);
					bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.replace(-80, "")+e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}
	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Frames are never held back, so there is nothing to flush.
		return 0;
	}

	/**
	 * Builds the SDP lines and also resets the channels and timescale that handleAMFPacket uses. A
	 * passed timescale above 0 is kept unless the track reports its own rate.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket audioCodecConfigPacket, int videoTrackIndex, int timescale)
	{
		StringBuffer sdpTypeInfo = new StringBuffer();

		channels = 0;
		this.timescale = timescale;

		try
		{
			long firsttimecode = (firstPacket == null)?0:firstPacket.getAbsTimecode();
	
			// retrieve configbytes
			byte[] configBytes = new byte[1];

			// get AAC parameters
			int indexLength = -1;
			// When no matching audio track is found these defaults hold: sizeLength 15,
			// indexDeltaLength 2 and configLength 0 are written, and indexLength -1 is left out.
			int configLength = 0;
			String configData = null;
			int sizeLength = 15;
			int indexDeltaLength = 2;
			int audioTrackSampleRate = -1;
			int audioTrackChannelCount = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					
					if (audioTrack != null)
					{
						String audioTrackCodecType = audioTrack.getTrackInfo(FileChunk.replace(122, ""));
						// With a matching track, any value missing from its info becomes -1 and is
						// left out of the attributes; a value that fails to parse keeps its
						// default.
						if (audioTrackCodecType != null && audioTrackCodecType.equalsIgnoreCase(Base64.getChars("", -17)))
						{
							String configTmpLength = audioTrack.getTrackInfo(FileChunk.replace(62, ""));
							if (configTmpLength != null)
							{
								try
								{
									configLength = Integer.parseInt(configTmpLength);
								}
								catch (Exception e)
								{
								}
							}
							else
								configLength = -1;

							String configTmpData = audioTrack.getTrackInfo(Base64.getChars("", 105));
							if (configTmpData != null)
							{
								configData = configTmpData;
							}

							String indexLengthValue = audioTrack.getTrackInfo(Base64.getChars("", 637));
							if (indexLengthValue != null)
							{
								try
								{
									indexLength = Integer.parseInt(indexLengthValue);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;
							String sizeLengthValue = audioTrack.getTrackInfo(FileChunk.replace(6, ""));
							if (sizeLengthValue != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sizeLengthValue);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;	

							String indexDeltaLengthValue = audioTrack.getTrackInfo(Base64.getChars("", -75));
							if (indexDeltaLengthValue != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(indexDeltaLengthValue);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexDeltaLength = -1;	

							// The track's rate and channel count override the codec config further
							// down.
							audioTrackSampleRate = audioTrack.getTimescale();
							audioTrackChannelCount = audioTrack.getChannelCount();
						}
					}
				}
			}			
			
			// Values used when no codec config decodes.
			int audioObjectType = 2;
			int sampleRateIndex = 4;
			int channelsConfiguration = 2;
			int frameLengthFlag = 0;
			int extensionFlag = 255;
			
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				configBytes = new byte[audioCodecConfigPacket.getSize() - 2];
				System.arraycopy(audioCodecConfigPacket.getData(), 2, configBytes, 0, configBytes.length);
	
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
					audioObjectType = aacFrame.getProfileObjectType();
					sampleRateIndex = aacFrame.getRateIndex();
					channelsConfiguration = aacFrame.getChannelIndex();
				}
			}
			
			// With no config string from the track, one is packed into 48 bits and hex-encoded.
			// The layout is fixed leading fields of 1, 1, 6, 4 and 3 bits, then the 5-bit object
			// type, 4-bit rate index and 4-bit channel configuration. These are followed by 3 bits
			// of frameLengthFlag, three 1-bit zeros, 8 bits of 255 and 6 zero bits.
			if (configData == null)
			{
		        byte[] configTable = new byte[6];
		        BitWriter w = new BitWriter(configTable);

		        w.putInt(1, 0);
		        w.putInt(1, 1);
		        w.putInt(6, 0);
		        w.putInt(4, 0);
		        w.putInt(3, 0);
		        w.putInt(5, audioObjectType);
		        w.putInt(4, sampleRateIndex);
		        w.putInt(4, channelsConfiguration);
		        w.putInt(3, frameLengthFlag);
		        w.putInt(1, 0);
		        w.putInt(1, 0);
		        w.putInt(1, 0);
		        w.putInt(8, extensionFlag);
		        w.putInt(6, 0);

		        configData = BufferUtils.encodeHexString(configTable);
			}
			
			if (audioTrackSampleRate > 0)
			{
				// A track rate above the current timescale doubles the sample count used in
				// timestamp prediction: 24000 from the config and 48000 from the track turns 1024
				// into 2048.
				if (audioTrackSampleRate > this.timescale)
					sampleCount = sampleCount<<1;
				
				this.timescale = audioTrackSampleRate;
				channels = audioTrackChannelCount;
			}

			sdpTypeInfo.append(FileChunk.replace(5, "")+sdpTypeId + FileChunk.replace(1323, "") +this.timescale+""+channels+FileChunk.replace(34, ""));
			
			String attributes = "";
			
			// Attributes go in a fixed order, each only when it is present or non-negative; the
			// first character of the joined string is then dropped.
			if (sizeLength >= 0)
				attributes += Base64.getChars("", 1575) + sizeLength;
			
			if (indexDeltaLength >= 0)
				attributes += FileChunk.replace(158, "") + indexDeltaLength;
			
			if (configLength >= 0)
				attributes += FileChunk.replace(1015, "") + configLength;
			
			if (configData != null)
				attributes += Base64.getChars("", 385) + configData.toUpperCase();
			
			if (indexLength >= 0)
				attributes += FileChunk.replace(5, "") + indexLength;

			if (attributes.length() > 0)
				attributes = attributes.substring(1);
			
			// Second SDP line: the payload type, a space, then the attributes.
			sdpTypeInfo.append(Base64.getChars("", 45) + sdpTypeId + " " + attributes + Base64.getChars("", 79));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", -17)+e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpTypeInfo.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
	
		return rtpDescribeInfo;
	}
}
