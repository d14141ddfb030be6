package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registry of one vhost's streaming sessions. httpOriginIds shares the sessions monitor.
 * checkTimeout takes lock and then sessions, so code that needs both must take them in that order.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private List<IHTTPSessionNotify> sessionNotifiers = new ArrayList<IHTTPSessionNotify>();
	private IVHost vHost = null;
	private Object lock = new Object();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public Object getLock()
	{
		return lock;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	// keeps a requested numeric id that is not in use, else allocates a new one
	public String getNextSessionId(String sessionId)
	{
		// A requested id is kept only if it has 1 to 9 digits and no leading zero, so it stays at
		// or below 999999999 and fits the int parse used on release. Otherwise, or if the id is in
		// use, a new one is allocated.
		if (sessionId != null && sessionId.matches("[1-9][0-9]{0,8}") && getSession(sessionId) == null)
			return sessionId;
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized (sessions)
		{
			// The same origin id always maps to the same session id. Entries are never removed
			// from this map.
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				sessionId = Server.getInstance().getClientIdGenerator().getNextId() + "";
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized (sessions)
		{
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public void checkTimeout(long current)
	{
		// Timed-out sessions are removed under both locks but shut down afterwards, so shutdown
		// and listener calls never run while the registry locks are held.
		List<IHTTPStreamerSession> timedOut = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			synchronized (sessions)
			{
				Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
				while (iter.hasNext())
				{
					IHTTPStreamerSession httpSession = iter.next();
					if (httpSession.isTimeout(current))
					{
						iter.remove();
						timedOut.add(httpSession);
					}
				}
			}
		}

		for (IHTTPStreamerSession httpSession : timedOut)
		{
			IApplicationInstance appInstance = httpSession.getAppInstance();
			try
			{
				httpSession.shutdownLocked();
				httpSession.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("checkTimeout: " + e.toString());
			}
			notifySessionDestroy(appInstance, httpSession);

			// Origin ids stay mapped in httpOriginIds, so only non-origin ids go back to the
			// generator. A failed parse is ignored.
			if (!httpSession.isHTTPOrigin())
			{
				try
				{
					Server.getInstance().getClientIdGenerator().releaseId(Integer.parseInt(httpSession.getSessionId()));
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}

	public void addSessionListener(IHTTPSessionNotify listener)
	{
		synchronized (sessionNotifiers)
		{
			sessionNotifiers.add(listener);
		}
	}

	public void removeSessionListener(IHTTPSessionNotify listener)
	{
		synchronized (sessionNotifiers)
		{
			sessionNotifiers.remove(listener);
		}
	}

	/**
	 * Returns a snapshot, so listeners may add or remove themselves during a notification.
	 */
	private List<IHTTPSessionNotify> getSessionNotifiers()
	{
		synchronized (sessionNotifiers)
		{
			return new ArrayList<IHTTPSessionNotify>(sessionNotifiers);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		for (IHTTPSessionNotify notify : getSessionNotifiers())
			notify.notifyHTTPSessionCreate(httpSession.getAppInstance(), httpSession);
	}

	private void notifySessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// An exception from one listener skips the remaining listeners and the module callback. It
		// is logged, not rethrown.
		try
		{
			for (IHTTPSessionNotify notify : getSessionNotifiers())
				notify.notifyHTTPSessionDestroy(appInstance, httpSession);
			if (appInstance != null)
				appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
			if (httpSession instanceof IHTTPSessionNotify && appInstance != null)
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("notifySessionDestroy: " + e.toString());
		}
	}
}
