/*
 * Delivers packets released by the session packet sorter to one destination's Publisher, choosing
 * the path by packet type. addSorterPacket appends a holder to pendingHolders under the
 * session-data lock. run removes holders from the front one at a time and dispatches type 8 to
 * addAudio, 9 to addVideo and 18 to addData. Each add method writes the holder's fragments to the
 * publisher incrementally while holding the destination lock. init must be called first to set the
 * lock and destination used throughout.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO queue guarded by lock; removing index 0 from the ArrayList shifts the remaining entries
	 * down.
	 */
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData 				sessionData				= null;
	private TranscoderSessionDestination		sessionDestination		= null;

	public TranscoderWorkerSortAdder()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
		destinationName = streamDestination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}

	
	
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active)
			{
				if (pendingHolders.size() > 0)
					return true;
			}
		}
		return false;
	}
	
	
	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
	{
		// Appending under the lock lets run see holders in the order they were added.
		synchronized (lock)
		{
			pendingHolders.add(packetHolder);
		}
	}

	/**
	 * Announces the fragment count and the holder's timecode with startVideoData, then writes each
	 * fragment's buffer range with addVideoDataInc. Holding the destination lock across both steps
	 * keeps another writer from interleaving its own packet. A missing publisher returns true with
	 * nothing written, and an exception is logged and returns false.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder packetHolder)
	{
		boolean ret = false;
	    try 
	    {
			synchronized (sessionDestination.getLock())
			{
				Publisher destPublisher = sessionDestination.getPublisher();
				if (destPublisher != null)
				{
					destPublisher.startVideoData(packetHolder.fragmentList.size(), packetHolder.packetTimecode);
					for(IPacketFragment fragment : packetHolder.fragmentList.getFragmentsInternal())
					{
						destPublisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
	    	ret = true;
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.replace(126 + 68, "") + destinationName + Base64.getChars("", 32 + 123) + e.toString());
	    }
	    
	    return ret;
	}

	/**
	 * Same start-then-fragments sequence as addVideo, using the publisher's audio calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder packetHolder)
	{
		boolean ret = false;
	    try 
	    {
			synchronized (sessionDestination.getLock())
			{
				Publisher destPublisher = sessionDestination.getPublisher();
				if (destPublisher != null)
				{
					destPublisher.startAudioData(packetHolder.fragmentList.size(), packetHolder.packetTimecode);
					for(IPacketFragment fragment : packetHolder.fragmentList.getFragmentsInternal())
					{
						destPublisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
	    	ret = true;
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.getChars("", -7 - -50) + destinationName + Base64.getChars("", 47 - -20) + e.toString());
	    }
	    
	    return ret;
	}
	
	/**
	 * Same sequence for data packets; on failure this variant also prints the stack trace.
	 */
	public boolean addData(TranscoderPacketSorterHolder packetHolder)
	{
		boolean ret = false;
	    try 
	    {
			synchronized (sessionDestination.getLock())
			{
				Publisher destPublisher = sessionDestination.getPublisher();
				if (destPublisher != null)
				{
					destPublisher.startDataData(packetHolder.fragmentList.size(), packetHolder.packetTimecode);
					for(IPacketFragment fragment : packetHolder.fragmentList.getFragmentsInternal())
					{
						destPublisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
	    	ret = true;
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.getChars("", 883 / 195) + destinationName + Base64.getChars("", 120 + 80) + e.toString());
			e.printStackTrace();
	    }
	    
	    return ret;
	}

	public void run() 
	{
        // Keeps taking holders until the queue is found empty, then clears isRunning under the
        // same lock that guards the queue.
        while(true)
        {
 			TranscoderPacketSorterHolder holder = null;

 			synchronized (lock)
 			{
 			   if (pendingHolders.size() > 0)
 			   {
 				  holder = pendingHolders.remove(0);
 			   }
 			   else
 			   {
 	                isRunning = false;
 	                break;
 			   }
 			}
			// Dispatch happens outside the queue lock so publishing does not block
			// addSorterPacket; packet types other than 8, 9 and 18 fall through the switch without
			// being sent.
			switch (holder.packetType)
			{
	    		case 8: // audio
	    		{
	    			addAudio(holder);
	    			break;
	    		}
	    		case 9: // video
	    		{
	    			addVideo(holder);
	    			break;
	    		}
	    		case 18: // data
	    		{
	    			addData(holder);
	    			break;
	    		}
			}
        }
	}
}
