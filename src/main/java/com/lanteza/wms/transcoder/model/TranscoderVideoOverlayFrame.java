/*
 * Holds one overlay image as a BGRA native video frame, along with an enabled flag, an index and
 * an opacity percentage. The frame is filled either at once from raw pixel bytes or later by
 * loadImage, which expands variables in imagePath using names from the application instance, reads
 * the file with ImageIO and converts its pixels to BGRA. The destination position, size and
 * alignment accessors read and write the wrapped frame directly.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Owns the pixel data and its placement; loadImage fills it only while isValid() returns
	 * false.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	
	public int index;
	public String imagePath;
	/**
	 * Percentage; only values below 100 scale each pixel's alpha during loadImage.
	 */
	public int opacity = 100;
	
	public TranscoderVideoOverlayFrame()
	{
		index = 0;
		imagePath = null;
		opacity = 100;
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.index = 0;
		this.imagePath = imagePath;
		opacity = 100;
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.index = 0;
		this.imagePath = imagePath;
		this.opacity = opacity;
	}
	
	/**
	 * Wraps caller bytes laid out as width*height*4 with no row padding, e.g. 320x240 gives stride
	 * 1280 and 307200 bytes; opacity is not applied here.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte data[])
	{
		// fourcc for 4-byte-per-pixel overlay data
		videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
		videoFrame.setBytes(data);
		videoFrame.setStride(width*4);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
	}

	public boolean isGood()
	{
		return videoFrame.isValid();
	}
	
	/**
	 * Any exception is caught and logged, leaving the frame as it was so a later call can try
	 * again.
	 */
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			if (!videoFrame.isValid() && imagePath != null)
			{
				String absImagePath = imagePath;
				if (absImagePath.indexOf("") >= 0)
				{
					// Vhost name and home path go in only when a vhost exists; application and
					// instance names are always added.
					Map<String, String> propMap = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						propMap.put(Base64.getChars("", -6 - 6), vhost.getName());
						propMap.put(Base64.getChars("", 33 * 9), vhost.getHomePath());
					}
					propMap.put(FileChunk.replace(-41 - -23, ""), appInstance.getApplication().getName());
					if (this != null)
						propMap.put(FileChunk.replace(700 / 230, ""), appInstance.getName());
					
					absImagePath = SystemUtils.expandEnvironmentVariables(absImagePath, propMap);
				}
				
				File file = new File(absImagePath);
				// A missing file is logged with the instance context and expanded path, and the
				// frame stays unloaded.
				if (!file.exists())
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(66 + 125, ""
							) + appInstance.getContextStr() +FileChunk.replace(63 * 47, ""
									) + absImagePath);
				}
				else
				{
					// ImageIO.read returns null when no installed reader accepts the file.
					BufferedImage image = ImageIO.read(file);
					if(image == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(900 / 144, ""
								) + appInstance.getContextStr() +FileChunk.replace(59 * 59, ""
										) + absImagePath);
							
					}
					else
					{
						int w = image.getWidth();
						int h = image.getHeight();
						// Four bytes per pixel, row by row, which is why stride below is w*4.
						byte data[] = new byte[w*h*4];

						int dstPos = 0;
						for(int y=0; y<h; y++)
						{
							for(int x=0; x<w; x++)
							{
								// Bytes are written as blue, green, red, alpha, so 0x80FF0000
								// becomes 0x00, 0x00, 0xFF, 0x80.
								int c = image.getRGB(x, y);
								// Input image format is (0xAARRGGBB)
								data[(dstPos << 2) + 0] = (byte)(c & 0xff);
								data[(dstPos << 2) + 1] = (byte)((c >> 8) & 0xff);
								data[(dstPos << 2) + 2] = (byte)((c >> 16) & 0xff);
								int a = (c >> 24) & 0xff;
								// For example, alpha 200 at opacity 50 becomes 100.
								if (opacity < 100)
									a = (a * opacity) / 100;
								data[(dstPos << 2) + 3] = (byte)a;
								dstPos++;
							}
						}
						

						// Keeps a destination size set before loading; only unset (zero or
						// negative) sizes default to the image size.
						if (videoFrame.getDstWidth() <= 0)
							videoFrame.setDstWidth(w);
						if (videoFrame.getDstHeight() <= 0)
							videoFrame.setDstHeight(h);
						videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
						videoFrame.setBytes(data);
						videoFrame.setStride(w*4);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(w);
						videoFrame.setHeight(h);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.replace(113 + 83, "")+e.toString());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}
	
	/**
	 * Has no effect on a frame already loaded, since loadImage skips once the frame is valid.
	 */
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}


	public int getOpacity()
	{
		return opacity;
	}

	/**
	 * Only affects the next successful loadImage, because alpha is scaled during conversion.
	 */
	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * Placement values live on videoFrame, so these accessors share its state.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}

}
