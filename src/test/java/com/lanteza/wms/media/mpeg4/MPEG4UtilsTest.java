package com.lanteza.wms.media.mpeg4;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h264.H264UtilsTest;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import org.junit.Test;

public class MPEG4UtilsTest
{
	/**
	 * profile_and_level 0xf5 gives profile 15 and level 5 as its two nibbles.
	 */
	static final byte[] VOS = {0, 0, 1, (byte)0xb0, (byte)0xf5};
	static final byte[] VO = {0, 0, 1, (byte)0xb5, 0x09};

	// simple profile VOL: 352x288, pixel aspect 12:11, 30 fps
	static byte[] vol()
	{
		// 0x120 is the VOL start code; object type 1, verid 2, aspect_ratio_info 2 (12:11),
		// rectangular shape.
		H264UtilsTest.Bits b = new H264UtilsTest.Bits().u(32, 0x120);
		b.u(1, 0).u(8, 1).u(1, 1).u(4, 2).u(3, 1).u(4, 2).u(1, 0).u(2, 0);
		// vop_time_increment_resolution 30 with fixed increment 1 gives 30 fps; 5 bits hold
		// increments below 30.
		b.u(1, 1).u(16, 30).u(1, 1).u(1, 1).u(5, 1);
		// 352 x 288, progressive; display width 352 * 12 / 11 = 384.
		b.u(1, 1).u(13, 352).u(1, 1).u(13, 288).u(1, 1).u(1, 0).u(1, 1);
		return b.trailing();
	}

	static byte[] vop(int codingType)
	{
		// vop_coding_type is the top two bits: 0 I, 1 P, 2 B, read as frame types 1, 2, 3.
		return new byte[]{0, 0, 1, (byte)0xb6, (byte)(codingType << 6), 0x11, 0x22};
	}

	static RTPPacket packet(byte[] data)
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		return packet;
	}

	// as the RTP depacketizer does: headers taken from a key frame, decoded, frames typed and completed
	@Test
	public void configFromKeyFrameThenFormatFrames()
	{
		byte[] headers = H264UtilsTest.concat(VOS, VO, vol());
		RTPPacket key = packet(H264UtilsTest.concat(headers, vop(0)));
		// The config is everything before the VOP start code.
		byte[] config = MPEG4Utils.extractCodecBytes(key);
		assertArrayEquals(headers, config);

		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(config, 0, config.length);
		assertEquals(15, info.getProfile());
		assertEquals(5, info.getLevel());
		assertEquals(352, info.getFrameWidth());
		assertEquals(288, info.getFrameHeight());
		assertEquals(384, info.getDisplayWidth());
		assertEquals(30.0, info.getFrameRate(), 0.001);
		assertEquals(1, info.progressive_frame);

		assertTrue(MPEG4Utils.formatPacket(key, config));
		assertEquals(1, key.getFrameType());
		assertArrayEquals(H264UtilsTest.concat(headers, vop(0)), key.toArray());

		RTPPacket bareKey = packet(vop(0));
		// A key frame without headers gets the config put in front; inter frames stay as they are.
		MPEG4Utils.formatPacket(bareKey, config);
		assertArrayEquals(H264UtilsTest.concat(headers, vop(0)), bareKey.toArray());

		RTPPacket inter = packet(vop(1));
		MPEG4Utils.formatPacket(inter, config);
		assertEquals(2, inter.getFrameType());
		assertArrayEquals(vop(1), inter.toArray());
		RTPPacket bFrame = packet(vop(2));
		MPEG4Utils.formatPacket(bFrame, config);
		assertEquals(3, bFrame.getFrameType());
	}

	@Test
	public void noVOLNoConfig()
	{
		assertNull(MPEG4Utils.extractCodecBytes(packet(H264UtilsTest.concat(VOS, VO, vop(0)))));
		assertNull(MPEG4Utils.decodeConfigBytes(vop(0), 0, 7));
		// No VO header and an offset of 3: the VOL is still found.
		byte[] data = H264UtilsTest.concat(new byte[]{9, 9, 9}, VOS, vol());
		assertEquals(288, MPEG4Utils.decodeConfigBytes(data, 3, data.length - 3).getFrameHeight());
	}
}
