/*
 * Measures how a response is sent by linking MINA write events to an RTPResponseTracker.
 * getPendingTracker creates the tracker that every write queued afterwards is charged to, until
 * onResponseWriteStop clears it. Each queued write id maps to its tracker, written bytes reduce
 * the tracker's remaining size, and completion of its last packet stamps the complete time. The
 * callbacks and accessors are synchronized on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.WriteListenerRequest;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackers = new HashMap<Long, RTPResponseTracker>();
	@SuppressWarnings("unused")
	private boolean closed = false;
	
	public RTPWriteListener(RTPSession session)
	{
		super();
		this.session = session;
	}

	/**
	 * After unhooking no tracker is pending, so later queued writes are ignored until
	 * getPendingTracker is called again.
	 */
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackers.clear();
	}
	
	// IWriteListener
	public synchronized void onQueWriteRequest(final WriteListenerRequest writeRequest)
	{
		// Writes queued while no response is pending are not tracked.
		if (pendingTracker == null)
			return;

		int writeSize = 0;
		boolean hasWrite = true;
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			writeSize = ((ByteBuffer) message).limit();
		}
		else
		{
			// A message that is not a ByteBuffer is logged and still counted as a packet of size
			// 0.
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 49 * 21));
		}

		if (hasWrite)
		{
			long curQuedSizeId = pendingTracker.incTotalSize(writeSize);
			pendingTracker.incPacketCount();

			// The send time is stamped only when incTotalSize returns exactly this write's size.
			if (curQuedSizeId == writeSize)
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}

	}

	public synchronized void onWriteWriteRequest(final WriteListenerRequest writeRequest, long writeSize)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker == null)
		{
			return;
		}

		tracker.decRemaingSize(writeSize);

		lastTracker = tracker;
	}

	public synchronized void onCompleteWriteRequest(final WriteListenerRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		RTPResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker == null)
		{
			return;
		}

		tracker.decPacketCount();
		// When the last tracked packet completes, any remaining size the tracker still reports is
		// subtracted before the complete time is set.
		if (tracker.getPacketCount() == 0)
		{
			long remaining = tracker.getRemaining();
			if (remaining != 0)
				tracker.decRemaingSize(remaining);

			tracker.setCompleteTime(System.currentTimeMillis());
		}
	}

	// IResponseListener
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}
