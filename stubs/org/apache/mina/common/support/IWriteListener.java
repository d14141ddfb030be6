package org.apache.mina.common.support;

// Stand-in for the library variant's write listener, written from its callers (ClientWriteListener, RTPWriteListener);
// WriteListenerFilter calls it.
public interface IWriteListener
{
	public void onQueWriteRequest(WriteListenerRequest writeRequest);

	public void onWriteWriteRequest(WriteListenerRequest writeRequest, long writeSize);

	public void onCompleteWriteRequest(WriteListenerRequest writeRequest);
}
