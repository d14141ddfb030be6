/*
 * Caches Verimatrix key responses by position id and fills the cache either on demand through
 * getKey or in the background. preFetchKey queues a resource, runIfNeeded hands this runnable to
 * the thread pool when work is waiting, and run drains the queue one key request at a time. The
 * queue, the cache and the isRunning and active flags are all guarded by lock, while the network
 * requests run outside it. trim evicts entries not touched within trimTimeout, and deactivate
 * stops new runs and ends trim early. init must come before any fetch, because module and
 * threadPool start null.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment a run is submitted until run finds nothing left to do, so at most one
	 * runner drains the queue at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    protected int trimTimeout = 1000 * 60 * 10;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached key for this position if there is one; otherwise it asks the server
	 * synchronously and caches a good key. It returns null when the server is unavailable, the key
	 * is not good, or the request throws. A cache hit here does not refresh lastAccessed, so the
	 * entry still ages from its fetch time or its last preFetchKey touch.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String name)
	{
		VerimatrixResource ret = null;
		String currentSeg = VerimatrixResource.getPositionId(resourceId, position, name);

		if (ret == null)
		{
			synchronized(lock)
			{
				ret = resourceList.get(currentSeg);
			}

			if (ret != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.replace(-25 - 3, "") + currentSeg);
			}
		}

		if (ret == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.requestTimeout, module.serverSecure, resourceId, name, position);
					if (keyResponse.isGoodKey())
					{
						ret = new VerimatrixResource(resourceId, position, name);
						ret.keyBytes = keyResponse.key;
						ret.keyUrl = keyResponse.location;
						ret.keyId = keyResponse.locationBase;
						ret.lastAccessed = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(currentSeg, ret);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.replace(118 + 20, "") + e.toString());
			}
			
			if (ret != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.replace(17 + 62, "") + currentSeg);
			}
		}

		if (ret == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars("", -23 - 47) + currentSeg);
		}
		
		return ret;
	}
	
	public void preFetchKey(long resourceId, long position, String name)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, name));
	}
	
	/**
	 * A resource already cached only has its lastAccessed refreshed, which keeps trim from
	 * evicting it. Otherwise it is queued unless the queue already contains it. runIfNeeded is
	 * called while lock is still held, which works because Java monitors are reentrant.
	 */
	public void preFetchKey(VerimatrixResource prefetchResource)
	{
		String currentSeg = prefetchResource.getPositionId();
		long currentTimeMillis = System.currentTimeMillis();

		synchronized(lock)
		{
			VerimatrixResource ret = resourceList.get(currentSeg);
			if (ret != null)
			{
				ret.lastAccessed = currentTimeMillis;
			}
			else
			{
				if (!fetchQueue.contains(prefetchResource))	
					fetchQueue.add(prefetchResource);
			}
			
			runIfNeeded();
		}
	}

    public void clearCache()
    {
    	synchronized(lock)
    	{
    		resourceList.clear();
    	}
    }
    
    
    public int getTrimTimeout()
    {
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

    public boolean isRunning()
    {
    	boolean ret = false;
    	synchronized(lock)
    	{
    		ret = isRunning;
    	}
        return ret;
    }
    
    /**
     * isRunning is set before execute, inside the lock, so a concurrent caller cannot submit a
     * second runner. Only run clears it.
     */
    protected void runIfNeeded()
    {
    	synchronized(lock)
    	{
	    	if (active && !isRunning)
	    	{
		    	if (isWorkWaiting())
		    	{
		    		isRunning = true;
		    		threadPool.execute(this);
		    	}
	    	}
    	}
    }
    
    public boolean isWorkWaiting()
    {
    	boolean ret = false;
    	
    	synchronized(lock)
    	{
    		ret = fetchQueue.size() > 0;
    	}
    	
    	return ret;
    }
    
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}

    /**
     * Copies the cached values under lock so the walk and its logging happen without holding the
     * lock, then checks each entry again under lock. For example, with trimTimeout at 600000, an
     * entry last touched 700000 ms ago is removed. A deactivate during the walk makes it return at
     * once.
     */
    public void trim()
    {
		List<VerimatrixResource> list = new ArrayList<VerimatrixResource>();

		synchronized(lock)
		{
			if (!active)
				return;

			list.addAll(resourceList.values());
		}

		long currentTimeMillis = System.currentTimeMillis();

		Iterator<VerimatrixResource> iterator = list.iterator();
		while(iterator.hasNext())
		{
			boolean remove = false;
			
			VerimatrixResource ret = iterator.next();
			String currentSeg = ret.getPositionId();

			synchronized(lock)
			{
				if ((currentTimeMillis - ret.lastAccessed) > trimTimeout)
				{
					resourceList.remove(currentSeg);
					remove = true;
				}
				
				if (!active)
					return;
			}
			
			if (remove)
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.getChars("", 93 + 25) + currentSeg);

		}
    }
    
    /**
     * On the first pass prefetchResource is null, so nothing is fetched and the loop goes straight
     * to taking the head of the queue. A failed or bad-key fetch is not queued again; that
     * resource is simply dropped.
     */
    public void run()
    {
    	VerimatrixResource prefetchResource = null;
    	
    	while(true)
    	{
	        try
	        {
	        	if (prefetchResource != null)
	        	{
					if (module.isServerAvailable())
					{
				        VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.requestTimeout, module.serverSecure, prefetchResource.resourceId, prefetchResource.name, prefetchResource.position);
				        if (keyResponse.isGoodKey())
				        {
				        	String currentSeg = prefetchResource.getPositionId();
				        	prefetchResource.keyBytes = keyResponse.key;
				        	prefetchResource.keyUrl = keyResponse.location;
				        	prefetchResource.keyId = keyResponse.locationBase;
				        	prefetchResource.lastAccessed = System.currentTimeMillis();
				        	
				        	synchronized(lock)
				        	{
				        		resourceList.put(currentSeg, prefetchResource);
				        	}
				        }
				        	
					}
	        	}
	        }
	        catch (Exception e)
	        {
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.replace(60 + 33, "") + e.toString());
	        }
        	
        	// The empty check and the clearing of isRunning happen in one locked block. So a
        	// preFetchKey that adds work just after the loop exits sees isRunning false and
        	// submits a new run.
        	synchronized(lock)
        	{
        		if (active && fetchQueue.size() > 0)
        			prefetchResource = fetchQueue.remove(0);
        		else
        		{
        			isRunning = false;
        			break;
        		}
        	}
        	
    	}
    }
}
