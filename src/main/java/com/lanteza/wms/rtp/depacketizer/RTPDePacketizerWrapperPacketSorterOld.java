/*
 * Buffers incoming RTP packets in a map ordered by sequence and passes them to a wrapped
 * depacketizer on a background thread once their media time, plus a fixed buffer delay, falls
 * behind a playout clock that starts at the first packet's timecode. handleRTPPacket converts each
 * packet's RTP timestamp to milliseconds and stores the packet under its extended sequence number.
 * On the first packet it also sets the clock base and starts the sender thread. The sender thread
 * delivers packets that are due, resyncs the clock when the head packet drifts too far and drops
 * far-off packets after a resync, then sleeps. packetMap is the shared state and is guarded by its
 * own monitor, and setDePacketizer must be called first because every other method dereferences
 * the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
    /**
     * Added to every raw RTP timestamp before it is scaled to milliseconds; it is static, so it
     * shifts timecodes for every instance at once.
     */
    public static long debugTSOffset = 0;

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
  	/**
  	 * Keyed by the extended sequence number, so firstKey is the lowest sequence, not necessarily
  	 * the earliest timecode; the receiving thread and the sender thread both lock on this map.
  	 */
  	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();

 	/**
 	 * A value of -1 means no packet has arrived yet, and handleRTPPacket uses it to set up the
 	 * clock and the thread once; the clock is baseTimecode plus the wall-clock milliseconds
 	 * elapsed since startTimeMillis.
 	 */
 	private long startTimeMillis = -1;
    private long baseTimecode = -1;

    /**
     * These defaults are in milliseconds, and init replaces them from the configured properties.
     */
    private int bufferDelay = 500;
    private int sleepInterval = 10;
    private int maxDrift = 2000;
    private boolean checkSequence = false;
    private WMSProperties properties = new WMSProperties();
    private String contextName = "";
    private boolean needContextName = true;

    public static void setDebugTSOffset(long debugTSOffset) {
		System.out.println(Base64.getChars("", 268 / 77)+debugTSOffset);
        RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
    }

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns -1 when the map is empty; otherwise it returns the timecode gap between the lowest-
	 * and highest-sequence packets, which is negative if timecodes run backward against sequence.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;

		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem packetFirst = packetMap.get(packetMap.firstKey());

				PacketItem packetLast = packetMap.get(packetMap.lastKey());
				
			    duration = packetLast.adjTimecode - packetFirst.adjTimecode;
			}
		}
		
		return duration;
	}
	

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
        public long adjTimecode = 0;
        public long seq = 0;
	}
	
    class PacketSender extends Thread
    {
        private boolean running = true;
        private boolean quitRequested = false;
        private long lastSeq = -1;

        /**
         * Only raises a flag; the thread sees it after each delivered packet or around its sleep,
         * so the caller never waits for the thread.
         */
        public synchronized void quit()
        {
        	quitRequested = true;
        }
        
    	@Override
    	public void run()
    	{
    		
            while (true)
            {
            	
                try 
                {
                	long currentTimeMillis = System.currentTimeMillis();
                	// Example: base 10000 with the clock started 3000 ms ago gives 13000; with
                	// bufferDelay 500 a packet at 12400 is due (12900 < 13000), while one at 12600
                	// waits.
                	long pktTimeMillis = baseTimecode + (currentTimeMillis - startTimeMillis);

                	boolean sync = false;
                	String contextStr = null;
                	
                	while (true)
                	{
                		PacketItem packet = null;
	     
	  					synchronized(packetMap)
	  					{
	  						if (packetMap.size() == 0)
	  							break;
	  						
	  						Long firstKey = packetMap.firstKey();
	  						PacketItem testPacket = packetMap.get(firstKey);

	  						// Check for drift in first key. This is too much buffer.
	  						long drift = Math.abs((testPacket.adjTimecode + bufferDelay) - pktTimeMillis);
	  						// With maxDrift 2000 and bufferDelay 500, a head packet more than 2500
	  						// ms away from the clock in either direction restarts the clock at its
	  						// timecode plus 500; it is not removed here and is left for the
	  						// cleanup pass.
	  						if (drift > maxDrift + bufferDelay)
	  						{
	  							WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 3 * 43)+contextName+""+testPacket.rtpTrack.getTrackId()+FileChunk.replace(24 - -10, "")+drift);
	  							startTimeMillis = System.currentTimeMillis();
	  							baseTimecode = testPacket.adjTimecode + bufferDelay;
	  							sync = true;
	  							contextStr = testPacket.rtpTrack.getTrackId();
	  						}
	  						else if ((testPacket.adjTimecode + bufferDelay) < (pktTimeMillis))
	  						{
	  							packet = testPacket;
	  							packetMap.remove(firstKey);
	  						}
	  					}

	  					// A null packet means the map is empty, the head packet is not yet due, or
	  					// a resync just happened; leaving the loop lets the resync cleanup run
	  					// with a fresh clock.
	  					if (packet == null)
	  						break;
	  					
	  					packet.rtpTrack.getRTPStream().touch();
	  					
		                // Delivery holds the stream's lock so it does not interleave with other
		                // work on the same stream.
		                synchronized (packet.rtpTrack.getRTPStream().getStreamLock())
		                {
		                	dePacketizer.handleRTPPacket(packet.socketAddr, packet.rtpTrack, packet.bytes, packet.offset, packet.len);

		                	if (checkSequence)
		  					{
			  					// lastSeq belongs to the thread, so gaps are measured across every
			  					// packet this wrapper delivers, in delivery order.
			  					if (lastSeq != -1)
			  					{
			  						if (packet.seq != lastSeq+1)
			  						{
			                            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 1611 / 250)+contextName+""+packet.rtpTrack.getTrackId()+Base64.getChars("", 7 * 31)+lastSeq+Base64.getChars("", 1061 / 253)+packet.seq);
			  						}
			  					}
			  						
			  					lastSeq = packet.seq;
		  					}
		                }
                    
		                // Quit is checked after each packet so that a long backlog does not delay
		                // the thread's exit.
		                synchronized (this)
		                {
		                	if (quitRequested)
		                	{
		                		running = false;
		                		break;
		                	}
		                }
	            	}
	     
                	if (sync)
	  				{
	  					int cnt = 0;
	  					// The keys are copied under the lock and the copy is walked afterward; the
	  					// null check skips entries removed since the copy was taken.
	  					List<Long> keyList = new ArrayList<Long>();
	  					
	  					synchronized(packetMap)
	  					{
	  						keyList.addAll(packetMap.keySet());
	  					}
	  					
	  					// The clock is recomputed on the new base; because currentTimeMillis was
	  					// read before the reset, it lands at about the head packet's timecode plus
	  					// bufferDelay.
	  					pktTimeMillis = baseTimecode + (currentTimeMillis - startTimeMillis);
	  					for(Long key : keyList)
	  					{
	  						PacketItem packet = packetMap.get(key);
	  						if (packet == null)
	  							continue;
	  						
	  						long drift = Math.abs((packet.adjTimecode + bufferDelay) - pktTimeMillis);
		  					// Example: after a resync on a head at 50000 the clock is 50500, so a
		  					// packet at 47900 (drift 2600) is dropped and one at 49000 (drift
		  					// 1000) stays.
		  					if (drift >= maxDrift + bufferDelay)
		  					{
			  					synchronized(packetMap)
			  					{
			  						packetMap.remove(key);
			  						cnt++;
			  					}
		  					}
	  					}
	  					
	  					if (cnt > 0)
	  					{
	  						int entries = 0;
	  						synchronized(packetMap)
	  						{
	  							entries = packetMap.size();
	  						}
	  						
	  						WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 27 + 60)+contextName+""+contextStr+FileChunk.replace(32 - 8, "")+cnt+Base64.getChars("", 94 - 48)+entries);
	  					}
	  				}
                	
                    synchronized (this)
                    {
                    	if (quitRequested)
                    	{
                    		running = false;
                    		break;
                    	}
                    }
                	
                    // sleepInterval is the pause between drain passes, so it bounds how late a due
                    // packet can be delivered.
                    sleep(sleepInterval);

                    synchronized (this)
                    {
                    	if (quitRequested)
                    	{
                    		running = false;
                    		break;
                    	}
                    }
                } 
               	catch (Exception e)
               	{
                	WMSLoggerFactory.getLogger(null).error(FileChunk.replace(15 - 53, "")+contextName+Base64.getChars("", 119 - 23)+e.toString());
                	e.printStackTrace();
                }
            }
    	}
    }

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack trackContext)
	{
		return dePacketizer.canHandle(trackContext);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
        // Must run first, because the stored seq and the map key both come from
        // sequence.longValue() after this call.
        sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
        
        // The 32-bit RTP timestamp at offset 4, plus debugTSOffset, is scaled to milliseconds; for
        // example, 180000 at timescale 90000 gives 2000.
        long timecode = Math.round((BufferUtils.byteArrayToLong(bytes, offset + 4, 4)+debugTSOffset) * 1000.0 / rtpTrack.getTimescale());
        
        // The name is retried on each packet until both the stream and its application instance
        // exist, and it is used only in log messages.
        if (needContextName)
        {
        	RTPStream stream = rtpTrack.getStream();
        	if (stream != null)
        	{
	        	IApplicationInstance appInstance = stream.getAppInstance();
	        	if (appInstance != null)
	        	{
	        		contextName = appInstance.getContextStr()+""+stream.getStreamName();
	        		needContextName = false;
	        	}
        	}
        	
        }
        		
        if (startTimeMillis == -1)
        {
            startTimeMillis = System.currentTimeMillis();
            baseTimecode = timecode;
            
            packetSender = new PacketSender();
            packetSender.setDaemon(true);
            packetSender.setName(FileChunk.replace(-6 - 48,""));
            packetSender.start();
        }

        PacketItem packet = new PacketItem();
        packet.socketAddr = socketAddr;
        packet.rtpTrack = rtpTrack;
        // The array is held by reference, not copied, until the sender thread delivers it.
        packet.bytes = bytes;
        packet.offset = offset;
        packet.len = len;
        packet.adjTimecode = timecode;
        packet.seq = sequence.longValue();
        
        synchronized(packetMap)
		{
        	// A repeated sequence value replaces the packet stored earlier under that key.
        	packetMap.put(new Long(sequence.longValue()), packet);
		}
	}

	@Override
	public void init(RTPContext serverContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(serverContext, rtpDePacketizerItem);
		
		// Values come from the properties copied in setProperties, so setProperties must come
		// before init for any override to apply.
		bufferDelay = properties.getPropertyInt(Base64.getChars("", 26 + 79), bufferDelay);
		sleepInterval = properties.getPropertyInt(Base64.getChars("", 17 + 23), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.getChars("", 45 * 45), maxDrift);
		checkSequence = properties.getPropertyBoolean(FileChunk.replace(46 - -49,""), checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(17 * 27,"")+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(-16 - 25,"")+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(47 * 21,"")+checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// Signal packet sender thread to quit without blocking here.
		dePacketizer.shutdown(rtpTrack);
		
		if (packetSender != null)
			packetSender.quit();

		packetSender = null;
	}
	
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	
}
