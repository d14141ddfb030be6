package com.lanteza.wms.mediareader;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// a media file held in memory, read as the readers read files
public class ByteArrayReader implements IRandomAccessReader
{
	private final byte[] data;
	private long pos = 0;
	private boolean open = false;

	public ByteArrayReader(byte[] data)
	{
		this.data = data;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
	}

	public void open()
	{
		open = true;
		// Opening rewinds to the start.
		pos = 0;
	}

	public void close()
	{
		open = false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public boolean exists()
	{
		// Nothing on disk: it always exists and never changes.
		return true;
	}

	public long length()
	{
		return data.length;
	}

	public long lastModified()
	{
		return 0;
	}

	public String getPath()
	{
		return "";
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int read(byte[] buffer, int offset, int len)
	{
		// Reads stop at the end of the array; at the end the result is 0, not -1.
		int count = (int)Math.max(0, Math.min(len, data.length - pos));
		System.arraycopy(data, (int)pos, buffer, offset, count);
		pos += count;
		return count;
	}

	public void setDirecton(int direction)
	{
	}
}
