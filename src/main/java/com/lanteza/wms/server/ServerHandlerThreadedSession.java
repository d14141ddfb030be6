/*
 * Serialises a session's handler events through an executor. addEvent appends to a FIFO list under
 * a lock and submits this object to the executor only when no run is pending; run drains the list
 * and calls the matching ServerHandler method for each event. scheduled is set and cleared under
 * the same lock as the list, so at most one run works through a session's events at a time, and
 * they reach the handler in arrival order. The protocol value decides, through isThreaded, whether
 * callers queue events here at all.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;	
	private ServerHandler handler = null;
	private Executor executor = null;	
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

    public boolean isThreaded()
    {
    	// Protocols 1, 16 and 17 are queued. The initial 0 and any other code are handled inline
    	// by the caller.
    	return (protocol == 1 || protocol == 16 || protocol == 17);
    }
    
    public boolean isProtocolUnknown()
    {
    	return (protocol == 0);
    }
    
    public void setProtocol(int p)
    {
    	protocol = p;
    }
    
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{		
		synchronized(lock)
		{
			boolean discard = false;
			
			// consecutive idle events are collapsed into one
			if(type == 5 &&
					events.size() > 0)
				discard = events.getLast().getType() == 5;
			
			if(!discard)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				// Submits only when no run is active or pending. Otherwise the running loop will
				// still poll this event, because it rechecks the list under the lock before it
				// stops.
				if(!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}				
			}
		}		
	}
	
	public void run() {
					
		while(true)
		{
			ServerHandlerEvent event = null;			
			synchronized(lock)
			{
				event = events.poll();
				// Clearing scheduled while still holding the lock means any addEvent that follows
				// sees false and submits a new run, so no event is left in the list unprocessed.
				if(event == null)
				{
					scheduled = false;
					break;
				}
			}
			
			// The handler is called outside the lock, so addEvent is not blocked while an event is
			// being processed.
			try
			{
				switch(event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch(Exception e)
			{
	    		 // A failing handler call is logged at debug level, and the loop moves on to the
	    		 // next event instead of ending the run.
	    		 WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.replace(-37 - -39, "")+ e.toString());
			}
			
		}
	}
}
