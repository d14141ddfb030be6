package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPTestStream;
import com.lanteza.wms.rtp.model.RTPTestStream.Frame;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RTPPacketTest
{
	RTPTestStream rtpStream = null;

	@Before
	public void setUp()
	{
		rtpStream = new RTPTestStream(null);
	}

	static byte[] bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	static RTPPacket packet(int type, int codec, int frameType, byte[]... fragments)
	{
		RTPPacket packet = new RTPPacket();
		packet.setType(type);
		packet.setCodec(codec);
		packet.setFrameType(frameType);
		for (byte[] fragment : fragments)
			packet.addFragment(new PacketFragment(fragment, 0, fragment.length));
		return packet;
	}

	Frame write(RTPPacket packet, int trackType, boolean discontinuity)
	{
		// A new track per write, named by the track count, so names do not collide.
		RTPTrack track = rtpStream.addTestTrack("t" + rtpStream.getTrackNames().size(), trackType, 90000);
		packet.write(track, 500, discontinuity);
		// Exactly one frame per write, taken off so the next call starts empty.
		Assert.assertEquals(1, rtpStream.mediaStream.frames.size());
		Frame frame = rtpStream.mediaStream.frames.remove(0);
		Assert.assertEquals(500, frame.timecode);
		Assert.assertEquals(frame.size, frame.bytes().length);
		return frame;
	}

	@Test
	public void keyFrameAfterLostDataIsWrittenAsInterFrame()
	{
		byte[] idr = bytes(0, 0, 0, 2, 0x65, 1);
		// Frame type 1 gives 0x17, AVC packet type 1 and a 0 composition offset. A discontinuity
		// turns it into 0x27.
		Assert.assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 1), write(packet(9, 7, 1, idr), 9, false).bytes());
		Assert.assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 1), write(packet(9, 7, 1, idr), 9, true).bytes());
	}

	@Test
	public void audioHeaderCarriesThePacketTypeOnlyForAAC()
	{
		// AAC (10) adds packet type byte 1 after 0xAF. Codec 2 writes 0x2F and the data only.
		Assert.assertArrayEquals(bytes(0xAF, 1, 0x21, 0x10), write(packet(8, 10, 0x0F, bytes(0x21, 0x10)), 8, false).bytes());
		Assert.assertArrayEquals(bytes(0x2F, 0xFF, 0xFB), write(packet(8, 2, 0x0F, bytes(0xFF, 0xFB)), 8, false).bytes());
	}

	@Test
	public void fragmentsAreJoinedInOrder()
	{
		RTPPacket packet = packet(9, 2, 2, bytes(1, 2), bytes(3), bytes(4, 5, 6));
		Assert.assertEquals(6, packet.getSize());
		// Video codec 2 gets only the 0x22 byte ahead of the data.
		Assert.assertArrayEquals(bytes(0x22, 1, 2, 3, 4, 5, 6), write(packet, 9, false).bytes());
	}

	@Test
	public void startCodesInsideALengthPrefixedUnitAreSplit()
	{
		// Length 14 covers a unit holding start codes. It comes out as 0x67 0x42 and 0x65 7, each
		// with its own 4 byte length, and the trailing zeros are gone. The frame is written as
		// 0x17 although the packet's frame type is 2.
		byte[] wrapped = bytes(0, 0, 0, 14, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x65, 7, 0, 0, 0);
		Frame frame = write(packet(9, 7, 2, wrapped), 9, false);
		Assert.assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x67, 0x42, 0, 0, 0, 2, 0x65, 7), frame.bytes());
	}

	@Test
	public void startCodesBecomeLengthPrefixes()
	{
		// Both 4 and 3 byte start codes become 4 byte lengths, also at the start of a fragment. 3
		// + 2 + 3 payload bytes plus 3 * 4 length bytes = 20.
		RTPPacket packet = packet(9, 7, 1, bytes(0, 0, 0, 1, 0x67, 0x42, 0x1E, 0, 0, 1, 0x68, 0x11), bytes(0, 0, 1, 0x65, 0x22, 0x33));
		packet.h264StartCodesToLengths();
		Assert.assertArrayEquals(bytes(0, 0, 0, 3, 0x67, 0x42, 0x1E, 0, 0, 0, 2, 0x68, 0x11, 0, 0, 0, 3, 0x65, 0x22, 0x33), packet.toArray());
		Assert.assertEquals(20, packet.getSize());

		// Data without start codes is left alone.
		RTPPacket plain = packet(9, 7, 1, bytes(0x41, 1, 2));
		plain.h264StartCodesToLengths();
		Assert.assertArrayEquals(bytes(0x41, 1, 2), plain.toArray());
	}

	@Test
	public void codecConfigInfoNeedsBothParameterSets()
	{
		byte[] sps = bytes(0x67, 0x42, 0, 0x1E);
		byte[] pps = bytes(0x68, 0xCE);
		byte[] data = bytes(0, 0, 0, 4, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 2, 0x68, 0xCE, 0, 0, 0, 1, 0x65);
		RTPPacketCodecConfigInfo info = packet(9, 7, 1, data).getH264CodecConfigInfo(null);
		Assert.assertArrayEquals(sps, info.sps);
		Assert.assertEquals(1, info.ppss.size());
		Assert.assertArrayEquals(pps, info.ppss.get(0));

		// An SPS without a PPS gives null.
		Assert.assertNull(packet(9, 7, 1, bytes(0, 0, 0, 4, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x65)).getH264CodecConfigInfo(null));
		// lengths that do not add up are no length prefixed frame
		Assert.assertNull(packet(9, 7, 1, bytes(0, 0, 0, 9, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 2, 0x68, 0xCE)).getH264CodecConfigInfo(null));
	}

	@Test
	public void cloneKeepsItsDataWhenTheReceiveBufferIsReused()
	{
		byte[] buffer = bytes(0x41, 1, 2, 3);
		// The packet refers to buffer; the clone has its own copy.
		RTPPacket packet = packet(9, 7, 2, buffer);
		packet.setTimecode(3000);
		RTPPacket copy = packet.clone();
		buffer[1] = 9;
		Assert.assertArrayEquals(bytes(0x41, 1, 2, 3), copy.toArray());
		Assert.assertEquals(3000, copy.getTimecode());
		Assert.assertArrayEquals(bytes(0x41, 9, 2, 3), packet.toArray());
	}
}
