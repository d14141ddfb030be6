package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Built by RandomAccessReaderFactory.createInstanceOptimizer, which calls init with the reader
 * before handing it out.
 */
public interface IRandomAccessReadOptimizer
{
	public void init(IApplicationInstance appInstance, IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	public void addRequest(long filePosition, int len, byte[] buffer, int offset);

	public void flushReads();
}
