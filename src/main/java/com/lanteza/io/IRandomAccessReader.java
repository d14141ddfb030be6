package com.lanteza.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Built by class name through RandomAccessReaderFactory, so implementations need a public
 * no-argument constructor. init runs before any other call.
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long length();

	public long lastModified();

	public String getPath();

	public long getFilePointer();

	public void seek(long pos);

	/**
	 * The readers here return 0, not -1, at end of file or on error.
	 */
	public int read(byte[] buffer, int offset, int len);

	public void setDirecton(int direction);
}
