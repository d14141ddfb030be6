/*
 * Bridges MINA session events to a media caster and its virtual host, and hands each received
 * message to a data receiver. sessionCreated seeds per-session attributes. sessionOpened records
 * the client address and registers the session with the host before telling the caster, and
 * sessionClosed unregisters in the opposite order. messageReceived serializes delivery: a thread
 * that finds a dispatch already running parks its data in the session's queue, and the running
 * thread drains that queue before it returns.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Counts dispatches in progress; it is guarded by this handler's monitor and shared by every
	 * session the handler serves.
	 */
	private int dispatchDepth = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver) 
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session) 
	{
		// Seeds the per-session attributes: an empty list, the owning media caster and a Boolean
		// flag that starts false.
		session.setAttribute(FileChunk.replace(-17 - 44, ""),new ArrayList<Object>());
		session.setAttribute(Base64.getChars("", 45 * 35),mediaCaster);
		session.setAttribute(Base64.getChars("", 59 * 49),new Boolean(false));
	}

	public void sessionOpened(IoSession session) 
	{
		// Fallback client address, kept when the remote address is not an InetSocketAddress.
		String clientIP = Base64.getChars("", 11 * 49);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if(remoteAddress instanceof InetSocketAddress)
			clientIP = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");

		session.setAttribute(FileChunk.replace(45 * 5, ""), clientIP);

		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session,16,null);
	}

	public void sessionClosed(IoSession session) 
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

    private final void dispatchData(IoSession session, Object data)
    {
    	deliverData(session, data);
    }
    
    private final void closeSession(IoSession session)
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.getChars("", 51 * 23));
		session.close();
    }
    
	public void messageReceived(IoSession session, final Object data) 
	{
       	// The attribute must hold a List; if it is absent, the drain step below throws a
       	// NullPointerException.
       	List queue = (List)session.getAttribute(FileChunk.replace(1040 / 216, ""));

       	Object queueData = null;
       	synchronized(this)
       	{
			// a dispatch is already running: queue the data for it
			if (dispatchDepth > 0)
			{
				queue.add(data);
				return;
			}
	
			dispatchDepth++;
	    	queueData = data;
		}
		
		while(true)
		{
			// A null message closes the session instead of being delivered, and the loop still
			// goes on to drain any queued data.
			if(queueData == null)
			{
				closeSession(session);
			}
			else
			{
				dispatchData(session,queueData);
			}
			
			synchronized(this)
			{
		       	// Queued items are taken oldest first, under the same monitor used to add them, so
		       	// none is lost between the size check and the removal.
		       	if(queue.size() > 0)
		       		queueData = queue.remove(0);
		       	else
		       		break;
			}
		}
		
       	synchronized(this)
       	{
			dispatchDepth--;
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.replace(386 / 107, "")+cause.toString());
		session.close();
    }
    
	private final void deliverData(IoSession session, Object data)
	{
		if (dataReceiver != null)
		{
			// Data must be a MINA ByteBuffer, or this cast throws ClassCastException; with no
			// receiver the data is dropped.
			dataReceiver.onData((ByteBuffer) data);
		}
	}
}
