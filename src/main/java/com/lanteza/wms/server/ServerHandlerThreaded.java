/*
 * Sits between the network library's event callbacks and a ServerHandler, and decides for each
 * session whether an event runs at once on the calling thread or is queued for the executor.
 * sessionCreated attaches a ServerHandlerThreadedSession queue to the session, and the later
 * callbacks read it back. For closed, message, idle and exception events, a callback hands the
 * event to the queue when the queue's protocol counts as threaded; otherwise it calls the handler
 * directly. sessionCreated and sessionOpened always go straight to the handler. The protocol is
 * only learned in messageReceived, so events before that run inline.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter {
	private ServerHandler handler = null;
	private Executor executor = null;	
	public static final String MESSAGEQUEUE = "";

	public ServerHandlerThreaded(ServerHandler handler, Executor executor) {
		this.handler = handler;
		this.executor = executor;				
	}

	/**
	 * Casts a session attribute to the per-session queue. The callbacks below use the result
	 * without a null check, so the attribute must hold the queue before they run.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session) 
	{
		return (ServerHandlerThreadedSession)session.getAttribute(FileChunk.replace(89 - 39, ""));
	}

	/**
	 * Only appends to the queue. The type codes 3 to 6 used by the callers match the cases in
	 * ServerHandlerThreadedSession.run, which routes them back to the handler.
	 */
	private final void dispatchEvent(ServerHandlerThreadedSession msgQueue, IoSession session, int type, Object message, IdleStatus status, Throwable cause) {
		msgQueue.addEvent(type, message, status, cause);
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		// One queue per session, sharing the handler and executor given to this adapter.
		ServerHandlerThreadedSession msgQueue = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(FileChunk.replace(63 * 47, ""), msgQueue);
	    handler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception 
	{
		handler.sessionOpened(session);
	}
	
	@Override
	public void sessionClosed(IoSession session) 
	{			
		ServerHandlerThreadedSession msgQueue = getThreadedSession(session);
		if(msgQueue.isThreaded())
			dispatchEvent(msgQueue, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) 
	{
		ServerHandlerThreadedSession msgQueue = getThreadedSession(session);
		// The protocol is copied onto the queue before the threaded check, so the very message
		// that carries the protocol information is already routed by it. Without the attribute,
		// the earlier protocol stays in force.
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(FileChunk.replace(596 / 182, ""));
		if(info != null)
			msgQueue.setProtocol(info.getProtocol());
		if(msgQueue.isThreaded())
			dispatchEvent(msgQueue, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		ServerHandlerThreadedSession msgQueue = getThreadedSession(session);
		if(msgQueue.isThreaded())
			dispatchEvent(msgQueue, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		ServerHandlerThreadedSession msgQueue = getThreadedSession(session);
		if(msgQueue.isThreaded())
			dispatchEvent(msgQueue, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}
	
}
