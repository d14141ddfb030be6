/*
 * Keeps the pings that are still awaiting a reply, keyed by ping id; each entry is a small map
 * holding the send timestamp, the id and a callback. add records an entry, and adding an id
 * already present replaces the earlier entry. handleResult removes an entry and calls its callback
 * outside the lock. checkPingTimeout reports entries older than 12000 ms as failed through
 * handleResult.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionPingResult
{
    private Map pendingPings = new HashMap();
    
    public synchronized boolean exists(int ping_id)
    {
    	return pendingPings.get(new Integer(ping_id))!=null;
    }
    
	public synchronized int add(long ts, int ping_id, INetConnectionPingResult ping_result)
	{
		Map attribs = new HashMap();
		attribs.put(Base64.getChars("smkaSado",656/217), new Long(ts));
		attribs.put(FileChunk.replace(14+87, "5/)/\0."), new Integer(ping_id));
		attribs.put(Base64.getChars("%=*/7(\u0012<5",57*47), ping_result);
		pendingPings.put(new Integer(ping_id), attribs);
		return ping_id;
	}
	
	/**
	 * Returns the stored send timestamp, or 0 when the id is unknown (already answered or already
	 * timed out); in that case no callback runs.
	 */
	public long handleResult(INetConnection conn, int ping_id, boolean success)
	{
		INetConnectionPingResult connPingResult = null;
		long pingTime = 0;
		
		Integer pingIdx = new Integer(ping_id);
		synchronized(this) {
			Map attribs = (Map)pendingPings.get(pingIdx);
			if (attribs != null)
			{
				connPingResult = (INetConnectionPingResult)attribs.get(Base64.getChars("`vg`zcW{p",8-(-42)));
				pingTime	  = ((Long)attribs.get(Base64.getChars("~f~vFzyp",122-108))).longValue();				
				pendingPings.remove(pingIdx);
			}
		}

		if (connPingResult != null)
			connPingResult.onResult(conn, pingTime, ping_id, success);
		
		return pingTime;
	}
	
    public synchronized void checkPingTimeout(INetConnection conn, long now)
    {
    	if (pendingPings.size() == 0)
    		return;
    	
        // The keys are copied first because handleResult removes entries while the loop runs; the
        // lock is reentrant, so the nested synchronized call is allowed.
        Iterator iterator = new ArrayList<Integer>(pendingPings.keySet()).iterator();
        while (iterator.hasNext()) 
        {
        	Integer ping_id = (Integer)iterator.next();
        	Map attribs = (Map)pendingPings.get(ping_id);
            // A missing entry yields ts = now, a difference of 0, so it never times out; with ts
            // 1000 and now 13500 the difference is 12500, and the ping fails.
            long ts = (attribs != null?((Long)attribs.get(Base64.getChars("bzzrB~u|",74+104))).longValue():now);
            // pings unanswered for more than 12 seconds count as failed
           	if (now-ts > 12000)
        	   handleResult(conn, ping_id, false);
        }
    }
}
