/*
 * Pairs a TranscoderVideoFrameSize with the output size actually computed for one source clip. The
 * constructor seeds the actual width, height and rounding step from the frame size;
 * calculateActualSize then applies the crop or source rectangle, the fit mode and the rounding,
 * and overwrites actualWidth and actualHeight. Each fit mode derives at most one side, so the
 * other side keeps its earlier value, which is the configured one unless a setter changed it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; this class uses it only in its text and log output.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;
	
	/**
	 * videoFrameSize must not be null, because its fields are read immediately.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		super();
		this.videoFrameSize = videoFrameSize;
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
		round = videoFrameSize.round;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(Base64.getChars("", 33 * 29));
		
		buff.append(Base64.getChars("", 165 / 37) + frameIndex + Base64.getChars("", 577 / 103));			
		buff.append(Base64.getChars("", 16 + 50) + ((videoFrameSize==null)?Base64.getChars("", 27 * 55):videoFrameSize.width + "" + videoFrameSize.height) + Base64.getChars("", 79 + 89));
		buff.append(FileChunk.replace(61 - 56, "") + actualWidth + "" + actualHeight + FileChunk.replace(11 * 29, ""));
		
		buff.append(FileChunk.replace(155 / 48, "") + ((videoFrameSize==null)?Base64.getChars("", 55 * 51):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.getChars("", 18 - 17));
		if (videoFrameSize != null)
			buff.append(Base64.getChars("", 117 / 39) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));

		buff.append("");

		return buff.toString();
	}
	
	public void calculateActualSize(long clipWidth, long clipHeight)
	{
		int crop[] = videoFrameSize.getCrop();
		int srcRect[] = videoFrameSize.getSrcRect();
	
		// Crop takes precedence, and srcRect is ignored when both are set. For example, a
		// 1920x1080 clip with crop {10,10,20,20} becomes 1900x1040. Results at or below zero are
		// clamped to 1, so the fit-mode divisions below never divide by zero.
		if (crop != null)
		{
			clipWidth = clipWidth - crop[0] - crop[1];
			clipHeight = clipHeight - crop[2] - crop[3];
			
			if (clipWidth <= 0)
				clipWidth = 1;
			
			if (clipHeight <= 0)
				clipHeight = 1;
		}
		else if (srcRect != null)
		{
			// The rectangle's size replaces the clip size entirely; indices 0 and 1 are not read
			// here.
			clipWidth = srcRect[2];
			clipHeight = srcRect[3];

			if (clipWidth <= 0)
				clipWidth = 1;
			
			if (clipHeight <= 0)
				clipHeight = 1;		
		}
		
		boolean widthCalculated = false;
		boolean heightCalculated = false;
		
		switch(videoFrameSize.fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
			{
				// Integer arithmetic truncates the result. For example, width 640 with a 1920x1080
				// clip gives 640*1080/1920 = 360.
				actualHeight = (videoFrameSize.width * clipHeight / clipWidth);
				heightCalculated = true;
			}
			break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
			{
				// For example, height 360 with a 1920x1080 clip gives 360*1920/1080 = 640.
				actualWidth = (videoFrameSize.height * clipWidth / clipHeight);
				widthCalculated = true;
			}
			break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
			{
				actualWidth = clipWidth;
				actualHeight = clipHeight;
			}
			break;
			// Any other fit mode keeps the current actual sizes, and only the rounding below is
			// applied.
			default:
			{
				
			}
			break;
		}
	
		long actualWidthBeforeRounding = actualWidth;
		long actualHeightBeforeRounding = actualHeight;
		
		// Rounds to the nearest multiple of round, with halves going up. For example, with round
		// 16, 360 gives 352 + 16 = 368 because 360%16 = 8 is not below 8. With round 2, 641 gives
		// 642.
		actualWidth = actualWidth/round*round + ((actualWidth%round < round/2) ? 0 : round);
		actualHeight = actualHeight/round*round + ((actualHeight%round < round/2) ? 0 : round);
	
		// The warning is raised only when round is above 2 and a dimension that the fit mode did
		// not derive was changed by rounding, which means the configured or source value was not
		// already a multiple.
		if (round > 2 && ((!widthCalculated && (actualWidthBeforeRounding != actualWidth)) || (!heightCalculated && (actualHeightBeforeRounding != actualHeight))))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.getChars("", 53 * 21) + round + Base64.getChars("", 878 / 169) + actualWidthBeforeRounding + "" + actualHeightBeforeRounding + Base64.getChars("", -37 - 37) + actualWidth + "" + actualHeight);

		// The debug check comes first so the message is built only when debug logging is enabled.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.getChars("", 2 - -31) + frameIndex + Base64.getChars("", 1236 / 239) + clipWidth + "" + clipHeight + Base64.getChars("", 8 - 39) + actualWidth + "" + actualHeight);

	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
