/*
 * Measures how a client's outbound writes move through the MINA write queue. A caller gets the
 * pending tracker from getPendingTracker. While it is set, each queued write adds its byte size
 * and one packet to it and is mapped by write ID. Progress events reduce the tracker's remaining
 * size, and completion removes the mapping and decrements the packet count. When the count reaches
 * zero, the completion time is recorded. onResponseWriteStop clears the pending tracker, so later
 * writes go to a new one.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.WriteListenerRequest;
import org.apache.mina.common.support.IWriteListener;

public class ClientWriteListener implements IWriteListener, IResponseListener {

	private IClient client = null;

	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	
	/**
	 * Limits the client ID mismatch message to once per listener.
	 */
	private boolean mismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(WriteListenerRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not tracked.
		if (pendingTracker != null)
		{
			boolean trackAllData = true;
			
			int sendByteSize = 0;
			Object msg = writeRequest.getMessage();
			if (msg instanceof ByteBuffer)
			{
				ByteBuffer bb = (ByteBuffer)msg;
				// For a raw buffer, its limit is taken as the size.
				sendByteSize = bb.limit();
			}
			else if (msg instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rm = (RtmpResponseMessage)msg;
				
				// For an RTMP message, the size is the value outputHeader returns for a null
				// target plus the body length.
				sendByteSize = RtmpResponseEncoder.outputHeader(rm, null);
				sendByteSize += rm.getBodyLength();
							
				int mid = rm.getClientId();
				if (mid == client.getClientId())
				{
					// Tagging the request with this client's ID lets the write and complete
					// callbacks skip requests that belong to other clients.
					writeRequest.setClientId(client.getClientId());
				}
				else
				{
					// A message for a different client is neither counted nor mapped.
					trackAllData = false;
					if (!mismatchLogged)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.getChars("", 31 - 26)+mid+Base64.getChars("", 34 - 15)+client.getClientId()+FileChunk.replace(102 + 109,"")+client.getProtocol());
						mismatchLogged = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.getChars("", -22 - 7));
			}
			
			if (trackAllData)
			{
				long totalSize = pendingTracker.incTotalSize(sendByteSize);
				pendingTracker.incPacketCount();
				// The send time is set only when the total returned equals this write's own size.
				if (totalSize == sendByteSize)
					pendingTracker.setSendTime(System.currentTimeMillis());
				
				trackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
			}
			
		}
	}
	
	public void onWriteWriteRequest(WriteListenerRequest writeRequest, long writeSize)
	{
		long mw = writeRequest.getWriteId();		
		if (mw < 0)
			return;

		int mc = writeRequest.getClientId();
		// A negative client ID means the request was never tagged, so it is still matched by write
		// ID alone.
		if (mc >= 0 && mc != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackers.get(new Long(mw));
		if (tracker != null)
		{
			tracker.decRemaingSize(writeSize);
			// The tracker of the most recent progress event is the one that getLastTracker
			// returns.
			lastTracker = tracker;
		}
	}

	public synchronized  void onCompleteWriteRequest(WriteListenerRequest writeRequest)
	{
		long mw = writeRequest.getWriteId();
		if (mw < 0)
			return;

		int mc = writeRequest.getClientId();
		if (mc >= 0 && mc != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackers.remove(new Long(mw));
		if (tracker != null)
		{
			tracker.decPacketCount();
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				// When the last packet completes, any non-zero remaining amount is passed to
				// decRemaingSize before the completion time is stamped.
				if (remaining != 0) {
					tracker.decRemaingSize(remaining);
				}
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
		
	}
		
	public synchronized void onResponseWriteStart(RtmpResponseMessage rm)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage rm)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker() {
		return lastTracker;
	}
	
	/**
	 * A new tracker is created on the first call after a stop; later calls within the same
	 * response share that instance.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
	
}
