/*
 * Handles RTP and RTCP traffic for a video track that canHandle accepts. RTCP packets that pass
 * the SSRC check go to the shared rtcpHandler. RTP packets are first counted by the receiver
 * report handler. If their SSRC matches, padding is removed, the sequence tracker and the 32-bit
 * timestamp are updated, the track's video codec id is set to 2, and three one-bit fields are read
 * from the start of the payload. startup must run first so that RTCP events can reach
 * getAdjTimecode through this object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until a timecode is stored; getAdjTimecode treats -1 as having no timecode and
	 * returns -1.
	 */
	private long lastTimecode = -1;
													
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitForFirstEnd = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(30 + 57, ""));
		}
	}
	
	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{	
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		
		if (sampleType == null || !sampleType.toLowerCase().startsWith(FileChunk.replace(34 - 23, "")))
			return false;
		
		return true;
	}
		
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(88 + 26, "") + track.getTrackId() + "" + len + Base64.getChars("", 87 + 91) + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddress, track, packet, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int len)
	{
		if(debugLog)
		{
			int dumpLength = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 976 / 183) + track.getTrackId() + "" + len + FileChunk.replace(49 * 23, "") + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}
		
		// Runs before the SSRC check, so reception statistics also include packets that are
		// dropped next.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, packet, offset, len);
		
		if (!checkRTPSSRC(remoteAddress, track, packet, offset, len))
			return;
		
		len = removeRTPPadding(packet, offset, len);
		
		// Handle sequence numbers
		sequence.handleRTPPacket(track, packet, offset, len);
		
		// Save the timestamp
		long rtpTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		// The RTP timestamp sits in header bytes 4 to 7, after the flag and sequence bytes.
		timestamp.set(rtpTimestamp);
		
		track.getTimescale();
		
		setVideoCodecId(track, 2);
		
		try
		{	
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(len, 128))); 
			System.out.println(Base64.getChars("", 1337 / 254) + timestamp.get() + Base64.getChars("", 23 * 47) + len + FileChunk.replace(37 + 50, "") + sequence.longValue()); 
			
			int NALstart = skipRTPExtensions(packet, offset, len, 12);
			
			int frameLen = 0;
			
			BitReader reader = new BitReader(packet, offset + len);
			// The shift binds looser than the additions, so the whole byte offset is turned into
			// bits: offset 0 with a 12-byte header skips 96 bits.
			reader.skip(offset + NALstart + frameLen << 3); // skip to the payload, in bits
			// One bit is passed over before the three single-bit fields are read.
			reader.skip(1);

			int superBlocks = reader.getInt(1);
			
			int blocks = reader.getInt(1);
			
			int flags = reader.getInt(1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(33 * 47, "") + e.toString());			
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{

	}

	public long getAdjTimecode(RTPTrack track)
	{
		if(lastTimecode == -1)
			return -1;
		
		if(!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}
	
}
