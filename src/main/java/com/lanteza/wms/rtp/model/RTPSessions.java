/*
 * Keeps one vhost's RTP sessions in a map keyed by session id and tells registered listeners when
 * sessions are created or destroyed. Ids come from the server-wide client id generator, and
 * removal hands them back to it. The map and the listener list each use their own lock, and
 * notifications run on a copy of the list outside that lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * Only draws an id; nothing is stored until addSession is called with a session that carries
	 * it.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	/**
	 * Returns a snapshot, so later map changes do not show in the list.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized (sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}
	
	public void releaseSessionId(String sessionId)
	{
		// Ids that are not numeric, or are negative, are ignored instead of released.
		int iSessionId = -1;
		try
		{
			iSessionId = Integer.parseInt(sessionId);
		}
		catch(Exception e) 
		{ 
		}
		if(iSessionId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(iSessionId);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		
		synchronized (sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
			
		return rtpSession;
	}
	
	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		
		synchronized (sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		
		// The id is released whether or not a session was mapped under it.
		releaseSessionId(sessionId);

		return rtpSession;
	}
	
	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession session = null;
		
		synchronized (sessions)
		{
			session = sessions.remove(rtpSession.getSessionId());
		}
		
		releaseSessionId(rtpSession.getSessionId());

		return session;
	}

	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized (sessions)
		{
			// The session is tied to this vhost, and an existing entry with the same id is
			// replaced.
			rtpSession.setVHost(this.vHost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}
		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionNotifiers)
		{
			sessionNotifiers.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionNotifiers)
		{
			sessionNotifiers.remove(listener);
		}
	}
	
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			// Listeners and the application module are guarded separately, so a failure in one
			// still lets the other run; a null appInstance is caught and logged.
			notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.replace(37 + 93, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.replace(257 / 72, "") + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.replace(605 / 97, "") + e.toString());
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.getChars("", 121 + 118) + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> notifiersCopy = null;
		synchronized (sessionNotifiers)
		{
			// Iterating a copy lets listeners add or remove listeners inside a callback and keeps
			// the lock free while they run; an exception from one listener stops the rest.
			notifiersCopy = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for (IRTPSessionNotify notify : notifiersCopy)
			notify.onRTPSessionCreate(rtpSession);
	}
	
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> notifiersCopy = null;
		synchronized (sessionNotifiers)
		{
			notifiersCopy = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for (IRTPSessionNotify notify : notifiersCopy)
			notify.onRTPSessionDestroy(rtpSession);
	}
}
