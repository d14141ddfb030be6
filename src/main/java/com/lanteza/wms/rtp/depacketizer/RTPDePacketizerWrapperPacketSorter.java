/*
 * Sits in front of another depacketizer and hands it RTP packets in sequence-number order. The
 * receiving thread only records each packet, under a shared lock, in an arrival-order list and a
 * map sorted by sequence number. A daemon sender thread, started on the first packet, wakes every
 * sleepInterval ms. It releases packets that have waited at least bufferDelay ms, taking the
 * lowest sequence number at or after the next expected one. Skipped numbers are recorded as lost
 * for lostDelay ms so late copies are dropped, and the sender delivers packets outside the lock.
 * setDePacketizer must come first, and setProperties before init, since init reads the buffered
 * properties.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int lostDelay = -1;
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamName = "";
	private boolean firstPacket = true;

	private PacketSender sender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();
	private boolean showNonRtpWarning = true;

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		// Properties are copied locally as well as passed on, because init reads the wrapper's own
		// timing settings from them.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem contextItem)
	{
		depacketizer.init(rtpContext, contextItem);

		// filter out 500ms of packets to prevent out of order packets
		bufferDelay = properties.getPropertyInt(FileChunk.replace(150 / 47, ""), bufferDelay);

		// check every 10ms for packets ready to be sent
		sleepInterval = properties.getPropertyInt(Base64.getChars("", 35 - 18), sleepInterval);

		logLostPackets = properties.getPropertyBoolean(Base64.getChars("", 78 + 49), logLostPackets);

		// The lost-packet hold time defaults to three times the buffer delay, 1500 ms with the
		// default 500 ms, unless set explicitly.
		lostDelay = bufferDelay * 3;

		// filter out 1.5sec of lost packets
		lostDelay = properties.getPropertyInt(FileChunk.replace(22 - 45, ""), lostDelay);

		// the most # of lost packets recorded per gap
		maxLostPerGap = properties.getPropertyInt(FileChunk.replace(61 * 39, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(FileChunk.replace(53 * 31, "") + bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 35 * 47) + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 53 * 31) + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

	/**
	 * The sender thread stops at its next quit check, at most about one sleep interval later.
	 */
	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
		if (this.sender != null)
			this.sender.quit();
		this.sender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		depacketizer.handleRTCPPacket(address, track, packetBuffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		// A first byte of 'G' cannot begin an RTP version 2 header, whose top two bits are 10, so
		// such data goes straight through unsorted and a warning is logged once.
		if (packetBuffer[offset] == 'G')
		{
			depacketizer.handleRTPPacket(address, track, packetBuffer, offset, length);
			if (showNonRtpWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars("", 3 * 41) + streamName + "" + track.getTrackId() + Base64.getChars("", 15 * 29));
				showNonRtpWarning = false;
			}
			return;
		}

		// The stream name needs an application instance, and the flag stays set until one is
		// found, so the null check keeps a second sender thread from starting.
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					this.streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}
			if (this.sender == null)
			{
				this.sender = new PacketSender();
				this.sender.setDaemon(true);
				this.sender.setName(FileChunk.replace(855 / 194, ""));
				this.sender.start();
			}
		}

		SortedRTPPacket sp = new SortedRTPPacket();
		int sequenceNumber = BufferUtils.byteArrayToInt(packetBuffer, offset + 2, 2);
		sp.sequence = sequenceNumber;
		sp.address = address;
		sp.track = track;
		// The caller's buffer is kept by reference, so its bytes must not change before the sender
		// thread delivers them.
		sp.data = packetBuffer;
		sp.offset = offset;
		sp.length = length;
		sp.arrivalTime = arrivalTime;
		Integer k = new Integer(sequenceNumber);
		synchronized (lock)
		{
			// A packet whose number was already marked lost arrived too late for its slot and is
			// discarded, and its lost entry goes away with it.
			LostPacket lp = lostBySequence.remove(k);
			if (lp != null)
				return;
			pendingPackets.add(sp);
			packetsBySequence.put(k, sp);
		}
	}

	class LostPacket
	{
		int sequence = 0;
		long timeMillis = 0;

		public LostPacket(int sequence, long timeMillis)
		{
			this.sequence = sequence;
			this.timeMillis = timeMillis;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * The next sequence number expected, or -1 before the first release.
		 */
		private int lastSequence = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void run()
		{
			List<SortedRTPPacket> packetsToSend = new ArrayList<SortedRTPPacket>();
			List<String> lostPacketsMsgs = new ArrayList<String>();

			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long packetTimeDelay = now - bufferDelay;
					long lostTimeDelay = now - lostDelay;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> packetsToInspect = null;
						// The tail view starts at the expected number, so stale lower numbers wait
						// until nothing at or above it remains, and then the whole map is scanned
						// from its lowest key.
						if (lastSequence < 0)
							packetsToInspect = packetsBySequence;
						else
						{
							packetsToInspect = packetsBySequence.tailMap(lastSequence);
							if (packetsToInspect.size() <= 0)
								packetsToInspect = packetsBySequence;
						}

						// Lost entries are queued in time order, so expiry stops at the first
						// entry still inside lostDelay.
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								LostPacket packetInfo = lostQueue.peek();
								if (packetInfo.timeMillis <= lostTimeDelay)
								{
									packetInfo = lostQueue.remove();
									Integer key = new Integer(packetInfo.sequence);
									lostBySequence.remove(key);
								}
								else
									break;
							}
						}

						while (pendingPackets.size() > 0)
						{
							SortedRTPPacket packetInfo = pendingPackets.peek();
							// Release is timed by the oldest arrival, but the packet released is
							// the lowest sequence in view, which may be a different one.
							if (packetInfo.arrivalTime <= packetTimeDelay && packetsToInspect.size() > 0)
							{
								Integer key = packetsToInspect.firstKey();
								key = new Integer(key.intValue());
								packetInfo = packetsToInspect.remove(key);
								pendingPackets.remove(packetInfo);
								packetsToSend.add(packetInfo);

								// detect lost packets
								if (lastSequence < 0)
									lastSequence = packetInfo.sequence;
								else if (lastSequence != packetInfo.sequence)
								{
									if (logLostPackets)
										lostPacketsMsgs.add(Base64.getChars("", 827 / 222) + streamName + "" + packetInfo.track.getTrackId() + FileChunk.replace(344 / 114, "") + lastSequence + Base64.getChars("", 37 + 74) + packetInfo.sequence);

									// Example: expected 10, next is 11, so 10 is marked lost. The
									// loop stops once it reaches the packet's number or has
									// recorded maxLostPerGap+1 entries, and it wraps at 65536.
									int seq = lastSequence;
									int count = 0;
									while (true)
									{
										LostPacket lostPacket = new LostPacket(seq, now);
										lostBySequence.put(new Integer(seq), lostPacket);
										lostQueue.add(lostPacket);
										seq = (seq + 1) % 65536;
										count++;
										if (seq == packetInfo.sequence)
											break;
										if (count > maxLostPerGap)
											break; // don't store more than XX
									};
								}

								lastSequence = (packetInfo.sequence + 1) % 65536; // wrap around the 16bit

								// After 65535, the view is rebuilt from 0 so the search follows
								// the 16-bit wrap.
								if (lastSequence == 0)
								{
									packetsToInspect = packetsBySequence.tailMap(lastSequence);
								}
							}
							else
								break;
						}
					}

					// Packets go to the wrapped depacketizer outside the lock, so the receiving
					// thread can keep adding packets while they are processed.
					if (packetsToSend.size() > 0)
					{
						Iterator<SortedRTPPacket> it = packetsToSend.iterator();
						while (it.hasNext())
						{
							SortedRTPPacket packetInfo = it.next();
							depacketizer.handleRTPPacket(packetInfo.address, packetInfo.track, packetInfo.data, packetInfo.offset, packetInfo.length);
						}
						packetsToSend.clear();
					}

					if (lostPacketsMsgs.size() > 0)
					{
						Iterator<String> it = lostPacketsMsgs.iterator();
						while (it.hasNext())
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(it.next());
						lostPacketsMsgs.clear();
					}

					// Quit is checked before and after the sleep, so a request made during the
					// sleep ends the loop without another pass.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					sleep(sleepInterval);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.getChars("", 27 - 63) + streamName + FileChunk.replace(21 * 53, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
}
