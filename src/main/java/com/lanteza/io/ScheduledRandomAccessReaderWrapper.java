package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Serves reads from its own buffer, filled from the wrapped reader. It keeps its own position, so
 * seek() never touches the inner reader; the inner reader is only positioned when the buffer is
 * refilled.
 */
public class ScheduledRandomAccessReaderWrapper implements IRandomAccessReader
{
	private IRandomAccessReader reader;
	private byte[] buffer;
	private int readAheadTrigger;
	private long bufferPos = 0;
	private int bufferLen = 0;
	private long filePointer = 0;

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.buffer = new byte[bufferSize];
		this.readAheadTrigger = readAheadTrigger;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	/**
	 * Does not open the inner reader. It takes the inner's current position and drops buffered
	 * data, and close() likewise leaves the inner reader open.
	 */
	public void open() throws IOException
	{
		bufferLen = 0;
		filePointer = reader.getFilePointer();
	}

	public void close() throws IOException
	{
		bufferLen = 0;
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long length()
	{
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	public void seek(long pos)
	{
		filePointer = pos < 0 ? 0 : pos;
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public int read(byte[] data, int offset, int len)
	{
		int total = 0;
		boolean refilled = false;
		while (len > 0)
		{
			// Bytes buffered from filePointer on. With bufferPos 1000, bufferLen 4096 and
			// filePointer 3000, that is 2096.
			long ahead = bufferPos + bufferLen - filePointer;
			// Refills when the pointer is before or past the buffer, or when what is left covers
			// neither the request nor readAheadTrigger. refilled stops a second refill in a row
			// when a short tail is all the inner reader can give.
			if (filePointer < bufferPos || ahead <= 0 || (!refilled && ahead < len && ahead < readAheadTrigger))
			{
				// Holds the inner reader's monitor so that seek and read cannot be split by others
				// locking the same reader.
				synchronized (reader)
				{
					reader.seek(filePointer);
					bufferLen = Math.max(0, reader.read(buffer, 0, buffer.length));
				}
				bufferPos = filePointer;
				refilled = true;
				// An empty refill ends the call, returning what was copied so far.
				if (bufferLen <= 0)
					break;
				continue;
			}
			int count = (int)Math.min(ahead, len);
			System.arraycopy(buffer, (int)(filePointer - bufferPos), data, offset + total, count);
			filePointer += count;
			total += count;
			len -= count;
			refilled = false;
		}
		return total;
	}
}
