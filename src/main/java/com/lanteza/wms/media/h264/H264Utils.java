package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

public class H264Utils
{
	/**
	 * Sample aspect ratios indexed by aspect_ratio_idc 0 to 16; idc 255 means explicit 16-bit
	 * values follow in the SPS.
	 */
	private static final int[][] SAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
	private static final byte[] START_CODE = {0, 0, 0, 1};

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return data == null ? null : decodeAVCC(data, 0);
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		// avcC layout: version, profile, compatibility, level, length size, SPS count, then a
		// 2-byte SPS length.
		if (data == null || data.length - offset < 7)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xff;
		info.levelIDC = data[offset + 3] & 0xff;
		// Low two bits are the length size minus one, so 3 gives 4-byte prefixes.
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;
		int spsCount = data[offset + 5] & 0x1f;
		int spsLen = BufferUtils.byteArrayToInt(data, offset + 6, 2);
		// Only the first SPS is decoded, and only if it lies inside the array; otherwise profile
		// and level come from the avcC header alone.
		if (spsCount > 0 && spsLen > 0 && offset + 8 + spsLen <= data.length)
			decodeSPS(data, offset + 8, spsLen, info);
		return info;
	}

	/**
	 * Exp-Golomb: n zero bits, a one, then n bits; value is 2^n - 1 plus those bits, e.g. 00101 =
	 * 3 + 1 = 4. Over 31 zeros or no data left throws, which decodeSPS catches.
	 */
	private static long readUE(BitReader br)
	{
		int zeros = 0;
		while (br.getInt(1) == 0)
		{
			if (++zeros > 31 || br.remaining() <= 0)
				throw new IllegalStateException();
		}
		return zeros == 0 ? 0 : ((1L << zeros) - 1) + readBits(br, zeros);
	}

	private static long readSE(BitReader br)
	{
		long v = readUE(br);
		// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
		return (v & 1) != 0 ? (v + 1) / 2 : -(v / 2);
	}

	private static long readBits(BitReader br, int count)
	{
		long v = 0;
		// Reads at most 16 bits per getInt; the long keeps a 32-bit field unsigned.
		for (int n = count; n > 0; n -= Math.min(n, 16))
			v = (v << Math.min(n, 16)) | br.getInt(Math.min(n, 16));
		return v;
	}

	private static void decodeSPS(byte[] data, int offset, int len, H264CodecConfigInfo info)
	{
		try
		{
			// Skips the NAL header byte and removes emulation prevention bytes so bit positions
			// match the syntax.
			BitReader br = new BitReader(nalUnescape(data, offset + 1, len - 1));
			int profile = br.getInt(8);
			br.skip(8);
			info.profileIDC = profile;
			info.levelIDC = br.getInt(8);
			readUE(br);
			int chromaFormat = 1;
			// Only these profiles carry chroma format, bit depths and scaling lists at this point.
			if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135)
			{
				chromaFormat = (int)readUE(br);
				// With separate colour planes the crop units are taken as for chroma format 0.
				if (chromaFormat == 3 && br.getInt(1) == 1)
					chromaFormat = 0;
				readUE(br);
				readUE(br);
				br.skip(1);
				if (br.getInt(1) == 1)
				{
					// 8 scaling lists, or 12 for chroma format 3; the first six have 16 entries,
					// the rest 64. Values are read only to advance the reader.
					for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
					{
						if (br.getInt(1) == 0)
							continue;
						long last = 8, next = 8;
						for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++)
						{
							// Deltas wrap modulo 256; a next scale of 0 ends the list early.
							next = (last + readSE(br) + 256) % 256;
							last = next == 0 ? last : next;
						}
					}
				}
			}
			readUE(br);
			// POC type 0 has one more field, type 1 a list of offsets, type 2 nothing.
			long pocType = readUE(br);
			if (pocType == 0)
				readUE(br);
			else if (pocType == 1)
			{
				br.skip(1);
				readSE(br);
				readSE(br);
				long cycle = readUE(br);
				for (long i = 0; i < cycle; i++)
					readSE(br);
			}
			readUE(br);
			br.skip(1);
			int widthMbs = (int)readUE(br) + 1;
			int heightMaps = (int)readUE(br) + 1;
			int frameMbsOnly = br.getInt(1);
			if (frameMbsOnly == 0)
				br.skip(1);
			br.skip(1);
			int width = widthMbs * 16;
			// With frame_mbs_only 0 each map unit is a field pair, so height doubles. E.g. 1080p:
			// 120 and 68 units give 1920x1088, and a bottom crop of 4 units times 2 gives 1080.
			int height = (2 - frameMbsOnly) * heightMaps * 16;
			if (br.getInt(1) == 1)
			{
				// In 4:2:0 one crop unit is 2 pixels each way, and vertical units double again for
				// field coding.
				int cropX = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
				int cropY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
				// Left plus right, then top plus bottom; the reads must stay in this order.
				width -= (readUE(br) + readUE(br)) * cropX;
				height -= (readUE(br) + readUE(br)) * cropY;
			}
			info.width = info.displayWidth = width;
			info.height = info.displayHeight = height;
			// Without VUI, display size and frame rate keep their current values.
			if (br.getInt(1) == 0)
				return;
			if (br.getInt(1) == 1)
			{
				int idc = br.getInt(8);
				int sarNum = idc == 255 ? br.getInt(16) : (idc < SAR_TABLE.length ? SAR_TABLE[idc][0] : 0);
				int sarDen = idc == 255 ? br.getInt(16) : (idc < SAR_TABLE.length ? SAR_TABLE[idc][1] : 0);
				// Only the width is scaled, e.g. 1440 wide with SAR 4:3 shows as 1920.
				if (sarNum > 0 && sarDen > 0)
					info.displayWidth = (int)((long)width * sarNum / sarDen);
			}
			if (br.getInt(1) == 1)
				br.skip(1);
			if (br.getInt(1) == 1)
			{
				br.skip(4);
				if (br.getInt(1) == 1)
					br.skip(24);
			}
			if (br.getInt(1) == 1)
			{
				readUE(br);
				readUE(br);
			}
			if (br.getInt(1) == 1)
			{
				long unitsInTick = readBits(br, 32);
				long timeScale = readBits(br, 32);
				if (unitsInTick > 0)
					info.frameRate = (double)timeScale / (2.0 * unitsInTick);
			}
		}
		catch (Exception e)
		{
			// truncated SPS: keep what was read
		}
	}

	/**
	 * Copies out the first SPS and every PPS. Returns null if there is no SPS or an SPS runs past
	 * the end; a truncated PPS just ends the list.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		if (data == null || len < 7)
			return null;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		int pos = offset + 5;
		int spsCount = data[pos++] & 0x1f;
		for (int i = 0; i < spsCount && pos + 2 <= end; i++)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, 2);
			if (pos + 2 + l > end)
				return null;
			if (parts.sps == null)
				parts.sps = copy(data, pos + 2, l);
			pos += 2 + l;
		}
		// A missing PPS count byte means no PPS.
		int ppsCount = pos < end ? data[pos++] & 0xff : 0;
		for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, 2);
			if (pos + 2 + l > end)
				break;
			parts.ppss.add(copy(data, pos + 2, l));
			pos += 2 + l;
		}
		return parts.sps == null ? null : parts;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4 || configInfo.ppss == null)
			return null;
		return buildAVCC(configInfo.sps, configInfo.ppss);
	}

	private static byte[] buildAVCC(byte[] sps, List<byte[]> ppss)
	{
		// 6 header bytes, 2-byte SPS length, the SPS, and the 1-byte PPS count.
		int size = 6 + 2 + sps.length + 1;
		for (byte[] pps : ppss)
			size += 2 + pps.length;
		byte[] avcc = new byte[size];
		avcc[0] = 1;
		avcc[1] = sps[1];
		avcc[2] = sps[2];
		avcc[3] = sps[3];
		// 0xff sets 4-byte length prefixes with reserved bits set; 0xe1 declares exactly one SPS.
		avcc[4] = (byte)0xff;
		avcc[5] = (byte)0xe1;
		BufferUtils.intToByteArray(sps.length, avcc, 6, 2);
		System.arraycopy(sps, 0, avcc, 8, sps.length);
		int pos = 8 + sps.length;
		avcc[pos++] = (byte)ppss.size();
		for (byte[] pps : ppss)
		{
			BufferUtils.intToByteArray(pps.length, avcc, pos, 2);
			System.arraycopy(pps, 0, avcc, pos + 2, pps.length);
			pos += 2 + pps.length;
		}
		return avcc;
	}

	/**
	 * Takes the first SPS and all PPS units of a frame, length prefixed or Annex B; null unless
	 * both are found.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.ppss = new ArrayList<byte[]>();
		for (int[] nal : findNALUnits(data, offset, len, 4))
		{
			int type = data[nal[0]] & 0x1f;
			if (type == 7 && configInfo.sps == null)
				configInfo.sps = copy(data, nal[0], nal[1]);
			else if (type == 8)
				configInfo.ppss.add(copy(data, nal[0], nal[1]));
		}
		return configInfo.sps == null || configInfo.ppss.isEmpty() ? null : configInfo;
	}

	// NAL units as {offset, length}: length prefixed, or Annex B if the data starts with a start code and the
	// lengths don't add up to its end (a 4 byte length of 256 to 511 looks like a start code)
	private static List<int[]> findNALUnits(byte[] data, int offset, int len, int lenSize)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos + lenSize < end)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, lenSize);
			if (l <= 0 || pos + lenSize + l > end)
				break;
			nals.add(new int[]{pos + lenSize, l});
			pos += lenSize + l;
		}
		// The start code scan replaces the length walk only when the walk stopped short and the
		// data begins with a start code.
		if (pos != end && startCodeLen(data, offset, end) > 0)
		{
			nals.clear();
			int start = -1;
			for (int i = offset; i < end; i++)
			{
				int sc = startCodeLen(data, i, end);
				if (sc == 0)
					continue;
				if (start >= 0 && i > start)
					nals.add(new int[]{start, i - start});
				start = i + sc;
				// Jumps past the start code so its zero bytes are not matched again.
				i += sc - 1;
			}
			if (start >= 0 && start < end)
				nals.add(new int[]{start, end - start});
		}
		return nals;
	}

	private static int startCodeLen(byte[] data, int pos, int end)
	{
		// 3 for 00 00 01, 4 for 00 00 00 01; a code that would run past end does not match.
		if (pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0)
		{
			if (data[pos + 2] == 1)
				return 3;
			if (pos + 4 <= end && data[pos + 2] == 0 && data[pos + 3] == 1)
				return 4;
		}
		return 0;
	}

	/**
	 * Rewrites each length prefix from fromLenSize to toLenSize bytes, e.g. 2 to 4 adds 2 bytes
	 * per unit. Returns null if a length overruns; a tail shorter than a prefix is dropped.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLenSize, int toLenSize)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int size = 0;
		int pos = offset;
		int end = offset + len;
		while (pos + fromLenSize <= end)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, fromLenSize);
			if (pos + fromLenSize + l > end)
				return null;
			nals.add(new int[]{pos + fromLenSize, l});
			size += toLenSize + l;
			pos += fromLenSize + l;
		}
		byte[] out = new byte[size];
		pos = 0;
		for (int[] nal : nals)
		{
			BufferUtils.intToByteArray(nal[1], out, pos, toLenSize);
			System.arraycopy(data, nal[0], out, pos + toLenSize, nal[1]);
			pos += toLenSize + nal[1];
		}
		return out;
	}

	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		List<int[]> nals = findNALUnits(data, offset, len, 4);
		boolean hasSPS = false;
		for (int[] nal : nals)
			hasSPS |= (data[nal[0]] & 0x1f) == 7;
		// Key frames without their own SPS get the stored SPS and PPS in front, so an Annex B
		// decoder can start at them.
		if (frameType == 1 && !hasSPS && codecConfigParts != null && codecConfigParts.sps != null)
		{
			fragments.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new PacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
			for (byte[] pps : codecConfigParts.ppss)
			{
				fragments.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
				fragments.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		for (int[] nal : nals)
		{
			fragments.addPacketFragment(new PacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new PacketFragment(data, nal[0], nal[1]));
		}
		return fragments;
	}

	/**
	 * Annex B form with a 4-byte start code before the SPS and each PPS; parts.sps must not be
	 * null.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		int size = 4 + parts.sps.length;
		for (byte[] pps : parts.ppss)
			size += 4 + pps.length;
		byte[] out = new byte[size];
		System.arraycopy(START_CODE, 0, out, 0, 4);
		System.arraycopy(parts.sps, 0, out, 4, parts.sps.length);
		int pos = 4 + parts.sps.length;
		for (byte[] pps : parts.ppss)
		{
			System.arraycopy(START_CODE, 0, out, pos, 4);
			System.arraycopy(pps, 0, out, pos + 4, pps.length);
			pos += 4 + pps.length;
		}
		return out;
	}

	// FLV frame type of a length prefixed frame: 1 key, 2 inter, 3 disposable inter, -1 no slice
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		for (int[] nal : findNALUnits(data, offset, len, nalUnitLen))
		{
			int type = data[nal[0]] & 0x1f;
			if (type == 5)
				return 1;
			if (type == 1)
				frameType = (data[nal[0]] & 0x60) == 0 && frameType != 2 ? 3 : 2;
		}
		return frameType;
	}

	// splits 4 byte length prefixed NAL units that hold start codes (of at least minStartCodeLen bytes) into separate units
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int minStartCodeLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos + 4 < end)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, 4);
			// A zero, negative or overrunning length makes the rest of the buffer one unit.
			int nalEnd = l <= 0 || pos + 4 + l > end ? end : pos + 4 + l;
			int start = pos + 4;
			for (int i = start; i < nalEnd; i++)
			{
				int sc = startCodeLen(data, i, nalEnd);
				// Start codes shorter than minStartCodeLen stay inside the unit; with 4, 00 00 01
				// is left alone.
				if (sc == 0 || sc < minStartCodeLen)
					continue;
				if (i > start)
					nals.add(new int[]{start, i - start});
				start = i + sc;
				i = start - 1;
			}
			if (start < nalEnd)
				nals.add(new int[]{start, nalEnd - start});
			pos = nalEnd;
		}
		// Bytes before offset are copied unchanged ahead of the rebuilt units.
		int size = offset;
		for (int[] nal : nals)
			size += 4 + nal[1];
		byte[] out = new byte[size];
		System.arraycopy(data, 0, out, 0, offset);
		pos = offset;
		for (int[] nal : nals)
		{
			BufferUtils.intToByteArray(nal[1], out, pos, 4);
			System.arraycopy(data, nal[0], out, pos + 4, nal[1]);
			pos += 4 + nal[1];
		}
		return out;
	}

	public static boolean needsNALEscape(byte[] data, int offset, int len)
	{
		for (int i = offset; i + 2 < offset + len; i++)
		{
			// 00 00 followed by a byte up to 03 needs an emulation prevention byte.
			if (data[i] == 0 && data[i + 1] == 0 && (data[i + 2] & 0xff) <= 3)
				return true;
		}
		return false;
	}

	public static byte[] nalEscape(byte[] data, int offset, int len)
	{
		// At most one byte is inserted per two input bytes, so this bound always holds.
		byte[] out = new byte[len + len / 2 + 1];
		int pos = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			// Inserts 03 after two zeros when the next byte is up to 03, e.g. 00 00 01 becomes 00
			// 00 03 01.
			if (zeros >= 2 && (data[i] & 0xff) <= 3)
			{
				out[pos++] = 3;
				zeros = 0;
			}
			out[pos++] = data[i];
			zeros = data[i] == 0 ? zeros + 1 : 0;
		}
		return copy(out, 0, pos);
	}

	static byte[] nalUnescape(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		int pos = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			// Drops an 03 after two zeros and restarts the zero count, so 00 00 03 00 00 03 loses
			// both 03s.
			if (zeros >= 2 && data[i] == 3)
			{
				zeros = 0;
				continue;
			}
			out[pos++] = data[i];
			zeros = data[i] == 0 ? zeros + 1 : 0;
		}
		return copy(out, 0, pos);
	}

	static byte[] copy(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		return out;
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High 10";
			case 122: return "High 4:2:2";
			case 244: return "High 4:4:4";
		}
		return String.valueOf(profileIDC);
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc is ten times the level, e.g. 31 gives "3.1".
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}
}
