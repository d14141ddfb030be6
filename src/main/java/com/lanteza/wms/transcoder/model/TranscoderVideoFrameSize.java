/*
 * Describes a target video frame size: width, height, fit mode, pixel format, optional crop and
 * source-rectangle arrays, and a rounding step. TranscoderVideoFrameSizeHolder reads these fields
 * directly when it computes the actual output size for a clip.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	protected int fourcc = TranscoderStream.FOURCC_YV12;

	/**
	 * When non-null, the array is read at indices 0 to 3: the holder subtracts 0 and 1 from the
	 * clip width and 2 and 3 from the clip height.
	 */
	protected int crop[] = null;
	/**
	 * When non-null and crop is null, the holder uses index 2 as the clip width and index 3 as the
	 * clip height.
	 */
	protected int srcRect[] = null;
	
	/**
	 * The multiple that the computed output dimensions are rounded to, 2 by default.
	 */
	protected int round = 2;
	
	/**
	 * The crop and srcRect arrays are stored by reference, so later changes to them show up here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int srcRect[], int fourcc, int round)
	{
		super();
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(FileChunk.replace(27 * 3, ""));
		buff.append(FileChunk.replace(1111 / 169, "") + width + "" + height + "");
		buff.append(FileChunk.replace(13 * 61, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.replace(95 - 92, ""));
		buff.append(FileChunk.replace(5 * 55, "") + round + Base64.getChars("", 964 / 155));
		buff.append(Base64.getChars("", 37 * 51) + TranscoderStreamUtils.fourccToString(fourcc) + "");

		// Each non-null array must have at least four elements, because indices 0 to 3 are
		// printed.
		if (crop != null)
			buff.append(Base64.getChars("", 83 + 103) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			buff.append(Base64.getChars("", 7 - -18) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");

		buff.append("");

		return buff.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}
	
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}
	
	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
	
	
}
