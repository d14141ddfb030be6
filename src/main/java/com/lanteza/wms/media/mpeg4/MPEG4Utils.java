package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	/**
	 * Indexed by aspect_ratio_info 0-5. Entry 0 has numerator 0, so the display width is not
	 * scaled.
	 */
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] m, int i, int len)
	{
		// i + 3 < len keeps the code byte at i + 3 inside the buffer.
		return i + 3 < len && m[i] == 0 && m[i + 1] == 0 && m[i + 2] == 1;
	}

	// decodes the visual object sequence and video object layer headers of an MPEG-4 part 2 config
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buffer, int pos, int len)
	{
		MPEG4CodecConfigInfo info = null;
		int end = pos + len;
		// Stops 4 bytes early so buffer[i + 4] is readable.
		for (int i = pos; i < end - 4; i++)
		{
			if (!isStartCode(buffer, i, end))
				continue;
			int code = buffer[i + 3] & 0xff;
			if (code == 0xb0)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				info.profile_and_level_indication = buffer[i + 4] & 0xff;
				// The high nibble is the profile and the low nibble the level. For example, 0xF5
				// gives profile 15, level 5.
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				try
				{
					decodeVOL(new BitReader(buffer, i + 4, end - (i + 4)), info);
				}
				catch (Exception e)
				{
					// truncated header: keep what was read
				}
				// Only the first video object layer is decoded. If parsing throws partway, the
				// fields read so far are kept.
				break;
			}
		}
		return info;
	}

	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo info)
	{
		br.skip(1);
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1)
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		// 15 means an explicit 8-bit numerator and denominator. Values 6-14 leave both unchanged.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			// Skips chroma format (2 bits) and low delay (1 bit). The 79 bits skipped below are
			// the VBV parameters, including their marker bits.
			br.skip(3);
			if (br.getInt(1) == 1)
				br.skip(79);
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1);
		info.time_base_den = br.getInt(16);
		br.skip(1);
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The time increment field takes as many bits as time_base_den - 1 needs, with a
			// minimum of 1. Example: den 30000 needs 15 bits for 29999.
			int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(info.time_base_den - 1, 1)));
			info.time_base_num = br.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		if (info.shape == 0)
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			// The bit read is the interlaced flag, so it is inverted here.
			info.progressive_frame = br.getInt(1) == 0 ? 1 : 0;
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled. Example: 720 * 12 / 11 = 785 with integer division.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
	}

	// the header bytes (visual object sequence, object, layer) in front of the first VOP, null if there is no VOL
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int len = packet.getSize();
		byte[] m = packet.toArray();
		if (m == null)
			return null;
		int start = -1;
		boolean hasVOL = false;
		for (int i = 0; i < len - 3; i++)
		{
			if (!isStartCode(m, i, len))
				continue;
			int code = m[i + 3] & 0xff;
			// The first VOP (0xb6) or group header (0xb3) ends the header area. Without a VOL
			// before it, null is returned.
			if (code == 0xb6 || code == 0xb3)
			{
				if (hasVOL)
				{
					byte[] config = new byte[i - start];
					System.arraycopy(m, start, config, 0, config.length);
					return config;
				}
				return null;
			}
			// The start is the first 0xb0, 0xb5 or any code up to 0x2f; the range up to 0x2f also
			// covers video object start codes.
			if (start < 0 && (code == 0xb0 || code == 0xb5 || code <= 0x2f))
				start = i;
			hasVOL |= code >= 0x20 && code <= 0x2f;
		}
		return null;
	}

	// sets the frame type from the first VOP; key frames without headers get the codec config in front
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int len = packet.getSize();
		byte[] m = packet.toArray();
		if (m == null)
			return false;
		// The VOP coding type maps 0 to 1 and 2 to 3. Any other type, or no VOP at all, gives 2.
		int frameType = 2;
		boolean hasVOL = false;
		// Stops 4 bytes early so m[i + 4] is readable.
		for (int i = 0; i < len - 4; i++)
		{
			if (!isStartCode(m, i, len))
				continue;
			int code = m[i + 3] & 0xff;
			hasVOL |= code >= 0x20 && code <= 0x2f;
			if (code == 0xb6)
			{
				int vopType = (m[i + 4] >> 6) & 0x03;
				frameType = vopType == 0 ? 1 : (vopType == 2 ? 3 : 2);
				break;
			}
		}
		packet.setFrameType(frameType);
		packet.clearFragments();
		// The stored config is prepended only for frame type 1 when the packet carries no VOL of
		// its own.
		if (frameType == 1 && !hasVOL && codecConfig != null)
			packet.addFragment(new PacketFragment(codecConfig, 0, codecConfig.length));
		packet.addFragment(new PacketFragment(m, 0, len));
		return true;
	}
}
