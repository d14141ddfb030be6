package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Set the sizes and reader, then call allocateBuffer, or call setData, before get.
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long readerStartPos);

	public void setData(byte[] data);

	public void allocateBuffer();

	public int getEntryCount();

	public int get(int index, int field);
}
