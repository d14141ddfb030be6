/*
 * Keeps one process-wide map from a session id string to the network sessions registered under it.
 * Both static methods lock the map while changing it and log the list size afterwards.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly when the class loads; both static methods go through this one instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>>	sessions 		= new HashMap<String, List<IoSession>>();
	
	public static void addSession(String sessionId, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> ioSessionList = instance.sessions.get(sessionId);
			if (ioSessionList == null)
			{
				ioSessionList = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, ioSessionList);
			}
			// The same IoSession can be added twice under one id, because the list does not check
			// for duplicates.
			ioSessionList.add(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.replace(53*19, "")+sessionId+FileChunk.replace(139/32, "")+ioSessionList.size());
		}
	}
	
	public static void removeSession(String sessionId, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> ioSessionList = instance.sessions.get(sessionId);
			// Removing under an unknown id still creates an empty entry. Lists are never taken out
			// of the map, even when they become empty.
			if (ioSessionList == null)
			{
				ioSessionList = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, ioSessionList);
			}
			// Removes one occurrence only; result is false when the session was not in the list.
			boolean result = ioSessionList.remove(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.replace(43*3, "")+sessionId+Base64.getChars("",-37- -2)+ioSessionList.size()+""+result);
		}
	}
}
