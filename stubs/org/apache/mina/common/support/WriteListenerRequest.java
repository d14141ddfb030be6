package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// Stand-in for the library variant's write request members (write id, client id), written from their callers:
// the write request that WriteListenerFilter hands on in place of the one it was given.
public class WriteListenerRequest extends IoFilter.WriteRequest
{
	private long writeId;
	private int clientId = -1;
	private long writeSize;

	public WriteListenerRequest(IoFilter.WriteRequest writeRequest, long writeId, long writeSize)
	{
		super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
		this.writeId = writeId;
		this.writeSize = writeSize;
	}

	public long getWriteId()
	{
		return writeId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	long getWriteSize()
	{
		return writeSize;
	}
}
