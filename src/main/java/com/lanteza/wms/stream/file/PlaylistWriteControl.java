package com.lanteza.wms.stream.file;

/**
 * What a reader may write in one pass: up to which timecode, which video frame types and whether audio.
 */
public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * 7 lets all three frame-type bits through: key, inter and disposable.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	/**
	 * chunkSize is kept. Only the per-pass limits go back to their defaults.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * The frame type is bits 4-5 of the first byte. Type 0 always passes; types 1-3 test filter
	 * bits 1, 2 and 4. Example: 0x27 gives type 2, which passes only when bit value 2 is set in
	 * videoFilter.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte & 0x30) >> 4;
		if (frameType == 0)
			return true;
		return (videoFilter & (0x01 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
