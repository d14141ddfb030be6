package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}

	
	/**
	 * Parse the Speex audio data from the FLV and convert to RTP packets. 
	 */
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int status = 0;
		
		status += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, timecode);
		
		try
		{

			if (amfPacket.getSize() < 2)
				return status;

			// 11: FLV Speex audio codec id
			if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) != 11)
				return status;

			byte audioData[] = amfPacket.getData();

			int offsetIn = 1; // skip the FLV audio tag header byte
			int length = amfPacket.getSize() - offsetIn; // audio data length

			int timePerRTPSample = track.getTimescale();

			// split the audio data into RTP packets of at most maxPacketSize bytes
			int position = 0;
			do
			{
				// Bytes of data for this packet
				int bytesUsed = maxPacketSize;
				if (bytesUsed > length - position) bytesUsed = length - position;

				// payload is padded to a 4 byte boundary
				int padding = 0;
				if (bytesUsed % 4 > 0)
				{
					padding = 4 - bytesUsed % 4;
				}

				// 12 byte RTP header followed by the payload
				int packetLength = 12 + bytesUsed + padding;
				byte packet[] = new byte[packetLength];

				RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(packet, packetLength, timecode * (long) timePerRTPSample / 1000);
				addPendingBlock(pendingBlock);

				// Read bytes into out
				System.arraycopy(audioData, offsetIn + position, packet, 12, bytesUsed);

				// padding is 0x7f followed by 0xff bytes
				for (int i = 0; i < padding; i++)
				{
					packet[12 + bytesUsed + i] = (byte) (i == 0 ? 0x7f : 0xff);
				}

				// set position for next packet
				position += bytesUsed;
			}
			while (position < length);

			status += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.replace(542 / 165, "") + e.toString());
			e.printStackTrace();
		}

		return status;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioConfig, AMFPacket avcConfig, int bitrate, int timescale)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		channels = 1;

		this.timescale = timescale;
		try
		{
			if (audioConfig != null)
			{
				byte[] audioSpecificConfigData = audioConfig.getData();
				int audioSpecificConfigLen = audioConfig.getSize() - 1;

				if(this.timescale <= 0)
					this.timescale = 16000;
				
				if((audioSpecificConfigData[0] & 0x01)==0x1)
				{
					channels = 2;
				}
			}

			sdpBuffer.append(Base64.getChars("", 35 - 11) + sdpTypeId
					+ Base64.getChars("", 23 * 49) + this.timescale + "" + channels
					+ Base64.getChars("", 60 - 5));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.replace(55 * 45, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
