package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Composition offsets stored run-length: each row is a 4-byte sample count, then a 4-byte offset.
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";

	private boolean firstSample = true;
	/**
	 * Stays true until a non-zero offset is added.
	 */
	private boolean allZero = true;
	private long currentOffset = 0;
	private long currentCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	private void addRow()
	{
		BufferUtils.longToByteArray(currentCount, block, currRow * bytesPerRow, 4);
		BufferUtils.longToByteArray(currentOffset, block, (currRow * bytesPerRow) + 4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		if (!firstSample)
			addRow();
		// Writes the pending run. The next offset then opens a new row even if it is equal.
		firstSample = true;
	}

	public void addOffset(long offset)
	{
		allZero &= offset == 0;
		// For example, offsets 0, 0, 3 give row (2, 0) with (1, 3) pending.
		if (!firstSample && offset == currentOffset)
		{
			currentCount++;
			return;
		}
		if (!firstSample)
			addRow();
		currentOffset = offset;
		currentCount = 1;
		firstSample = false;
	}
}
