/*
 * Per-virtual-host HTTP streamer context that owns the session collection, a random GUID used to
 * derive per-stream keys, and idle-driven session timeouts. After init registers it as an idle
 * client, onIdle calls are throttled and at most one worker at a time runs session timeout checks
 * on the handler thread pool. shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify, IHTTPStreamerContext
{
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	private int idleThreshold = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		// Read once into a local so the null check and the call use the same reference.
		HTTPStreamerSessions sessions = this.sessions;
		if (sessions != null)
		{
			sessions.doWatchdog();
		}
	}
	
	public HTTPStreamerContext(IVHost vHost)
	{
		this.vHost = vHost;
		sessions = new HTTPStreamerSessions(vHost);
		
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized(guid)
		{
			return guid;
		}
	}

	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] encKey = null;
		
		// The key depends on the GUID, so keys derived after regenerateGuid differ from earlier
		// ones; the 16 copied bytes are the whole MD5 digest, and a null hash gives a null key.
		String keyStr = getGuid()+""+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		
		byte[] hashBytes = MD5DigestUtils.generateHashBytes(keyStr);
		if (hashBytes != null)
		{
			encKey = new byte[16];
			System.arraycopy(hashBytes, 0, encKey, 0, encKey.length);
		}
		
		return encKey;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long idleTime)
	{
		// The first call always passes; after that at least idleThreshold must pass since the last
		// dispatch: last 1000, then 1400 is skipped and 1500 dispatches.
		if (lastIdleTime == -1 || idleTime-lastIdleTime >= idleThreshold)
		{
			boolean idleWorkerInit = false;
			// The busy flag, checked and set under idleLock, keeps a second worker from being
			// queued while one runs; lastIdleTime moves only on dispatch, so skipped calls retry
			// later.
			synchronized(idleLock)
			{
				if (!idleWorker.busy)
				{
					idleWorker.busy = true;
					idleWorker.idleTime = idleTime;
					idleWorkerInit = true;
				}
			}
			
			if (idleWorkerInit)
			{
				lastIdleTime = idleTime;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean busy = false;
		long idleTime = -1;

		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.getChars("", 33+83)+e.toString());
			}
			
			// Cleared even after an exception, so later idle calls can dispatch again.
			synchronized(idleLock)
			{
				busy = false;
			}
		}
	}
}
