/*
 * Packs AAC frames from FLV audio packets into RTP payloads with AU headers: a 16-bit
 * headers-length in bits, then one 16-bit header per frame holding its byte size shifted left 3.
 * Small frames are gathered in pendingFragments and sent together once the group reaches
 * maxAudioGroupSize or would overflow maxPacketSize. A frame too big for one packet is split
 * across several. The sample rate comes from getDescribeInfo or else from the stream's codec
 * config packet, and it drives the RTP timestamps. flushPackets must be called at the end to send
 * the last gathered group.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes after the RTP header, used both for grouping and for splitting.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Most frames gathered into one packet; a stream property can replace this on the first
	 * packet.
	 */
	protected int maxAudioGroupSize = 4;
	/**
	 * pendingCount, pendingSize and pendingTimecode describe the group in pendingFragments and are
	 * reset together after every send; pendingTimecode is -1 while no group is open.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next RTP timestamp; replaced by the codec
	 * config's value once that is decoded.
	 */
	protected int sampleCount = 1024;

	// AAC sample rate corrections
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	/**
	 * Predicted RTP timestamp of the last frame, in samples at lastAACSampleRate.
	 */
	protected long lastAACTimecode = -1;

	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		int bytesSent = 0;

		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProperties = stream.getProperties();
				// The group-size override is read only once; without a stream or properties the
				// default of 4 stays.
				if (streamProperties != null)
					maxAudioGroupSize = streamProperties.getPropertyInt(Base64.getChars("", 127), maxAudioGroupSize);
			}
			
			inited = true;
		}		
		
		// sendRTCP is called for every packet, including those dropped below.
		bytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);
		try
		{
			// Packets under 4 bytes are ignored.
			if (amfPacket.getSize() < 4)
				return bytesSent;
			
			int codecType = amfPacket.getFirstByte();
			amfPacket.getSecondByte();
			FLVUtils.getAudioCodec(codecType);
			
			// Codec config packets carry no audio and are not sent.
			if (!FLVUtils.isAudioCodecConfig(amfPacket))
			{
				// While the timescale is unknown, decode it from the stream's codec config,
				// skipping that packet's 2-byte FLV header.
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

				// Without a known rate nothing is sent.
				if (timescale > 0)
				{
					// Default timestamp from milliseconds: 1000 ms at 44100 Hz gives 44100.
					long rtpTimestamp =  Math.round(timecode * timescale / 1000.0);
					// Predicts the timestamp as the last one plus one frame's samples and keeps it
					// when it maps back within 1 ms of the real timecode, which avoids rounding
					// drift. Example: 44100 plus 1024 is 45124, which maps to 1023 ms, so a
					// timecode of 1023 or 1024 keeps 45124. Otherwise the prediction restarts from
					// the timecode.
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
						// On the first frame or after a rate change, the prediction starts from
						// the timecode.
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
					}

					int sz = amfPacket.getSize();
					byte[] packetData = amfPacket.getData();
					// Skips the 2-byte FLV audio header; frame data starts at index 2.
					int disp = 2;

					sz = sz - disp;
					byte[] audiobytes = packetData;

					// AU header value: the byte size in the upper 13 bits.
					int sizeInBits = sz << 3;

					// The frame plus its 4 header bytes won't fit in one packet, so any open group
					// is sent first to keep order, and then the frame is split.
					if (4 + sz > maxPacketSize)
					{
						// flush previous pending buffer
						writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
						bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;

						int maxDataSize = maxPacketSize - 2 - 2;
						// Splits into equal parts, rounded up: sz 3000 with 1356 usable bytes
						// gives 3 packets of 1000.
						int numPackets = (sz / maxDataSize) + (sz % maxDataSize > 0 ? 1 : 0);
						int splitSize = (sz / numPackets) + (sz % numPackets > 0 ? 1 : 0);

						int offset = 0;
						
						do
						{
							int packetSize = splitSize;
							if (offset + packetSize > sz)
								packetSize = sz - offset;	
							// fill the packet header
							int packetLength = packetSize+RTPHEADERSIZE+4;
							byte[] buf = new byte[packetLength];
							// Each part's timestamp uses integer division of the timecode, not
							// rtpTimestamp. Every part shares that timestamp and carries the whole
							// frame's size in its AU header.
							addPendingBlock(new PendingBlock(buf, packetLength, timecode * (long) timescale / 1000L));
							
							BufferUtils.intToByteArray(16, buf, 12, 2);
							BufferUtils.intToByteArray(sizeInBits, buf, 14, 2);
							System.arraycopy(audiobytes, disp+offset, buf, 16, packetSize);
							
							offset += packetSize;
						} while (offset < sz);
						
						// Sends all parts in one call, so only the last part gets the marker.
						bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
					}
					else
					{
						// Payload size if this frame joins the group: the 2-byte headers-length, a
						// 2-byte header per frame including this one, and all the data.
						int calcPendingSize = 2 + (2 * (pendingCount + 1)) + (pendingSize + sz);
						// The open group is sent first when it is full or when this frame would
						// overflow it.
						if (pendingCount >= maxAudioGroupSize || calcPendingSize > maxPacketSize)
						{
							writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
							bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
						}
						
						pendingFragments.add(new PacketFragment(audiobytes, disp, sz));
						pendingCount++;
						pendingSize += sz;
						// The group is stamped with its first frame's timestamp.
						if (pendingTimecode < 0)
							pendingTimecode = rtpTimestamp;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", 17)+e.toString());
			e.printStackTrace();
		}
		
		return bytesSent;
	}

	/**
	 * Builds one packet from the gathered frames and queues it for writePendingBlocks to stamp and
	 * send. Example: frames of 200, 210 and 190 bytes give a length of 12+2+6+600 = 620 and a
	 * headers-length of 48 bits. Callers pass pendingCount and pendingSize, which track the list's
	 * size and total length. Nothing is queued when the list is empty.
	 */
	private final void writePendingFragments(OutputStream outputStream, int numBlocks, int dataSize, long ts)
	{
		int numFragments = pendingFragments.size();
		if (numFragments > 0)
		{
			int packetLength = RTPHEADERSIZE + 2 + (2 * numBlocks) + dataSize;
			byte[] buf = new byte[packetLength];
			addPendingBlock(new PendingBlock(buf, packetLength, ts));		

			int offset = 0;
			BufferUtils.intToByteArray((2 * numBlocks) << 3, buf, RTPHEADERSIZE + offset, 2);
			offset += 2;
			for (int i = 0; i < numFragments; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(packetFragment.getLen() << 3, buf, RTPHEADERSIZE + offset, 2);
				offset += 2;
			}
	
			for (int i = 0; i < numFragments; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buf, RTPHEADERSIZE + offset, packetFragment.getLen());
				offset += packetFragment.getLen();
			}
			
			pendingFragments.clear();
		}
	}

	/**
	 * Sends any gathered group that has not reached its limit; without this call the last frames
	 * stay queued.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesSent = 0;
		
		// flush the pending fragments
		if (pendingCount > 0)
		{
			writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			bytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}		
		
		return bytesSent;
	}

	/**
	 * Sets the timescale and channels that handleAMFPacket uses later, so calling this first skips
	 * the codec config lookup there. The passed timescale wins unless it is zero or less, in which
	 * case the decoded sample rate is used. Builds two SDP lines: one with the payload type,
	 * timescale and channel count, and one with the payload type and the hex of the config bytes
	 * found after the 2-byte FLV header.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket audioCodecConfigPacket, int videoTrackIndex, int timescale)
	{
		StringBuffer sdpTypeInfo = new StringBuffer();

		// Channels stay 0 unless a codec config decodes.
		channels = 0;
		this.timescale = timescale;

		try
		{
			long firsttimecode = (firstPacket == null)?0:firstPacket.getAbsTimecode();
	
			// retrieve configbytes
			byte[] configBytes = new byte[1];
			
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
				}
			}
			
			sdpTypeInfo.append(Base64.getChars("", 4)+sdpTypeId + FileChunk.replace(2475, "") +this.timescale+""+channels+FileChunk.replace(-89, ""));
			sdpTypeInfo.append(Base64.getChars("", 1155)+ sdpTypeId +FileChunk.replace(145, "") + BufferUtils.encodeHexString(configBytes) +FileChunk.replace(6, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.getChars("", 4)+e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpTypeInfo.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
	
		return rtpDescribeInfo;
	}
	
	/**
	 * @return the maxAudioGroupSize
	 */
	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * @param maxAudioGroupSize the maxAudioGroupSize to set
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}	
	
}
