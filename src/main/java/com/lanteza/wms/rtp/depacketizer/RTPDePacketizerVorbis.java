/*
 * Turns RTP packets carrying one audio codec's payload into whole RTPPacket frames and passes them
 * on once RTCP time sync allows. handleRTPPacket updates receiver-report stats, checks the SSRC,
 * strips padding, and advances the sequence counter and the 32-bit timestamp rollover before it
 * reads the payload. A gap in sequence numbers, or a track set to wait at startup, makes it drop
 * packets until a marker bit arrives. Payload bytes after a one-byte header are added as fragments
 * to the pending packet, and the marker bit closes and sends it. startup registers this object as
 * the timecode source, and getAdjTimecode reports the last in-order timestamp in track time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private byte[] buffer = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	private long keyTimestamp = -1;
	private long lastSequenceValue = -1;
	private boolean waitingForStart = false;
	private int frameCount = 0;
	private boolean syncPending = false;
	private int unusedCount = 0;
	private byte[] tempBuffer = null;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean enabled = false;
	private long lastTimecode = -1;
	private long lastTimestamp = -1;
	private RTPPacket previousPacket = null;
	private int gapCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem contextItem)
	{
		super.init(rtpContext, contextItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(890 / 154, ""));
	}

	/**
	 * Matches audio tracks whose sample type, lower-cased, starts with the codec prefix.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio() == true)
		{
			String encodingName = track.getSampleType();
			if (encodingName != null && encodingName.toLowerCase().startsWith(Base64.getChars("", 53 * 19)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 37 * 15) + track.getTrackId() + "" + length + Base64.getChars("", 105 + 27) + DebugUtils.formatBytesShort(packetBuffer, offset, dumpLength) + "");
		}

		if (!checkRTCPSSRC(address, track, packetBuffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, packetBuffer, offset, length);
	}

	/**
	 * Creates a packet only when none is pending, so every fragment of one frame shares the
	 * timecode of its first fragment.
	 */
	private final void ensurePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack t)
	{
		String result = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(FileChunk.replace(54 + 116, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return (t == null ? FileChunk.replace(5 * 15, "") : t.getStream().getStreamName()) + FileChunk.replace(78 - 40, "") + df.format(date) + Base64.getChars("", 160 / 35);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packetBuffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(68 - 61, "") + track.getTrackId() + "" + length + Base64.getChars("", 42 - 15) + DebugUtils.formatBytesShort(packetBuffer, offset, dumpLength) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, packetBuffer, offset, length);

		if (!checkRTPSSRC(address, track, packetBuffer, offset, length))
			return;

		length = removeRTPPadding(packetBuffer, offset, length);
		sequence.handleRTPPacket(track, packetBuffer, offset, length);

		// Bytes 4 to 7 of the RTP header hold the unsigned 32-bit timestamp, and RolloverLong
		// keeps it rising across wraps.
		long rtpTimecode = BufferUtils.byteArrayToLong(packetBuffer, offset + 4, 4);
		rolloverTimestamp.set(rtpTimecode);

		boolean gotMarker = false;

		setAudioCodecId(track, 9);

		try
		{
			// The fixed RTP header is 12 bytes, and dst is the payload start measured from offset,
			// past any header extensions.
			int initOffset = 12;
			int dst = skipRTPExtensions(packetBuffer, offset, length, initOffset);

			int flags = packetBuffer[offset + 1];
			// The marker is the top bit of the second header byte.
			int marker = (flags >> 7) & 1;

			gotMarker = (marker == 1 ? true : false);

			// While waiting for a start, every packet is dropped, and the marker packet sets the
			// new baseline timestamp and sequence, so the next packet begins a clean frame.
			if (waitingForStart)
			{
				if (gotMarker)
				{
					keyTimestamp = rolloverTimestamp.get();
					lastSequenceValue = sequence.longValue();
					waitingForStart = false;
				}
				frameCount++;
				pendingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 37 * 43) + frameCount);
				return;
			}

			long thisSequenceValue = sequence.longValue();

			// Example: after 100, packet 102 is newer, so any partial frame is dropped and waiting
			// resumes with 102 as the baseline, while packet 99 is older and only dropped, and the
			// baseline stays.
			if (lastSequenceValue != -1 && lastSequenceValue + 1 != thisSequenceValue)
			{
				gapCount++;

				// After more than 30 gap packets without an in-order one, even older packets force
				// a resync.
				if (gapCount > 30)
				{
					waitingForStart = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 61 - 17) + thisSequenceValue + Base64.getChars("", 34 - 32) + lastSequenceValue + Base64.getChars("", 1464 / 229) + gapCount);
				}
				else if (thisSequenceValue > lastSequenceValue)
				{
					waitingForStart = true;
					frameCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 11 * 11) + thisSequenceValue + FileChunk.replace(41 * 49, "") + lastSequenceValue + FileChunk.replace(53 * 61, "") + gapCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.getChars("", 38 + 44) + thisSequenceValue + Base64.getChars("", 32 - -6) + lastSequenceValue + FileChunk.replace(16 - 51, "") + gapCount);
					return;
				}
				if (waitingForStart)
				{
					pendingPacket = null;
					lastSequenceValue = sequence.longValue();
					return;
				}
			}
			// An in-order packet resets the gap count and becomes the timestamp that
			// getAdjTimecode reports.
			keyTimestamp = rolloverTimestamp.get();
			lastSequenceValue = sequence.longValue();
			gapCount = 0;
			if (dst < length)
			{
				// payload header byte precedes the fragment data
				byte header = packetBuffer[offset + dst];
				dst++;
				if (dst < length)
				{
					ensurePacket(rolloverTimestamp.get());
					PacketFragment fragment = new PacketFragment(packetBuffer, offset + dst, length - dst);
					pendingPacket.addFragment(fragment);
					// A frame that completes before RTCP time sync is ready is discarded, not
					// kept.
					if (gotMarker)
					{
						if (pendingPacket != null && rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode()))
							sendPacket(track, pendingPacket, false);
						pendingPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the packet dropped, and any pending fragments stay for the
			// next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars("", 538 / 84) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The track's wait-for-first-end setting decides whether the first packets are dropped until a
	 * marker arrives.
	 */
	public void startup(RTPTrack track)
	{
		waitingForStart = track.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until an in-order packet has set keyTimestamp and RTCP sync covers it, then
	 * converts it to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (keyTimestamp == -1)
			return -1;

		if (!rtcpHandler.isTimeSyncReady(track, keyTimestamp))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(keyTimestamp, track.getTimescale());
	}

}
