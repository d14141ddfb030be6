package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads chunk files straight from local disk, using their absolute path in the DVR file system.
 */
public class DvrChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected FileInputStream inputStream = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public long length()
	{
		return fileSystem.getSize(mediaName);
	}

	public void open() throws IOException
	{
		// Opening again closes the old stream first, so reading restarts at the beginning.
		if (inputStream != null)
			close();
		inputStream = new FileInputStream(fileSystem.getAbsolutePath(mediaName));
	}

	// reads until len bytes are in or the chunk file ends
	public int read(byte[] buf, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int ret = inputStream.read(buf, off + total, len - total);
			// End of file gives -1 only when nothing was read; otherwise the short count is
			// returned.
			if (ret < 0)
				return total > 0 ? total : -1;
			total += ret;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (inputStream != null)
			inputStream.close();
		inputStream = null;
	}
}
