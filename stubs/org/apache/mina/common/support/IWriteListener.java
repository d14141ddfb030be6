package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// Stand-in for the library variant's write listener, written from its callers (ClientWriteListener, RTPWriteListener).
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
