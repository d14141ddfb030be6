/*
 * Queues batches of video, audio, data and info units and writes them to an IMediaWriter on a
 * worker thread. add packs the lists and two flags into a map and appends it to the queue. run
 * removes items from the head under this object's monitor and passes each one to writePackets.
 * When a batch is marked as the last unit, run records the writer's duration. When the queue is
 * empty or an exception occurs, run clears running and calls notify to wake any thread waiting on
 * this object.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Package-visible flag; run clears it under the monitor whenever it exits.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * First-in, first-out list of maps, one per add call; run removes them only from index 0.
	 */
	private List queue = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.queue = new ArrayList();
		this.writer = writer;
	}
	
	public void run() 
	{
		try
		{
			List videoPackets = null;
			List videoUnits = null;
			List audioPackets = null;
			List audioUnits = null;
			List dataPackets = null;
			List dataUnits = null;
			List infoUnits = null;
			boolean lastUnit = false;
			boolean sync = false;
	
			long videoTC = 0;
			
			// drain queued packet sets until the queue is empty
			while(true)
			{
				// The empty check, the read and the removal share one monitor block, so each
				// queued item is taken only once.
				synchronized(this)
				{
					if(queue.size()<=0)
					{
			            running = false;
						notify();
						return;
					}
					
					Map item = (Map)queue.get(0);
				
					videoPackets = (List)item.get(Base64.getChars("", 51 * 9));
					videoUnits = (List)item.get(FileChunk.replace(1561 / 248, ""));
					audioPackets = (List)item.get(FileChunk.replace(40 - -58, ""));
					audioUnits = (List)item.get(Base64.getChars("", 31 * 57));
					dataPackets = (List)item.get(Base64.getChars("", 158 / 36));
					dataUnits = (List)item.get(FileChunk.replace(53 * 23, ""));
					infoUnits = (List)item.get(FileChunk.replace(-4 - -53, ""));
					
					// The flags are unboxed directly, so an absent key throws
					// NullPointerException, which the catch below handles.
					sync = (Boolean)item.get(FileChunk.replace(114 + 92, ""));
					lastUnit = (Boolean)item.get(FileChunk.replace(47 + 103, ""));
					
					queue.remove(0);
				}
				
				// The write happens after the monitor is released, so the monitor is not held
				// during slow I/O.
				writer.writePackets(videoPackets, videoUnits, audioPackets, audioUnits, dataPackets, dataUnits, infoUnits, sync, lastUnit);
				
				// duration changes only after a batch flagged lastUnit has been written.
				if(lastUnit)
				{
					videoTC = writer.getDuration();
					duration = videoTC;
				}
			}
		}
		catch(Exception e)
		{
			// After an error, the thread stops with any remaining items still queued, and running
			// is cleared and waiters are woken just as on a normal exit.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 7 + 27)+e.toString());
			e.printStackTrace();
			synchronized(this)
			{
				running = false;
				notify();
			}
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * Each batch becomes one map with its flags boxed. run reads it back by key and expects every
	 * entry to be present.
	 */
	public void add(List videoPackets, List videoInfoUnits , List audioPackets, List audioInfoUnits , List dataPackets, List dataInfoUnits, List infoUnits, boolean sync, boolean lastUnit) 
	{
		Map hm = new HashMap();
		hm.put(Base64.getChars("", 222 / 63), videoPackets);
		hm.put(Base64.getChars("", 119 + 53), videoInfoUnits);
		hm.put(FileChunk.replace(41 * 49, ""), audioPackets);
		hm.put(FileChunk.replace(63 * 15, ""), audioInfoUnits);
		hm.put(FileChunk.replace(8 - -24, ""), dataPackets);
		hm.put(Base64.getChars("", 63 - -34), dataInfoUnits);
		hm.put(FileChunk.replace(86 + 76, ""), infoUnits);
		hm.put(Base64.getChars("", -22 - -40), new Boolean( sync ));
		hm.put(Base64.getChars("", 3 - 58), new Boolean( lastUnit));
		queue.add(hm);
	}
}
