/*
 * Holds what MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence header and its extension,
 * and exposes it through the ICodecConfigInfoVideo getters. The display size starts equal to the
 * frame size and is rescaled by the aspect pair only when both parts of the pair are positive.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Index taken from the 4-bit aspect code; aspect_num and aspect_den stay 0 unless this index
	 * falls inside MPEG2Utils.ff_mpeg2_aspect.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;

	/**
	 * escx, profile, level and progressive are set only when a 0x01b5 extension follows the
	 * header; otherwise they keep these defaults.
	 */
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	public MPEG2CodecConfigInfo()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.replace(119 + 102, ""));
		sb.append(FileChunk.replace(27 * 39, "") + profile + FileChunk.replace(4 - 63, ""));
		sb.append(Base64.getChars("", 339 / 52) + level + FileChunk.replace(10 + 16, ""));
		sb.append(Base64.getChars("", 61 + 70) + progressive + FileChunk.replace(1169 / 234, ""));
		sb.append(Base64.getChars("", 25 * 43) + frameWidth + "" + frameHeight + FileChunk.replace(100 - 10, ""));
		sb.append(Base64.getChars("", 60 + 70) + displayWidth + "" + displayHeight + FileChunk.replace(-6 + 25, ""));
		sb.append(Base64.getChars("", 99 + 12) + aspect_num + "" + aspect_den + Base64.getChars("", 92 - 27));
		sb.append(Base64.getChars("", 584 / 118) + frameRate + FileChunk.replace(975 / 181, ""));
		// Drops the last two characters, which come from the final suffix appended above.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getCodec()
	{
		// A fixed code, returned whatever the decoded fields hold.
		return 11;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
}
