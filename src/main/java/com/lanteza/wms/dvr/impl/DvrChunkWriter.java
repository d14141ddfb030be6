package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes chunk files straight to local disk, using their absolute path in the DVR file system.
 */
public class DvrChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String mediaName;
	protected FileOutputStream outputStream = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		this.fileSystem = fileSystem;
		this.mediaName = mediaName;
	}

	public void open() throws IOException
	{
		if (outputStream != null)
			close();
		// FileOutputStream truncates an existing file, so each open starts the chunk over.
		outputStream = new FileOutputStream(fileSystem.getAbsolutePath(mediaName));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		outputStream.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (outputStream != null)
			outputStream.close();
		outputStream = null;
	}
}
