/*
 * Parses RTCP compound packets for one track, keeps the mapping from RTP timestamps to output
 * milliseconds, and answers with receiver reports. handleRTCPPacket walks each sub-packet: sender
 * reports can set the sync base from their NTP/RTP timestamp pair, and source descriptions are
 * decoded into name maps and handed to registered listeners. Depacketizers call isTimeSyncReady
 * before convertTimeSyncTimecode, because the conversion relies on syncBaseTime, syncRtpTimestamp
 * and syncOffset, set from a sender report, the system clock or the earliest RTP timecode. Those
 * sync methods share this object's monitor with handleRTCPPacket.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	// SR: Sender report
	public static final int RTCPPACKETTYPE_SR 	= 200;
	// SDES: Source description
	public static final int RTCPPACKETTYPE_SDES	= 202;
	
	private long syncBaseTime = -1;	// Base time (Actual current time at the point in the stream where the RTP time is 0)
	private long syncRtpTimestamp = -1; // The actual rtp timestamp
	private long syncOffset = -1; // The difference between actual timestamp and our normalized timestamp
	private long rtcpWaitStartTime = -1; // when waiting for the first sender report began
	private long minTimecode = -1; // earliest timecode seen so far
	private long lastReceivedTimecode = -1;
	private long lastSenderReportTime = -1;
	
	class RTCPTests
	{
		long startValue = 0;
		long endValue = 0;
		
		public RTCPTests(long startValue, long endValue)
		{
			this.startValue = startValue;
			this.endValue = endValue;
		}
	}
	/**
	 * Guarded by its own monitor rather than the handler's, so listeners can be added or removed
	 * while a packet is being parsed.
	 */
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	private RTPTrack track = null;
	private RolloverLong	rtpTimestampRollover = new RolloverLong(32);			// keep rtp timestamps in range
	
	/**
	 * Only the first receiver report sent is logged.
	 */
	private boolean firstRtcpLogPending = true;
	/**
	 * Decided on the first RTCP packet: on for unicast, off for multicast, then possibly
	 * overridden by a property.
	 */
	private boolean sendRTCPRR = false;
	private boolean disableReceiverReports = false;
	
	/**
	 * Random value written into the SSRC field of every receiver report this handler sends;
	 * seeding with the current time gives each handler a different value.
	 */
	private long localSSRC = 0;
	
	private IRTPDePacketizer dePacketizer = null;
	
	private boolean doWarning = true;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		this.localSSRC = new Random(System.currentTimeMillis()).nextLong();
	}	

	// Sends an RTCP receiver report back to the sender.
	private final void sendReceiverReport(SocketAddress addr,RTPTrack track,byte buffer[],int offset,int length,long clockBase)
	{
		// Sends RTCP packets 
		try
		{
			long remoteSSRC = 0;
			
			// The sender's SSRC sits at bytes 4 to 7 of the incoming packet; it is read only for
			// the log message.
			if (length >= 8)
				remoteSSRC = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
			
			// the port we send RTCP receiver reports on.
			RTPPort rtcpPort = track.getRTCPPort();
			
			// Room for the 8-byte report header plus one 24-byte report block.
			byte[] packet = new byte[32];
			// Packet Type Receiver Report
			packet[0] = (byte)0x80;
			// Byte 0 is version 2 with zero report blocks, byte 1 is packet type 201 (receiver
			// report), and a length of 1 means two 32-bit words, i.e. 8 bytes.
			packet[1] = (byte)0xc9;
			packet[2] = (byte)0;
			packet[3] = (byte)1; // packet length in words

			BufferUtils.longToByteArray(this.localSSRC, packet, 4, 4); // SSRC 4 bytes
			
			int packetLength = 8;
			
			boolean sentSyncSource = false;
			
			if (!this.disableReceiverReports)
			{
				if (dePacketizer != null)
				{
					RTPReceiverReportHandler receiverReportHandler = this.dePacketizer.getReceiverReportHandler();
					if (receiverReportHandler != null)
					{
						// The report handler writes a block after the header and says whether it
						// did; clockBase is taken from a sender report in the same buffer, or -1
						// when none was seen.
						sentSyncSource = receiverReportHandler.fillInRTCP(packet, packetLength, clockBase);
					}
				}
			}
			
			if (sentSyncSource)
			{
				// With one report block, the count becomes 1 and the length 7 words, so all 32
				// bytes are sent.
				packet[0] = (byte)0x81;
				packet[1] = (byte)0xc9;
				packet[2] = (byte)0;
				packet[3] = (byte)7; // packet length in words
				packetLength = packetLength + 24;
			}

			if (this.firstRtcpLogPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.getChars("", 43 * 47)+remoteSSRC+""+(rtcpPort != null ? rtcpPort.getInPort():0)+""+addr+"");
				firstRtcpLogPending = false;
			}
			
			// Without an RTCP port nothing is sent, though the first-report log line is still
			// written.
			if (rtcpPort != null)
				rtcpPort.sendResponse(packet, 0, packetLength, addr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.replace(31 + 119, "")+e.toString());
			e.printStackTrace();
		}
	}

	public synchronized void handleRTCPPacket(SocketAddress addr,RTPTrack track,byte buffer[],int offset,int length)
	{
		int rc;
		int pt,len;
		long clockBase = -1;
		
		// One-time setup on the first RTCP packet; later calls keep the first track, and any value
		// set through setSendRTCPRR before this point is overwritten.
		if (this.track == null)
		{
			this.track = track;
			this.sendRTCPRR = true;
			
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null)
			{
				if (rtpPort.isMulticast())
					this.sendRTCPRR = false;
			}
			
			if (this.dePacketizer != null)
			{
				WMSProperties props = this.dePacketizer.getProperties();
				this.sendRTCPRR = props.getPropertyBoolean(FileChunk.replace(180 / 60, ""), this.sendRTCPRR);
				
				this.disableReceiverReports = props.getPropertyBoolean(FileChunk.replace(-65 - -42, ""), this.disableReceiverReports);
			}
		}
		
		try
		{
			track.getRTPStream().touch();

			int p = 0;

			do
			{

				// Each sub-packet needs a 4-byte header; a shorter tail ends parsing.
				if (length - p < 4)
					break;

				rc = buffer[offset + p + 0] & 0x1F;		// Reception report count
				pt = ((int)buffer[offset + p + 1] & 0xFF);			// Packet type
				// The length field counts 32-bit words minus one, so a field of 6 gives (6+1)*4 =
				// 28 bytes; end is clamped so a lying length never reads past the buffer.
				len = (((int)buffer[offset + p + 2] & 0xFF) << 8) + ((int)buffer[offset + p + 3] & 0xFF);
				len++;		// Length in 32 bit words
				len <<= 2;	// Length in bytes including header
				int end = Math.min(p + len, length);

				synchronized(track.getRTPStream())
				{

					// A sender report needs 20 bytes: 4 header, 4 SSRC, 8 NTP timestamp and 4 RTP
					// timestamp.
					if (pt == RTCPPACKETTYPE_SR && p + 20 <= end)
					{
						// Sender report
						byte[] rtp = new byte[9];
						rtp[0] = 0x00;
						// The leading zero byte keeps BigInteger from reading the 64-bit NTP value
						// as negative.
						System.arraycopy(buffer, offset + p + 8, rtp, 1, 8);

						// middle 32 bits of the NTP timestamp, passed on to the receiver report
						clockBase = BufferUtils.byteArrayToLong(buffer, offset + p + 8 + 2, 4);

						BigInteger rtpbi = (new BigInteger(rtp));

						BigDecimal twoTo32 = new BigDecimal((new BigInteger("2")).pow(32));

						// NTP timestamp in milliseconds
						long ntpTime = Math.round(new BigDecimal(rtpbi).divide(twoTo32).doubleValue() * 1000.0);
						long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + p + 16, 4);
						
						rtpTimestampRollover.set(rtpTimecode);
						
						// Only the sender-report sync method takes its base from these values;
						// other methods only see them logged.
						if (track.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
							setTimeSyncValues(track, ntpTime, rtpTimestampRollover.get());			
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.replace(110 + 87, "")+track.getTrackId()+FileChunk.replace(51 - 44, "")+ntpTime+Base64.getChars("", 214 / 47)+rtpTimestampRollover.get());

					}

					else if (pt == RTCPPACKETTYPE_SDES)

					{

						// Source Description

						int cnt = buffer[offset + p + 0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.getChars("", 43 * 47)+cnt);
						// Chunks start right after the 4-byte sub-packet header.
						int fptr = 4;
						for (int i = 0; i < cnt; i++)
						{
							// Each chunk begins with a 4-byte SSRC; a truncated chunk ends the
							// loop.
							if (p + fptr + 4 > end)
								break;
							long ssrc = BufferUtils.byteArrayToLong(buffer, offset + p + fptr, 4);
							fptr += 4;
							Map<String ,String> sdesMap = new HashMap<String, String>();
							HashMap<Integer,Integer> itemMap = new HashMap<Integer,Integer>();
							do
							{
								if (p + fptr >= end)
									break;

								int sdType = BufferUtils.byteArrayToInt(buffer, offset + p + fptr, 1);
								fptr++;
								// Item type 0 ends a chunk's item list, and the chunk is padded to
								// a 4-byte boundary counted from the sub-packet start: fptr 13
								// becomes 16.
								if (sdType == 0)
								{
									if (fptr % 4 != 0)
										fptr += 4 - fptr % 4;
									break;
								}

								String pName = getSdesItemName(sdType, itemMap);
								String pValue = "";

								if (p + fptr >= end)
									break;

								// Item lengths are a single byte, so values run from 0 to 255
								// bytes.
								int sdLen = BufferUtils.byteArrayToInt(buffer, offset + p + fptr, 1);
								fptr++;

								if (sdLen > 0)
								{
									// A value that runs past the sub-packet ends this chunk's
									// items, but the entries gathered so far are still sent to
									// listeners.
									if (p + fptr + sdLen > end)
										break;
									pValue = BufferUtils.byteArrayToString(buffer, offset + p + fptr, sdLen);
									fptr += sdLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.replace(-22 - 36, "")+pName+""+pValue);
								
								// save this property
								sdesMap.put(pName, pValue);
								
							}
							while (p + fptr < end);
							
							notifyEventSDES(track, ssrc, sdesMap);
						}
					}
				}

				// len is always at least 4, so the loop always moves forward, even when end was
				// clamped.
				p += len;

			}
			while (p < length);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.replace(50 - 58, "")+e.toString());
			e.printStackTrace();
		}

		// Sent after parsing even if parsing threw, carrying the clock base of the last sender
		// report parsed from this buffer.
		if (isSendRTCPRR())
		{
			if (addr != null)
			{
				sendReceiverReport(addr, track, buffer, offset, length, clockBase);
			}
		}
	}
	
	// Maps an SDES item type to a property name; repeated types get a counter suffix.
	private final String getSdesItemName(int sdType, Map<Integer,Integer> itemMap)
	{
		// Types 1 to 8 get fixed names; any other type gets a generic prefix followed by its
		// number.
		String pName = Base64.getChars("", 7 * 51);
		if (sdType == 1) pName = Base64.getChars("", 55 * 51);
		else if (sdType == 2) pName = FileChunk.replace(823 / 120, "");
		else if (sdType == 3) pName = FileChunk.replace(532 / 86, "");
		else if (sdType == 4) pName = Base64.getChars("", 27 + 32);
		else if (sdType == 5) pName = Base64.getChars("", 84 + 2);
		else if (sdType == 6) pName = FileChunk.replace(39 * 9, "");
		else if (sdType == 7) pName = Base64.getChars("", 97 - 61);
		else if (sdType == 8) pName = FileChunk.replace(63 * 35, "");
		else pName = Base64.getChars("", -55 - 33)+sdType;
		
		// The first item of a type keeps its plain name and records 0; the second gets suffix 1,
		// the third suffix 2, so repeated types never overwrite each other in the SDES map.
		Integer tmpInt = new Integer(sdType);
		Integer count = itemMap.get(tmpInt);
		if (count != null)
		{
			int iCount = ((int)count) + 1;
			pName += ""+iCount+"";
			itemMap.put(tmpInt, iCount);
		}
		else
		{
			itemMap.put(tmpInt, 0);
		}
		
		return pName;
	}

	public synchronized void setTimeSyncValuesNow(long rtpTimecode)
	{
		// With the wall clock as base, output timecodes become the current time plus the time
		// elapsed since this RTP timestamp.
		syncBaseTime = System.currentTimeMillis();
		syncRtpTimestamp = rtpTimecode;
		syncOffset = -1;
	}

	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		// A base of 0 makes output start near zero at the given RTP timecode.
		syncBaseTime = 0;
		syncRtpTimestamp = timecode;
		syncOffset = -1;
	}

	public synchronized void setTimeSyncValues(RTPTrack track,long clockBase,long rtpTimestamp)
	{
		// Only the first sender report sets the base unless the stream asks to resync on every
		// report; clearing syncOffset makes the next conversion recompute it.
		if (syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Only the low 33 bits of the NTP millisecond value are kept.
			syncBaseTime = clockBase & 0x1FFFFFFFFL;
			syncRtpTimestamp = rtpTimestamp;
			syncOffset = -1;
		}
	}
	
	public synchronized boolean isTimeSyncReady(RTPTrack track,long timecode)
	{
		boolean ready = false;
		
		// track earliest timecode found so far.
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		// Methods that do not use sender reports are ready at once, with the base set lazily on
		// the first call.
		if (track.getRTPStream().isAVSyncNonSR())
		{
			ready = true;		
			
			int method = track.getRTPStream().getAVSyncMethod();
			
			if (syncBaseTime == -1)
			{
				if (method == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if (method == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			
		} 
		else
		{
			ready = syncBaseTime != -1;
			if (!ready)
			{
				
				// The first unready call only starts the wait timer; later calls compare elapsed
				// time against the limit.
				if (rtcpWaitStartTime == -1)
				{
					rtcpWaitStartTime = System.currentTimeMillis();
				}
				else
				{
					int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					// A limit of 0 or less means waiting for a sender report indefinitely.
					if (maxRTCPWaitTime > 0)
					{
						long elapsedTimeMS = (System.currentTimeMillis() - rtcpWaitStartTime);
						if (elapsedTimeMS > maxRTCPWaitTime)
						{
							WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.getChars("", 57 * 63));
							
							// After the wait expires the stream switches permanently to the
							// RTP-timecode method, so later calls take the non-SR branch.
							track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
							ready = true;
							setTimeSyncValuesRTPTimecode(minTimecode);
						}
					}
				}
				
			}
		}
		
		return ready;
	}

	public synchronized long convertTimeSyncTimecode(long timecode,long timescale)
	{
		// A bad timescale is replaced by 1000, and the warning is logged only once per handler.
		if (timescale <= 0)
		{
			if (doWarning)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.getChars("", -54 + 70)+timescale);
				doWarning = false;
			}
			timescale = 1000;
		}
		
		if (syncOffset == -1)
		{
			// Example: timescale 8000 and a sync RTP timestamp of 16000 give syncOffset 2000 ms;
			// timecode 24000 then converts to base + 3000 - 2000 = base + 1000.
			double tsm = (double)syncRtpTimestamp * 1000.0;
			syncOffset = Math.round(tsm/(double)timescale);
		}
		
		return syncBaseTime+(timecode*(long)1000/timescale)-syncOffset;
	}

	public void addEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventNotify);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventNotify)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventNotify);
		}
	}

	public void notifyEventSDES(RTPTrack track, long sourceSSRC, Map<String, String> values)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			// Callbacks run on a copy outside the lock, so a listener may add or remove listeners
			// without a ConcurrentModificationException.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for(IRTCPEventNotify eventNotify:listeners)
		{
			eventNotify.onSDES(track,sourceSSRC,values);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
