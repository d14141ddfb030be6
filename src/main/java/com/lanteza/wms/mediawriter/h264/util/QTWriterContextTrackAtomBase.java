package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// a sample table built in blocks of rows: full blocks go to the context's temp file, the last one stays in memory
public abstract class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	private List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		// For example, 4096 rows of 8 bytes give 32768 bytes for ctts.
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	public void flush()
	{
	}

	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			// Always appends at the end, because the temp file is shared by every table of every
			// track.
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(block, 0, size);
			blocks.add(new QTWriterTmpItem(typeStr, offset, size));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(track.getContext().getOutPath() + " " + e.toString());
		}
	}

	// a block of table rows at a location in the temp file, placed before the block at index
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		blocks.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	public int getBlockCount()
	{
		// The partly filled in-memory block counts as the last block.
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		byte[] data = null;
		try
		{
			// Indexes below the stored block count are read from the temp file. Any higher index
			// returns the rows still in memory.
			if (index < blocks.size())
			{
				QTWriterTmpItem item = blocks.get(index);
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				data = new byte[item.getSize()];
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(data);
				// Leaves the temp file positioned at its end.
				tmpOut.seek(tmpOut.length());
			}
			else
			{
				data = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(track.getContext().getOutPath() + " " + e.toString());
		}
		// Null if the read failed.
		return data;
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
