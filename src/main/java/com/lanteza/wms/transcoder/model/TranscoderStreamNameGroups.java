/*
 * Holds a set of stream name groups keyed by name, guarded by one lock that is also handed to each
 * group when it is added. init copies the groups, initializes each one, sends every group that
 * already has members and is fully ready, and passes the groups that have members but are not
 * ready to a daemon DelayStart thread that polls them. shutdown asks that thread to stop by
 * clearing its running flag, then shuts every group down. The accessors copy keys or values out
 * under the lock, so callers can iterate without holding it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * The same monitor is passed to every added group through setLock, so changes to the
	 * collection and to the groups all serialize on it.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<>();

	protected DelayStart delayStart = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// The groups are copied under the lock so that each group's init and send run without
		// holding it.
		List<TranscoderStreamNameGroup> namedGroups = new ArrayList<>();
		synchronized(lock)
		{
			namedGroups.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> pendingGroups = new ArrayList<>();

		Iterator<TranscoderStreamNameGroup> nameGroupsIt = namedGroups.iterator();
		while(nameGroupsIt.hasNext())
		{
			TranscoderStreamNameGroup streamNameGroup = nameGroupsIt.next();
			streamNameGroup.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			streamNameGroup.checkRediness(rediness);

			// A group with no members is neither sent nor queued, so it is dropped from start-up
			// handling.
			if(streamNameGroup.getMemberCount()>0)
			{
				if (rediness.isComplete())
					streamNameGroup.send(liveStreamTranscoder);
				else
					pendingGroups.add(streamNameGroup);
			}
		}

		// The thread is created only when at least one group is pending; otherwise delayStart
		// stays null.
		if (pendingGroups.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(Base64.getChars("", 71 + 35) + liveStreamTranscoder.getContextStr() + "");
			delayStart.setDaemon(true);
			
			delayStart.pendingGroups = pendingGroups;
			// The timeout counts from the moment the transcoding session has processed enough
			// packets, not from when the thread starts.
			delayStart.startTimeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
	}

	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// Clearing running only asks the thread to stop, and it exits at its next check; shutdown
		// does not wait for it before shutting the groups down.
		if (delayStart != null)
			delayStart.running = false;
		
		delayStart = null;
		
		List<TranscoderStreamNameGroup> namedGroups = new ArrayList<>();
		synchronized(lock)
		{
			namedGroups.addAll(members.values());
		}
		
		Iterator<TranscoderStreamNameGroup> nameGroupsIt = namedGroups.iterator();
		while(nameGroupsIt.hasNext())
		{
			TranscoderStreamNameGroup streamNameGroup = nameGroupsIt.next();
			streamNameGroup.shutdown(liveStreamTranscoder);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		synchronized (lock)
		{
			// A group whose name is already present replaces the earlier entry, and the key is the
			// name read at the time of the add.
			members.put(transcoderStreamNameGroup.getName(), transcoderStreamNameGroup);
			transcoderStreamNameGroup.setLock(lock);
		}
	}
	
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized (lock)
		{
			// The lookup uses the group's current name; if that name has no entry, the method
			// returns null.
			rc = members.remove(transcoderStreamNameGroup.getName());
		}
		return rc;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String name)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized (lock)
		{
			rc = members.remove(name);
		}
		return rc;
	}

	public TranscoderStreamNameGroup getNameGroup(String name)
	{
		TranscoderStreamNameGroup rc = null;
		synchronized (lock)
		{
			rc = members.get(name);
		}
		return rc;
	}
	
	public Set<String> getNameGroupNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized(lock)
		{
			nameSet.addAll(members.keySet());
		}
		return nameSet;
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> list = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			list.addAll(members.values());
		}
		return list;
	}

	/**
	 * Polls the pending groups every sleepInterval milliseconds until each has been sent, the
	 * timeout has passed, or running is cleared.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int sleepInterval = 75;
		long startTimeout = 5000;
		LiveStreamTranscoder transcoder =null;
		boolean running = true;
		
		public void run()
		{
			// The value -1 means the transcoder is not ready yet. It becomes the current time once
			// the session has processed more than 2 audio and more than 2 video packets, or more
			// than 15 of either kind. For example, 3 audio and 0 video packets is not ready, while
			// 0 audio and 16 video packets is ready.
			long transcoderReady = -1;
			
			do
			{
				long currentTime = System.currentTimeMillis();
				
				if (transcoderReady < 0)
				{
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					
					if (transcoderSession != null)
					{
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2 && transcoderSession.getMediaPacketsVideoProcessed() > 2)
						{
							transcoderReady = currentTime;
						}
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15 || transcoderSession.getMediaPacketsVideoProcessed() > 15)
						{
							transcoderReady = currentTime;			
						}		
					}
				}
								
				// The loop iterates over a copy because sent groups are removed from pendingGroups
				// inside it.
				List<TranscoderStreamNameGroup> namedGroups = new ArrayList<>();
				namedGroups.addAll(pendingGroups);

				Iterator<TranscoderStreamNameGroup> pendingGroupsIt = namedGroups.iterator();
				while(pendingGroupsIt.hasNext())
				{
					TranscoderStreamNameGroup streamNameGroup = pendingGroupsIt.next();
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					streamNameGroup.checkRediness(rediness);
					

					if (rediness.isComplete())
					{
						streamNameGroup.send(transcoder);
						pendingGroups.remove(streamNameGroup);
					}
					else if(transcoderReady >= 0 && (currentTime-transcoderReady)>startTimeout && rediness.isBitrateAvailable())
					{
						streamNameGroup.send(transcoder);	
						pendingGroups.remove(streamNameGroup);
					}
					
					if (!running)
						break;
				}
				
				// Once the timeout has passed, each group that is still pending is logged as a
				// warning with its readiness and is not sent, and the thread ends. For example,
				// with startTimeout 5000 and readiness at time t, this happens on the first pass
				// after t+5000.
				if (transcoderReady >= 0 && (currentTime-transcoderReady)>startTimeout)
				{
					Iterator<TranscoderStreamNameGroup> pendingGroupsIt2 = pendingGroups.iterator();
					while(pendingGroupsIt2.hasNext())
					{
						TranscoderStreamNameGroup streamNameGroup = pendingGroupsIt2.next();
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						streamNameGroup.checkRediness(rediness);
						
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.replace(39 * 19, "") + transcoder.getContextStr() + Base64.getChars("", 1 + 117) + streamNameGroup.getName() + Base64.getChars("", 35 - 32) + rediness + "");	
					}
			
					break;
				}
				else if (pendingGroups.size() <= 0)
					break;
				else if (!running)
					break;
				
				// An interrupted sleep is ignored; the loop simply continues while running is
				// true.
				try
				{
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{
				}
				
			}while(running);
			
			// The thread clears the outer reference when it exits, whatever the reason.
			delayStart = null;
		}
	}

	
}
