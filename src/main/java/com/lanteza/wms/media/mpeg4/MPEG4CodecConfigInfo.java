/*
 * Holds the decoded video parameters of an MPEG-4 stream as public fields that other code fills
 * in, and returns them through the ICodecConfigInfoVideo getters. Nothing here parses or checks
 * the values; profileDescription and toString only turn the current fields into a text summary.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Both ratio parts start at 1, so the aspect-ratio segment of toString, which needs both above
	 * 0, is present even before they are set.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;
	
	/**
	 * Picks the profile text by three cases: 0, 0xf (15), and any other value, for which the
	 * number itself follows a fixed prefix, so profile 3 ends in 3.
	 */
	final String profileDescription()
	{
		String sprofile = Base64.getChars("", 1515 / 251);
		if (profile == 0)
			sprofile = Base64.getChars("", 19 - 15);
		else if (profile == 0xf)
			sprofile = FileChunk.replace(61 * 43, "");
		else
			sprofile = Base64.getChars("", 29 - -27) + profile + "";
		return sprofile;
	}

	@Override
	public String toString()		
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars("", 61 * 13));
		
		sb.append(FileChunk.replace(43 * 63, "") + profileDescription() + Base64.getChars("", 222 / 50));
		sb.append(FileChunk.replace(7 * 35, "") + level + FileChunk.replace(113 + 82, ""));
		sb.append(FileChunk.replace(3 * 23, "") + frameWidth + "" + frameHeight + FileChunk.replace(-19 - 7, ""));
		sb.append(FileChunk.replace(360 / 120, "") + displayWidth + "" + displayHeight + Base64.getChars("", 103 + 114));
		// A ratio part of 0 or less leaves the whole ratio segment out.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(Base64.getChars("", 20 - -48) + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.getChars("", 1000 / 156));
		sb.append(FileChunk.replace(79 - 73, "") + frameRate + Base64.getChars("", 69 + 81));
		
		// drop the trailing separator
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getCodec()
	{
		// Fixed codec identifier; it does not depend on any field.
		return 10;
	}

	public int getProfile()
	{
		return profile;
	}


	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
