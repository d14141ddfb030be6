package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class H264UtilsTest
{
	/**
	 * Header bytes 0x68 and 0x65 make these a PPS (type 8) and an IDR slice (type 5), the two
	 * types the tests look for.
	 */
	static final byte[] PPS = {0x68, (byte)0xce, 0x38, (byte)0x80};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x80, 0x40};

	// bits written most significant first, with Exp-Golomb codes
	public static class Bits
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * cur holds the bits of the byte in progress and n counts them, 0 to 7; a partial byte
		 * only reaches out through trailing().
		 */
		private int cur = 0, n = 0;

		public Bits u(int count, long value)
		{
			for (int i = count - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = n = 0;
				}
			}
			return this;
		}

		public Bits ue(long value)
		{
			// Exp-Golomb: len is the bit length of value+1, written after len-1 zeros. ue(2): 3 is
			// binary 11, len 2, bits 0 11; ue(0) is the single bit 1.
			int len = 64 - Long.numberOfLeadingZeros(value + 1);
			return u(len - 1, 0).u(len, value + 1);
		}

		public byte[] trailing()
		{
			// rbsp_trailing_bits: a stop bit 1, then zeros up to the byte boundary.
			u(1, 1);
			while (n != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	// 1920x1088 cropped to 1080, sample aspect 4:3, 25 fps (num_units_in_tick 1, time_scale 50); unescaped RBSP with its NAL header
	static byte[] spsRBSP()
	{
		// NAL header 0x67 (SPS), profile_idc 66, constraint flags 0xc0, level_idc 40.
		Bits b = new Bits().u(8, 0x67).u(8, 66).u(8, 0xc0).u(8, 40);
		// Width 120 MBs = 1920, height 68 map units = 1088, POC type 0, one reference frame,
		// frame_mbs_only and direct_8x8 set.
		b.ue(0).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1);
		// Cropping on: bottom offset 4 in 2-line units for 4:2:0 progressive, 1088 - 8 = 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
		// aspect_ratio_idc 14 is the 4:3 sample aspect, so the display width is 1920 * 4 / 3 =
		// 2560.
		b.u(1, 1).u(1, 1).u(8, 14).u(1, 0).u(1, 0).u(1, 0);
		// 50 / (2 * 1) = 25 fps. The 31 zero bits before the 1 are what force an emulation
		// prevention byte into the SPS.
		b.u(1, 1).u(32, 1).u(32, 50).u(1, 1);
		b.u(1, 0).u(1, 0).u(1, 0).u(1, 0);
		return b.trailing();
	}

	static byte[] escapedSPS()
	{
		byte[] rbsp = spsRBSP();
		return H264Utils.nalEscape(rbsp, 0, rbsp.length);
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static byte[] lengthPrefixed(int lenSize, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			for (int i = lenSize - 1; i >= 0; i--)
				out.write(nal.length >> (8 * i));
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	// as the transcoder does: codec config from an encoded Annex B key frame, to AVCC, to its description
	@Test
	public void annexBKeyFrameToAVCCAndBack()
	{
		byte[] sps = escapedSPS();
		assertFalse("the SPS must hold an emulation prevention byte", java.util.Arrays.equals(sps, spsRBSP()));
		// Start codes of both 4 and 3 bytes; each must be accepted.
		byte[] frame = concat(new byte[]{0, 0, 0, 1}, sps, new byte[]{0, 0, 0, 1}, PPS, new byte[]{0, 0, 1}, IDR);

		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		// The SPS comes back as it stood in the stream, still escaped.
		assertArrayEquals(sps, config.sps);
		assertEquals(1, config.ppss.size());
		assertArrayEquals(PPS, config.ppss.get(0));

		byte[] avcc = H264Utils.codecConfigInfoToAVCC(config);
		assertEquals(1, avcc[0]);
		// The low two bits of byte 4 are lengthSizeMinusOne: 3 means 4-byte NAL lengths.
		assertEquals(3, avcc[4] & 0x03);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);
		assertEquals(66, info.getProfile());
		assertEquals(40, info.getLevel());
		assertEquals(4, info.nalUnitLen);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
		assertEquals(2560, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
	}

	@Test
	public void decodeAVCCAtOffsetOfFLVPacket()
	{
		byte[] avcc = H264Utils.codecConfigInfoToAVCC(configInfo(escapedSPS()));
		// FLV video tag body: 0x17 is key frame with codec 7, then packet type 0 and a 3-byte
		// composition time, so the AVCC starts at 5.
		byte[] packet = concat(new byte[]{0x17, 0, 0, 0, 0}, avcc);
		assertEquals(1080, H264Utils.decodeAVCC(packet, 5).getFrameHeight());
		// Too few bytes after the offset gives null, not an exception.
		assertNull(H264Utils.decodeAVCC(packet, packet.length - 3));
		assertNull(H264Utils.decodeAVCC(null));
	}

	// a frame without SPS or PPS has no codec config
	@Test
	public void extractCodecConfigNeedsSPSAndPPS()
	{
		byte[] noPPS = concat(new byte[]{0, 0, 0, 1}, escapedSPS(), new byte[]{0, 0, 0, 1}, IDR);
		assertNull(H264Utils.extractCodecConfigFromFrame(noPPS, 0, noPPS.length));
		byte[] lenPrefixed = lengthPrefixed(4, escapedSPS(), PPS, IDR);
		// Packet type 1 carries length-prefixed NAL units; the config is found in that framing
		// too.
		byte[] packet = concat(new byte[]{0x17, 1, 0, 0, 0}, lenPrefixed);
		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(packet, 5, packet.length - 5);
		assertArrayEquals(escapedSPS(), config.sps);
		assertArrayEquals(PPS, config.ppss.get(0));
	}

	@Test
	public void breakApartAVCCWithTwoPPSAndTruncated()
	{
		byte[] pps2 = {0x68, 0x11, 0x22};
		RTPPacketCodecConfigInfo config = configInfo(escapedSPS());
		config.ppss.add(pps2);
		byte[] avcc = H264Utils.codecConfigInfoToAVCC(config);
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertEquals(2, parts.ppss.size());
		assertArrayEquals(pps2, parts.ppss.get(1));
		// The SPS bytes after its header, in hex: 0x42 = 66, constraints 0xc0, 0x28 = 40.
		assertEquals("42c028", parts.getProfileLevelIdStr());
		// sprop-parameter-sets: Base64 of the SPS, then each PPS, comma separated.
		String[] sprop = parts.getSpropParameterSetsStr().split(",");
		assertEquals(3, sprop.length);
		assertArrayEquals(PPS, java.util.Base64.getDecoder().decode(sprop[1]));

		// 12 bytes end inside the SPS: the 6-byte header and its 2-byte length leave only 4 of it.
		assertNull(H264Utils.breakApartAVCC(avcc, 0, 12));
	}

	static RTPPacketCodecConfigInfo configInfo(byte[] sps)
	{
		RTPPacketCodecConfigInfo config = new RTPPacketCodecConfigInfo();
		config.sps = sps;
		config.ppss.add(PPS);
		return config;
	}

	@Test
	public void extractFrameType()
	{
		// An SEI (type 6) ahead of the slice is passed over.
		byte[] sei = {0x06, 0x05, 0x01, 0x00, (byte)0x80};
		byte[] key = lengthPrefixed(4, sei, IDR);
		// 1 key, 2 inter, 3 disposable: 0x41 has nal_ref_idc 2, 0x01 has nal_ref_idc 0 on a
		// non-IDR slice.
		assertEquals(1, H264Utils.extractFrameType(key, 0, key.length, 4));
		byte[] inter = lengthPrefixed(4, new byte[]{0x41, (byte)0x9a, 0x02});
		assertEquals(2, H264Utils.extractFrameType(inter, 0, inter.length, 4));
		byte[] disposable = lengthPrefixed(2, new byte[]{0x01, (byte)0x9e, 0x04});
		assertEquals(3, H264Utils.extractFrameType(disposable, 0, disposable.length, 2));
		byte[] noSlice = lengthPrefixed(4, sei);
		// No slice NAL unit at all gives -1.
		assertEquals(-1, H264Utils.extractFrameType(noSlice, 0, noSlice.length, 4));
	}

	// a 4 byte length of 256 to 511 starts with 00 00 01, like an Annex B start code
	@Test
	public void lengthPrefixedUnitOf300Bytes()
	{
		byte[] idr = new byte[300];
		idr[0] = 0x65;
		idr[1] = (byte)0x88;
		byte[] frame = lengthPrefixed(4, idr);
		assertEquals(1, H264Utils.extractFrameType(frame, 0, frame.length, 4));
		byte[] sc = {0, 0, 0, 1};
		// Frame type 2 adds no SPS or PPS, so null parts is accepted here.
		assertArrayEquals(concat(sc, idr), H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, 2, null).toByteArray(false));
		byte[] sps = escapedSPS();
		// 260 = 0x104 also starts 00 00 01, and here the PPS comes before the SPS.
		byte[] bigPPS = java.util.Arrays.copyOf(PPS, 260);
		byte[] config = lengthPrefixed(4, bigPPS, sps, idr);
		RTPPacketCodecConfigInfo info = H264Utils.extractCodecConfigFromFrame(config, 0, config.length);
		assertArrayEquals(sps, info.sps);
		assertArrayEquals(bigPPS, info.ppss.get(0));
	}

	// High profile SPS: chroma format and a scaling list to read past; and an interlaced one
	@Test
	public void highProfileAndInterlacedSPS()
	{
		// High profile 100, no constraint flags, level 31.
		Bits b = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 31);
		// chroma_format_idc 1, 8-bit depths, then seq_scaling_matrix_present_flag.
		b.ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 1);
		// List 0 present; its deltas are se(v): ue 1 is +1, ue 18 is -9, taking nextScale from 8
		// to 9 to 0, which ends the list.
		b.u(1, 1).ue(1).ue(18);
		// Lists 1 to 7 absent; 4:2:0 has eight lists in all.
		for (int i = 1; i < 8; i++)
			b.u(1, 0);
		// Width 80 MBs = 1280, height 45 = 720; no cropping and no VUI, so the frame rate reads 0.
		b.ue(0).ue(0).ue(0).ue(3).u(1, 0).ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
		byte[] rbsp = b.trailing();
		H264CodecConfigInfo info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(configInfo(H264Utils.nalEscape(rbsp, 0, rbsp.length))), 0);
		assertEquals(100, info.getProfile());
		assertEquals(31, info.getLevel());
		assertEquals(1280, info.getFrameWidth());
		assertEquals(720, info.getFrameHeight());
		assertEquals(0.0, info.getFrameRate(), 0.0);

		// Main profile with frame_mbs_only 0: 34 map units of 2 MB rows each, 34 * 32 = 1088.
		b = new Bits().u(8, 0x67).u(8, 77).u(8, 0x40).u(8, 40);
		b.ue(0).ue(0).ue(0).ue(2).ue(4).u(1, 0).ue(119).ue(33).u(1, 0).u(1, 1).u(1, 1);
		// Interlaced crop unit is 4 lines: bottom 2 * 4 = 8, 1088 - 8 = 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(2).u(1, 0);
		rbsp = b.trailing();
		info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(configInfo(H264Utils.nalEscape(rbsp, 0, rbsp.length))), 0);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
	}

	@Test
	public void fixNALUnitSizeLen()
	{
		byte[] nal1 = {0x41, 1, 2};
		byte[] nal2 = {0x41, 3};
		// Two leading bytes before the offset that must not reach the output.
		byte[] in = concat(new byte[]{9, 9}, lengthPrefixed(2, nal1, nal2));
		assertArrayEquals(lengthPrefixed(4, nal1, nal2), H264Utils.fixNALUnitSizeLen(in, 2, in.length - 2, 2, 4));
		// One byte short makes the last unit overrun, and the whole result is null.
		assertNull(H264Utils.fixNALUnitSizeLen(in, 2, in.length - 3, 2, 4));
	}

	@Test
	public void nalEscape()
	{
		byte[] raw = {0, 0, 1, 0, 0, 0, 5, 0, 0, 4};
		assertTrue(H264Utils.needsNALEscape(raw, 0, raw.length));
		// 00 00 01 and 00 00 00 each get a 03 before their third byte; 00 00 04 does not.
		assertArrayEquals(new byte[]{0, 0, 3, 1, 0, 0, 3, 0, 5, 0, 0, 4}, H264Utils.nalEscape(raw, 0, raw.length));
		// The last three bytes alone, 00 00 04, need no escape.
		assertFalse(H264Utils.needsNALEscape(raw, 7, 3));
		assertArrayEquals(raw, H264Utils.nalUnescape(H264Utils.nalEscape(raw, 0, raw.length), 0, 12));
	}

	// smooth streaming: key frames get SPS and PPS in front, every NAL unit a start code
	@Test
	public void breakH264PacketIntoDelimitedNALUnits()
	{
		byte[] sps = escapedSPS();
		byte[] avcc = H264Utils.codecConfigInfoToAVCC(configInfo(sps));
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		byte[] sc = {0, 0, 0, 1};
		byte[] frame = lengthPrefixed(4, IDR);
		// Frame type 1 puts SPS and PPS before the key frame; type 2 leaves it alone. Every unit
		// gets a 4-byte start code.
		assertArrayEquals(concat(sc, sps, sc, PPS, sc, IDR), H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, 1, parts).toByteArray(false));
		assertArrayEquals(concat(sc, IDR), H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, 0, frame.length, 2, parts).toByteArray(false));
		assertArrayEquals(concat(sc, sps, sc, PPS), H264Utils.configPartsToSmoothPrivateData(parts));
	}

	// length prefixed units that carry start codes inside are split into separate units
	@Test
	public void fixH264VideoNALLenStartcodeMix()
	{
		byte[] mixed = concat(new byte[]{0x17, 1, 0, 0, 0}, lengthPrefixed(4, concat(PPS, new byte[]{0, 0, 0, 1}, IDR)));
		// The 5-byte FLV header is copied through unchanged.
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 3);
		assertArrayEquals(concat(new byte[]{0x17, 1, 0, 0, 0}, lengthPrefixed(4, PPS, IDR)), fixed);
	}
}
