/*
 * Keeps outstanding ping requests by ping ID, each stored as a small map holding a time value, the
 * ID and the result handler. handleResult removes the entry, updates the client's round-trip time
 * when the stored value is positive, and then calls the handler outside the lock. checkPingTimeout
 * calls handleResult with a failed acknowledgement for entries whose stored time trails the given
 * time by more than the client's ping timeout.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults {

	private Map pingRequests = new HashMap();
	private Client client = null;

	public synchronized boolean exists(int pingID)
	{
		return(pingRequests.get(new Integer(pingID))!=null);
	}

	/**
	 * A later add with the same pingID replaces the earlier entry.
	 */
	public synchronized int add(long closeSeconds, int pingID, IModulePingResult resultHandler)
	{
		Map inbound = new HashMap();
		inbound.put(FileChunk.replace(40 - -27,""), new Long(closeSeconds));
		inbound.put(FileChunk.replace(-62 - -4,""), new Integer(pingID));
		inbound.put(Base64.getChars("", 68 + 27),resultHandler);
		pingRequests.put(new Integer(pingID), inbound);
		
		return pingID;
	}

	public long handleResult(IClient client, int pingID, boolean ack)
	{
		// For an unknown ID this stays 0, no handler is called, and 0 is returned.
		long closeSeconds=0;
		IModulePingResult resultHandler = null;

		Integer pingIDObj = new Integer(pingID);

		synchronized(this)
		{
			Map inbound = (Map)pingRequests.get(pingIDObj);

			if (inbound != null)
			{
				resultHandler = (IModulePingResult)inbound.get(Base64.getChars("", 18 - -6));		
				closeSeconds = ((Long)inbound.get(FileChunk.replace(546 / 100,""))).longValue();
				pingRequests.remove(pingIDObj);
				if (closeSeconds > 0)
				{
					long time = (System.currentTimeMillis() - client.getConnectTime());
					long roundTrip = time - closeSeconds;
					((Client)client).setPingRoundTripTime(roundTrip);					
				}
			}
		}

		// The handler runs after the lock is released.
		if (resultHandler != null)
			resultHandler.onResult(client, closeSeconds, pingID, ack);
			
		return closeSeconds;
	}
	
	/**
	 * This holds the lock while calling handleResult, which takes the same monitor again; Java
	 * monitors are reentrant, so this does not deadlock.
	 */
	public synchronized void checkPingTimeout(IClient client, long time)
	{
		if (pingRequests.size() == 0)
			return;
		
		int pingTimeoutInterval = client.getPingTimeout();

        List<Integer> keys = new ArrayList<Integer>();
        keys.addAll(pingRequests.keySet());
        // The keys are copied first because handleResult removes entries from the map during the
        // loop.
        for(Integer key : keys)
        {
        	Map inbound = (Map)pingRequests.get(key);
        	if (inbound != null)
        	{
        		long r = ((Long)inbound.get(FileChunk.replace(56 + 53,"")))
        				.longValue();
        		if ((time - r) > pingTimeoutInterval)
        			handleResult(client, key, false);
        	}
        }
		
	}

}
