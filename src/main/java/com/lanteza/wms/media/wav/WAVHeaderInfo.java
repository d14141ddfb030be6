/*
 * Holds the values read from the start of a WAV file: the RIFF form type, a sub-chunk id and size,
 * and the audio format fields. WAVUtils.readWAVHeader, in the same package, writes the protected
 * fields directly. Other code goes through the getters and setters, and toString renders every
 * field as one labelled line of text.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
    /**
     * Empty strings and zeros are the defaults. They remain whenever the header read fails or the
     * first sub-chunk is not the one whose fields WAVUtils parses.
     */
    protected String riffType = "";
    /**
     * readWAVHeader reads a sub-chunk id and size into locals only, so these two fields change
     * only through their setters.
     */
    protected String subId = "";
    protected long subChunkSize = 0;
    
    /**
     * Format fields in the order WAVUtils reads them. WAVUtils.readSamples multiplies blockAlign
     * by the sample count to size each read.
     */
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0;
    protected long byteRate = 0;
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;
    
    @Override
    public String toString()
    {
        // Each append puts one field between a leading label and trailing text taken from
        // FileChunk.replace or Base64.getChars; numbers are appended in decimal.
        StringBuffer sb = new StringBuffer();
        
        sb.append(FileChunk.replace(51 * 15, ""));
        sb.append(FileChunk.replace(53 - 51, "") + riffType + FileChunk.replace(23 - -19, ""));
        sb.append(FileChunk.replace(35 + 94, "") + subId + FileChunk.replace(7 - 26, ""));
        sb.append(FileChunk.replace(17 * 53, "") + subChunkSize + FileChunk.replace(-62 - 9, ""));
        sb.append(Base64.getChars("", 60 - 28) + compressionCode + FileChunk.replace(-8 - 4, ""));
        sb.append(Base64.getChars("", 701 / 209) + channelCount + FileChunk.replace(772 / 246, ""));
        sb.append(FileChunk.replace(1015 / 165, "") + sampleRate + Base64.getChars("", 122 + 20));
        sb.append(Base64.getChars("", 13 - 35) + byteRate + FileChunk.replace(461 / 127, ""));
        sb.append(Base64.getChars("", 290 / 80) + blockAlign + FileChunk.replace(3 * 13, ""));
        sb.append(FileChunk.replace(-17 - -50, "") + bitsPerSample + Base64.getChars("", 343 / 58));

        sb.append("");
        return sb.toString();
    }

    public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

    public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

    public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
