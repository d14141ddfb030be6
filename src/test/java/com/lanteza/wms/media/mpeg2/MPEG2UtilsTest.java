package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import java.util.List;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264UtilsTest;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import org.junit.Test;

public class MPEG2UtilsTest
{
	static final byte[] SEQUENCE_HEADER = {0, 0, 1, (byte)0xb3, 0x16, 0x01, 0x20, 0x13, (byte)0xff, (byte)0xff, (byte)0xe0, 0x18};

	// picture header with picture_coding_type 1 (I) or 2 (P)
	static byte[] picture(int codingType)
	{
		return new byte[]{0, 0, 1, 0, 0, (byte)(codingType << 3), 0x11, 0x22};
	}

	// a P frame, then the sequence header of the I frame that follows: each frame keeps its own bytes
	@Test
	public void formatPacketSplitsFramesAtSequenceHeader()
	{
		byte[] data = H264UtilsTest.concat(picture(2), SEQUENCE_HEADER, picture(1));
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));

		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, frames.size());
		assertEquals(2, frames.get(0).getFrameType());
		assertArrayEquals(picture(2), frames.get(0).toArray());
		assertEquals(1, frames.get(1).getFrameType());
		assertArrayEquals(H264UtilsTest.concat(SEQUENCE_HEADER, picture(1)), frames.get(1).toArray());
	}

	// frame_rate_code 4 is 30000/1001: the config's rate, and the second frame of a packet 33ms on
	@Test
	public void frameRateFromSequenceHeader()
	{
		byte[] header = SEQUENCE_HEADER.clone();
		header[7] = 0x14;
		assertEquals(29.97, MPEG2Utils.decodeConfigBytes(header, 0, header.length).frameRate, 0.001);

		byte[] data = H264UtilsTest.concat(picture(2), header, picture(1));
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		assertEquals(1033, MPEG2Utils.formatPacket(packet, 1000).get(1).getTimecodeMillis());
	}
}
