package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * The class encapsulating the mapping of sessions to their VHostSessionHolder objects.
 */
public class VHostSessionMap 
{
	private IVHost vhost = null;
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	/** Creates an empty VHostSessionMap object. */
	public VHostSessionMap(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	/** Adds an id to the session map.
	 * 
	 * @param id	the ID to add to the session map
	 */
	public synchronized void addSession(Object id)
	{
		VHostSessionHolder vsh = new VHostSessionHolder();
		vsh.session = (BaseIoSession) id;
		vsh.vhost = this.vhost;
		sessionHolders.put(id, vsh);
	}

	/** Removes the id from the session map.
	 * 
	 * @param id	the ID to remove from the session map 
	 */
	public synchronized void removeSession(Object id)
	{
		VHostSessionHolder vsh = sessionHolders.remove(id);
		if(vsh != null && vsh.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(vsh.idleNotify);
		}
	}

	/**
	 * Notification of session open so that the appropriate idleNotify object is set
	 * @param id the session id
	 * @param protocol the protocol type
	 * @param client the client
	 */
	public synchronized void notifySessionOpen(Object id, int protocol, IClient client)
	{
		VHostSessionHolder vsh = sessionHolders.get(id);
		if(vsh != null && vsh.idleNotify == null)
		{
			IIdleNotify idleNotify = null;
			switch(protocol)
			{
			// rtmp
		    case 1: 
		    	idleNotify = new VHostSessionIdleRTMP(vsh);
		    	break;
			// http
		    case 3: 
		    case 32:
		    case 33: 
	    		idleNotify = new VHostSessionIdleHTTP(vsh);
		    	break;
			// http streamer
		    case 37: 
	    		idleNotify = new VHostSessionIdleHTTPStreamer(vsh);
		    	break;
		    case 16: 
	    		idleNotify = new VHostSessionIdleMediaCaster(vsh);
		    	break;
			// NetConnection
			case 17: 
	    		idleNotify = new VHostSessionIdleNetConnection(vsh);
		    	break;
			case 34: 
			case 38: 
	    		idleNotify = new VHostSessionIdleRTSP(vsh);
		    	break;
			case 40: 
	    		idleNotify = new VHostSessionIdleSIP(vsh);
		    	break;
			default:
				break;
			}
			
	    	synchronized(vsh)
	    	{
	    		vsh.client = (Client)client;
	    		vsh.protocol = protocol;
	    		vsh.idleNotify = idleNotify;
	    	}
	    	
	    	if(idleNotify != null)
	    	{
    			vhost.getIdleWorkers().registerIdleClient(idleNotify);
	    	}
		}
	}
	
	/** Returns the array of IDs in the session map
	 * 
	 * @return	the array of IDs in the session map
	 */
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	/** Returns the largest value of bytes waiting to be sent by any session
	 * 
	 * @return	the largest value of bytes waiting in any session
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long scheduledWriteMaxSessionBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if(scheduledWriteBytes > scheduledWriteMaxSessionBytes)
				{
					scheduledWriteMaxSessionBytes = scheduledWriteBytes;
				}
			}
		}
		
		return scheduledWriteMaxSessionBytes;
	}

	/** Returns the client id with the largest value of bytes waiting to be sent by any session
	 * 
	 * @return	the client id with the largest value of bytes waiting in any session
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int scheduledWriteMaxSessionClientId = 0;
		long scheduledWriteMaxSessionBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if(scheduledWriteBytes > scheduledWriteMaxSessionBytes)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.getChars("",39+92));
					if(info != null)
					{
						scheduledWriteMaxSessionClientId = info.getClientId();
					}
					else
					{
						scheduledWriteMaxSessionClientId = 0;
					}
					scheduledWriteMaxSessionBytes = scheduledWriteBytes;
				}
			}
		}
		
		return scheduledWriteMaxSessionClientId;
	}
	
	/** Returns the largest value of bytes waiting to be read by any session
	 * 
	 * @return	the largest value of bytes waiting to be read by any session
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long scheduledReadMaxSessionBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				long readBytes = session.getScheduledWriteBytes();
				if(readBytes > scheduledReadMaxSessionBytes)
				{
					scheduledReadMaxSessionBytes = readBytes;
				}
			}
		}
		
		return scheduledReadMaxSessionBytes;
	}

	/** Returns the count of sessions that have messages scheduled for write
	 * 
	 * @return	the count of sessions that have messages scheduled for write
	 */
	public long getScheduledWriteSessions()
	{
		long scheduledWriteSessions = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				if(session.getScheduledWriteRequests() > 0)
				{
					scheduledWriteSessions++;
				}
			}
		}
		
		return scheduledWriteSessions;
	}

	/** Returns the count of all messages scheduled to be written in all sessions
	 * 
	 * @return	the count of all messages scheduled to be written in all sessions
	 */
	public long getScheduledWriteRequests()
	{
		long scheduledWriteRequests = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteRequests += session.getScheduledWriteRequests();
			}
		}
		
		return scheduledWriteRequests;
	}

	/** Returns the count of all bytes scheduled to be written in all sessions
	 * 
	 * @return	the count of all bytes scheduled to be written in all sessions
	 */
	public long getScheduledWriteBytes()
	{
		long scheduledWriteBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				scheduledWriteBytes += session.getScheduledWriteBytes();
			}
		}

		return scheduledWriteBytes;
	}

	/** Returns the count of all bytes waiting to be read in all sessions
	 * 
	 * @return	the count of all bytes waiting to be read in all sessions
	 */
	public long getWaitingReadBytes()
	{
		long readBytes = 0;
		
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(sessionHolders.keySet());
		}
		if(sessions != null)
		{
			for(IoSession session : sessions)
			{
				readBytes += session.getScheduledWriteBytes();
			}
		}
		
		return readBytes;
	}

}
