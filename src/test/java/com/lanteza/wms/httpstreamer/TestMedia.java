package com.lanteza.wms.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;

/**
 * FLV tag bodies of a short H.264/AAC live stream, as a publisher sends them, built in code.
 */
public class TestMedia
{
	public static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};
	public static final byte[] AAC_CONFIG = {0x12, 0x10};	// AAC LC, 44.1 kHz (index 4), stereo

	// baseline profile, level 1.3, 320x240, no VUI
	public static byte[] sps()
	{
		BitWriter b = new BitWriter();
		// NAL header 0x67 (SPS), profile_idc 66, constraint flags, level_idc 13.
		b.u(8, 0x67).u(8, 66).u(8, 0xC0).u(8, 13);
		// pic_order_cnt_type 2 takes no further fields; 19 and 14 are width and height in
		// macroblocks minus one: 20 × 16 = 320, 15 × 16 = 240.
		b.ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(19).ue(14).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
		return b.trailing();
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setTimecode(timecode);
		return packet;
	}

	public static byte[] avcConfig()
	{
		byte[] sps = sps();
		// Profile, compatibility and level are copied from the SPS; 0xFF sets 4-byte NAL lengths
		// to match videoPacket, and 0xE1 one SPS. Both lengths are written with a zero high byte,
		// so SPS and PPS must stay under 256 bytes.
		return concat(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte)0xFF, (byte)0xE1, 0, (byte)sps.length}, sps,
				new byte[]{1, 0, (byte)PPS.length}, PPS);
	}

	public static AMFPacket avcConfigPacket(long timecode)
	{
		return packet(9, timecode, avcConfig());
	}

	// a frame of 4 byte length prefixed NAL units
	public static AMFPacket videoPacket(long timecode, boolean key, int cts, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Frame type with codec 7 (AVC), AVC packet type 1 (NAL units), then a 24-bit composition
		// time.
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write((cts >> 16) & 0xFF);
		out.write((cts >> 8) & 0xFF);
		out.write(cts & 0xFF);
		for (byte[] nal : nals)
		{
			out.write((nal.length >> 24) & 0xFF);
			out.write((nal.length >> 16) & 0xFF);
			out.write((nal.length >> 8) & 0xFF);
			out.write(nal.length & 0xFF);
			out.write(nal, 0, nal.length);
		}
		return packet(9, timecode, out.toByteArray());
	}

	public static byte[] slice(boolean idr, int size, int fill)
	{
		byte[] nal = new byte[size];
		// NAL types 5 (IDR slice) and 1 (non-IDR slice).
		nal[0] = (byte)(idr ? 0x65 : 0x41);
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(fill + i);
		return nal;
	}

	public static AMFPacket keyFrame(long timecode, int size)
	{
		return videoPacket(timecode, true, 0, slice(true, size, 1));
	}

	public static AMFPacket interFrame(long timecode, int size)
	{
		return videoPacket(timecode, false, 0, slice(false, size, 2));
	}

	public static AMFPacket aacConfigPacket(long timecode)
	{
		// 0xAF is AAC, 44 kHz, 16 bit, stereo; packet type 0 marks the config, while aacPacket
		// uses 1 for a raw frame.
		return packet(8, timecode, new byte[]{(byte)0xAF, 0, AAC_CONFIG[0], AAC_CONFIG[1]});
	}

	public static AMFPacket aacPacket(long timecode, int size)
	{
		byte[] data = new byte[2 + size];
		data[0] = (byte)0xAF;
		data[1] = 1;
		for (int i = 2; i < data.length; i++)
			data[i] = (byte)(0x21 + i);
		return packet(8, timecode, data);
	}

	public static class BitWriter
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0;
		private int n = 0;

		/**
		 * Writes the low bits of value, most significant first; partial bits wait in cur until a
		 * byte is full.
		 */
		public BitWriter u(int bits, long value)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = 0;
					n = 0;
				}
			}
			return this;
		}

		/**
		 * Exp-Golomb: 2 becomes v = 3 (11) after one zero, so 011; 19 becomes 0000 10100.
		 */
		public BitWriter ue(long value)
		{
			long v = value + 1;
			int len = 64 - Long.numberOfLeadingZeros(v);
			u(len - 1, 0);
			return u(len, v);
		}

		/**
		 * RBSP stop bit, then zeros up to the byte boundary.
		 */
		public byte[] trailing()
		{
			u(1, 1);
			while (n != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}
}
