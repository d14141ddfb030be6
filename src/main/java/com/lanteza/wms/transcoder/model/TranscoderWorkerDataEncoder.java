/*
 * Queues data-track packets and onMetadata packets for one named destination and sends them from a
 * worker loop. The add methods append a TranscoderEncodeFrameHolder to frameHolders under the
 * session-data lock set in init, then call runIfNeeded. run drains that queue one holder per
 * cycle. It sends an ordinary packet either to the session packet sorter or straight to the
 * destination Publisher, and it sends an onMetadata packet to the session destination. init must
 * be called before any add or run call, because it sets the lock, the session destination and the
 * sorter sender those methods use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

/*
 * The TranscoderWorkerDataEncoder class passes the data track through to a destination
 */

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String		name					= null;
	private TranscoderStreamDestinationData		destinationData			= null;
	private TranscoderSessionData				sessionData				= null;
	private TranscoderSessionDestination		sessionDestination		= null;
	private long		lastTimecode			= -1;
	/**
	 * Pending work in arrival order, guarded by lock. The add methods append to it and run removes
	 * from the front.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Defaults to true until init replaces it with the destination's own setting; only read back
	 * through isPassThrough.
	 */
	private boolean		passThrough				= true;
	/**
	 * Sender registered for this destination name; each sorter holder carries it so the sorted
	 * packet can be delivered back through it.
	 */
	private ITranscoderWorkerSorterSender    sorterSender = null;
	
    public TranscoderWorkerDataEncoder()
    {
    }

    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
    {
        super.init(liveStreamTranscoder);
        // The destination name is the key for the session destination and sort-adder lookups
        // below, so it is read first.
        name = streamDestinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sorterSender = transcodingSession.getSortAdderWorker(name);
		// The lock comes from the session data, so queue access here is serialized with anything
		// else synchronizing on that same object.
		lock = sessionData.getLock();
		passThrough = streamDestinationData.isPassThrough();
		destinationData = streamDestinationData;
    }
	
	/**
	 * run later reads the holder's onMetadataPacket, timecode and isSetDataFrame fields to call
	 * sendPassThroughOnMetadataPacket.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long paramTimecode, boolean doNotModify)
	{
		synchronized (lock)
		{
	    	frameHolders.add(new TranscoderEncodeFrameHolder(packet, paramTimecode, doNotModify));
	    	runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized (lock)
		{
	    	frameHolders.add(new TranscoderEncodeFrameHolder(packet));
	    	runIfNeeded();
		}
	}
	
    public void addPassThroughPacket(AMFPacket packet)
    {
    	// onMetadata packets are ignored here and never queued by this method.
    	if (!FLVUtils.isOnMetadataPacket(packet))
    	{
			synchronized (lock)
			{
		    	frameHolders.add(new TranscoderEncodeFrameHolder(packet));
		    	runIfNeeded();
			}
    	}
    }

	/**
	 * An inactive worker reports no work even when holders are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (active)
			{
	            if (frameHolders.size() > 0)
	            {
	            	return true;
	            }
			}
		}
		
		return false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * A failure inside the session destination is logged with the destination name and turned into
	 * a false result instead of being thrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long paramTimecode, boolean doNotModify)
	{
		boolean ret = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, paramTimecode, doNotModify);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(60 + 47, "") + name + Base64.getChars("", 34 + 52) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try 
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet bytes are copied into a holder and ordered by the sorter
			// under this destination's name. Without one, they go directly to the publisher under
			// the destination lock and are skipped if no publisher is set; that skipped case still
			// returns true.
			if (packetSorter != null)
			{
				// 18 is the data packet type
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, packetHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher destPublisher = sessionDestination.getPublisher();
					if (destPublisher != null)
						destPublisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
    		ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.replace(884 / 184, "") + name + Base64.getChars("", 381 / 76) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public void run() 
	{
        int cycleCount = 0;
    	TranscoderEncodeFrameHolder frameHolder;

        while(true)
        {
			try
			{
				frameHolder = null;
				
				synchronized (lock)
				{
					boolean stopRunning = false;
	                // The cycle cap bounds how many holders one run call handles. When stopping,
	                // isRunning is cleared and runIfNeeded is called, so holders left in the queue
	                // can be picked up by a later run.
	                if (!active || (cycleCount > maxCycleCount))
	                {
	                	stopRunning = true;
	                }
	                else if (frameHolders.size() > 0)
	                {
	                	// Removing under the lock and sending outside it keeps add calls from
	                	// blocking while packets are published.
	                	frameHolder = frameHolders.remove(0);
	                	cycleCount++;
	                }
	                else
	                {
	                	stopRunning = true;
	                }
	                
	                if (stopRunning)
	                {
		                isRunning = false;
		                runIfNeeded();
		            	break;
	                }
	                
				}
				
				// A holder can carry an ordinary packet, an onMetadata packet, or both, and each
				// is sent on its own.
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				if (frameHolder.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				}
				
				// Runs after every processed holder, whatever kind it held.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.replace(29 * 9, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
