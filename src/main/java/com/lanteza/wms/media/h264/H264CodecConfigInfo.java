package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	/**
	 * Bytes per NAL unit length prefix; stays 4 until decodeAVCC reads it from the avcC header.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	/**
	 * Equals the coded size unless the SPS gives a sample aspect ratio, which widens only the
	 * width.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	@Override
	public String toString()
	{
		return H264Utils.profileIDCToString(profileIDC) + " " + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " " + displayWidth + "x" + displayHeight + " " + frameRate;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		// 7 is the FLV video codec id for H.264, the id CodecConfigInfoUtils dispatches on.
		return 7;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
