package com.lanteza.wms.dvr;

public class DvrArtifactChunker implements IDvrChunker
{
	private int chunkGroupDuration;

	public DvrArtifactChunker(IDvrStreamStore store, int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

	public String determineChunkGroupIdentifier(long startTime)
	{
		// containers are named after the DVR start time (ms) of their group
		long groupMillis = Math.max(1, this.chunkGroupDuration) * 1000L;
		// Rounds down to a multiple of the group length; a duration of zero or less counts as one
		// second. Example: duration 10, startTime 25300 gives "20000".
		return Long.toString((startTime / groupMillis) * groupMillis);
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
