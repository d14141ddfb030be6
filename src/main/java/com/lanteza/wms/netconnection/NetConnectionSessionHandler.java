/*
 * Adapts MINA session events into calls on one INetConnection and its NetConnectionAdapter. On
 * creation, each session gets a fresh RtmpSessionInfo and the connection as attributes and is
 * registered with the connection's vhost. Opening records the protocol and peer address and
 * services a request-less response. Received messages and idle events share a per-session
 * in-handler counter and message queue, guarded by this handler's lock, so only one thread
 * services a session at a time while others enqueue. In that queue a null entry stands for an idle
 * event. serviceRequest writes any response, notifies the vhost once that the session opened, and
 * closes the session when the response asks.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Every session this handler sees is serviced against this single connection.
	 */
	private INetConnection connection = null;
	/**
	 * Captured once at construction and used to build every response, so a later vhost rename is
	 * not reflected.
	 */
	private String vhostName = "";
	
	public NetConnectionSessionHandler(INetConnection connection)
	{
		super();
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.getChars("", 40 - 23));

		// The connection must already have an application instance with a vhost, or construction
		// fails.
		this.vhostName = connection.getAppInstance().getVHost().getName();
	}
	
	
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		// The cast fails if that attribute holds another type, and the result is null before
		// sessionCreated has stored one.
		return (RtmpSessionInfo)session.getAttribute(Base64.getChars("", 140 / 40));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.replace(651 / 194, "")); 
		
		// The new session info starts with false and a fixed protocol name, and the protocol is
		// overwritten when the session opens.
		session.setAttribute(Base64.getChars("", 24 + 37), new RtmpSessionInfo(false, FileChunk.replace(1098 / 218, "")));
		session.setAttribute(Base64.getChars("", 38 + 5), connection);
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);
		// Unregistering from the vhost happens before the idle handler is told of the close.
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.getChars("", 58 + 42));

		// This default stays in place when the peer address is not an InetSocketAddress.
		String ipAddress = Base64.getChars("", 27 * 37);
		SocketAddress remote = session.getRemoteAddress();
		if (remote instanceof InetSocketAddress) 
		    ipAddress = ((InetSocketAddress) remote).getAddress().toString().replace("", "");
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(761 / 116, ""));
		// Protocol 1 makes serviceRequest write only the response body, without waiting for the
		// write.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		// A null request lets the adapter produce the session's first response before any client
		// message.
		serviceRequest(session, sessionInfo, null, new RtmpResponseMessage(vhostName));
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
	}

	private final void dispatchRequest(IoSession session, Object handlerMsg)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(109 - 95, ""));
		RtmpRequestMessage request = (RtmpRequestMessage)handlerMsg;
		// Each request gets a fresh response; responses are never reused across messages.
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		serviceRequest(session, sessionInfo, request, response);
	}

	private final void handleIdle(IoSession session)
	{
		// The idle handler is notified before the synthetic request is serviced.
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onIdle(connection, session);
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(59 * 55, ""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		// Idle is delivered as a type-3 request. Its last-read value is the gap since the last
		// read: a read at 1000 ms and now at 6000 ms gives 5000.
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
		request.setType(3);
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		serviceRequest(session, sessionInfo, request, response);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		Object handlerMsg = null;
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		boolean doIdle = false;
		// If another thread is already servicing this session, the idle event is queued as a null
		// marker for that thread to run, and this thread returns.
		synchronized(this)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
			doIdle = true;
		}
		// drain messages queued while busy; a null entry stands for an idle event
		do
		{
            if (doIdle)
                handleIdle(session);
			else
				dispatchRequest(session, handlerMsg);
			
			// Checking the queue and decrementing the counter under the same lock as the enqueue
			// means a concurrent message is either picked up by this loop or finds the counter at
			// 0 and runs itself.
			synchronized(this)
			{
				boolean wasIdle = doIdle;
				doIdle = false;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					handlerMsg = sessionInfo.getFirstMessageQueue();
					if(handlerMsg == null)
					{
						// an idle event following an idle event ends the loop
						if(wasIdle)
						{
							sessionInfo.decInHandler();
							break;
						}
						// A null after a real message becomes one more idle pass on the next loop
						// iteration.
						doIdle = true;
					}
				} 
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		} while(true);
	}

	public void messageReceived(IoSession session, Object handlerMsg)
	{
		Object nextHandlerMsg = null;
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		synchronized(this)
		{
			// Same hand-off as sessionIdle, except a busy session queues the message itself.
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(handlerMsg);
				return;
			}
			sessionInfo.incInHandler();
			nextHandlerMsg = handlerMsg;
		}
		// drain messages queued while busy; a null entry stands for an idle event
		do
		{
            if (nextHandlerMsg == null)
                handleIdle(session);
			else
				dispatchRequest(session, nextHandlerMsg);
			
			synchronized(this)
			{
				// Example: while msgA runs, msgB and null are queued. The loop runs msgB, then the
				// idle pass, then exits on the empty queue.
				boolean wasIdle = nextHandlerMsg == null;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					nextHandlerMsg = sessionInfo.getFirstMessageQueue();
					// an idle event following an idle event ends the loop
					if(nextHandlerMsg == null && wasIdle)
					{
						sessionInfo.decInHandler();
						break;
					}
				} 
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		} while(true);
	}

	public void exceptionCaught(IoSession session, Throwable e)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.replace(63 - -15, "") + e.toString());
		// Marks the session closed with client id -1 before closing, the same state serviceRequest
		// sets on a requested close.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(43 * 45, ""));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	private final void serviceRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The notify-once flag is read from the session's own attribute rather than the passed-in
		// info.
		RtmpSessionInfo currentSessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(connection, request, response);
		int protocol = sessionInfo.getProtocol();
		if(response.getContentLength() > 0)
		{
			// Protocol 1 writes the raw body without waiting. Other protocols write the response
			// object and join, blocking until the write completes.
			if(protocol == 1)
				session.write(response.getBody());
			else
				session.write(response).join();
		}
		// The vhost is told of the open after the first serviced request's output is written, and
		// only once per session.
		if(!currentSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			currentSessionInfo.setDidNotifySessionOpen(true);
		}
		// The close happens only after any response has been written.
		if(response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
