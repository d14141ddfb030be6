package org.apache.mina.common.support;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

// Stand-in for the library variant's write listeners on IoSession, written from their callers: added last to a
// session's filter chain with its first listener, it tells the listeners when a write is queued, written and complete.
public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = "writeListeners";
	private static final AtomicLong nextWriteId = new AtomicLong();

	private List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
	private Queue<WriteListenerRequest> pending = new ConcurrentLinkedQueue<WriteListenerRequest>();

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteListenerFilter filter;
		IoFilterChain chain = session.getFilterChain();
		synchronized (chain)
		{
			filter = (WriteListenerFilter)chain.get(NAME);
			if (filter == null)
				chain.addLast(NAME, filter = new WriteListenerFilter());
		}
		if (!filter.listeners.contains(listener))
			filter.listeners.add(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getFilterChain().get(NAME);
		if (filter != null)
			filter.listeners.clear();
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		Object message = writeRequest.getMessage();
		long writeSize = (message instanceof ByteBuffer) ? ((ByteBuffer)message).remaining() : 0;
		WriteListenerRequest request = new WriteListenerRequest(writeRequest, nextWriteId.incrementAndGet(), writeSize);
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(request);
		pending.add(request);
		nextFilter.filterWrite(session, request);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteListenerRequest request = pending.peek();
		if (request != null && request.getMessage() == message)
		{
			pending.poll();
			for (IWriteListener listener : listeners)
				listener.onWriteWriteRequest(request, request.getWriteSize());
			for (IWriteListener listener : listeners)
				listener.onCompleteWriteRequest(request);
		}
		nextFilter.messageSent(session, message);
	}
}
