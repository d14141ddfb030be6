/*
 * Holds a fixed eight-byte frame body: a three-byte buffer size, a one-byte flag and a four-byte
 * offset, added to the header handling inherited from ID3V2FrameBase. serializeBody and
 * deserializeBody walk these fields in the same order. getBodySize reports the same eight bytes,
 * so a caller can size the output array before serializing. Failures in either direction are
 * logged rather than thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{

	/**
	 * Default kept until deserializeBody or setBufferSize replaces it; only its low three bytes
	 * are written.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.replace(657/118, ""), FLAGS_DEFAULT);
	}

	/**
	 * Writes the fields at offset in order and returns the bytes written; if a write throws, the
	 * exception is logged and n counts only the fields completed before it.
	 */
	public int serializeBody(byte[] extraContent, int offset)
	{
		int n = 0;
		try
		{
			BufferUtils.intToByteArray(bufferSize, extraContent, offset + n, 3);
			n += 3;
			extraContent[offset + n] = (byte)(embeddedFlag & 0xff);
			n += 1;
			BufferUtils.longToByteArray(offsetToNextTag, extraContent, offset + n, 4);
			n += 4;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars("", 773/139) + e.toString());
		}
		return n;
	}

	/**
	 * Each field is read only if it fits before boundary, so a short body updates a prefix of the
	 * fields and leaves the rest unchanged; for example boundary = offset + 5 reads bufferSize and
	 * the flag but keeps the old offsetToNextTag.
	 */
	public void deserializeBody(byte[] b, int offset, int boundary)
	{
		try
		{
			if ((offset + 3) <= boundary)
			{
				bufferSize = BufferUtils.byteArrayToInt(b, offset, 3);
				offset += 3;

				if ((offset + 1) <= boundary)
				{
					embeddedFlag = (byte)(b[offset] & 0xff);
					offset += 1;

					if ((offset + 4) <= boundary)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(b, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.replace(34 - -33, "") + e.toString());
		}
	}

	public int getBodySize()
	{
		// 3 + 1 + 4, matching what serializeBody writes.
		return 8;
	}

	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	
	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}


	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}




}
