package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Reads fixed-size entries from a reader through a window buffer. Each entry is a row of fields,
 * and each field is dataSize bytes wide.
 */
abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 0;
	protected int totalSize = 0;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected byte[] data = null;
	protected int dataPos = 0;
	protected int dataLen = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.dataPos = 0;
		this.dataLen = data.length;
		this.totalSize = data.length;
	}

	public int getEntryCount()
	{
		return totalSize / entrySize;
	}

	public void allocateBuffer()
	{
		int size = Math.min(bufferSize, totalSize);
		// The window holds whole entries and at least one. With bufferSize 1000, totalSize 5000
		// and entrySize 12, the window is 1000 - 1000 % 12 = 996 bytes.
		data = new byte[Math.max(entrySize, size - size % entrySize)];
		dataLen = 0;
	}

	/**
	 * Locked because the window fields change on a reload. The reader is locked as well, since
	 * others may share it.
	 */
	protected synchronized long getValue(int index, int field)
	{
		int pos = index * entrySize + field * dataSize;
		if (pos < dataPos || pos + dataSize > dataPos + dataLen)
		{
			// A reload starts on an entry boundary, so the requested field lies inside the window.
			int start = pos - pos % entrySize;
			synchronized (reader)
			{
				reader.seek(readerStartPos + start);
				// The read never asks past totalSize. dataLen keeps the count actually read.
				dataLen = reader.read(data, 0, Math.min(data.length, totalSize - start));
			}
			dataPos = start;
		}
		return BufferUtils.byteArrayToLong(data, pos - dataPos, dataSize);
	}
}
