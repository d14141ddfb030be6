/*
 * Reassembles H.264 video frames from RTP packets that carry a 4-byte payload header with
 * sync-sample and payload-description flags, and extracts the codec configuration from the sample
 * description that those packets carry. handleRTPPacket drives everything. It tracks sequence and
 * timestamp and gathers description pieces into pendingDescription for parsePayloadDescription,
 * which stores a copy on the track through setCodecConfig. It also appends payload fragments to
 * one open RTPPacket, which is sent when the RTP marker bit is set. A sequence gap sends the open
 * frame flagged and may drop packets until the next marker packet. startup must run before RTCP
 * events reach the timecode provider that getAdjTimecode answers for.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Depacketizes H.264 video carried in QuickTime's RTP payload format.
 */
public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	/**
	 * Description bytes gathered so far from consecutive packets; null when no description is
	 * being assembled.
	 */
	private byte[] pendingDescription = null;
	/**
	 * Sequence number of the packet whose description bytes were last taken into
	 * pendingDescription, or -1 when none; a continuation is accepted only from the very next
	 * sequence number.
	 */
	private long fragmentStartSeq = -1;
	/**
	 * Guards the copy-and-flag step in setCodecConfig.
	 */
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet; -1 until the first marker packet ends the initial
	 * wait, and the value getAdjTimecode converts.
	 */
	private long startTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, compared with each new one to detect loss and
	 * duplicates.
	 */
	private long startSeq = -1;
	/**
	 * While true, packets are dropped until one with the RTP marker bit arrives; startup replaces
	 * this default with the track's setting.
	 */
	private boolean waitingForFirstEnd = true;
	/**
	 * Counts packets dropped while waiting, used only in debug logging and reset to 0 on resync.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latches to true once a codec config is known, after which incoming descriptions are no
	 * longer assembled.
	 */
	private boolean codecConfigFound = false;

	public RTPDePacketizerQuicktimeH264()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(

					FileChunk.replace(84 - 16, "") //
			);
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a
		// null sample type is rejected.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.replace(101 - 93, "")))
				return true;
		}
		return false;
	}
	

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(

					FileChunk.replace(1040 / 235, "") + rtpTrack.getTrackId() + "" + size + Base64.getChars("", 7 * 51) + DebugUtils.formatBytesShort(buf, offset, len) + "" //
			);
		}

		// RTCP from a source that fails the SSRC check is ignored; the rest goes to the shared
		// RTCP handler.
		if (!checkRTCPSSRC(socketAddr, rtpTrack, buf, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buf, offset, size);
	}
	
	public void setCodecConfig(RTPTrack rtpTrack, byte[] codecConfig, int offset, int size)
	{
		synchronized (lock)
		{
			// Copies only the given range, so the stored config does not share the caller's packet
			// buffer.
			byte[] codecConfigCopy = new byte[size];
			System.arraycopy(codecConfig, offset, codecConfigCopy, 0, size);
			rtpTrack.setCodecConfig(codecConfigCopy);
			codecConfigFound = true;	
		}
	}	
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Once the flag is set it is never cleared, so the track is asked only until it first
		// reports a config.
		if(!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
    
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		// Builds a log prefix from the stream name, or fixed text when the track is null, followed
		// by the current time in the default time zone and locale.
		Date nowDate = new Date();
		FastDateFormat logFormat = FastDateFormat.getInstance(
				Base64.getChars("", 74 + 14),
				SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (rtpTrack == null ? Base64.getChars("", 13 * 25)
				: rtpTrack.getStream().getStreamName())
				+ Base64.getChars("", 59 + 107)
				+ logFormat.format(nowDate) + Base64.getChars("", 2 + 45);
	}	

	public void parsePayloadDescription(RTPTrack rtpTrack, byte codecConfig[])
	{
		String type = "";

		if (codecConfig.length >= 4)
		{
			type = BufferUtils.byteArrayToString(codecConfig, 0, 4);
		}
		// Only a description whose first 4 bytes match a fixed tag is parsed; input shorter than 4
		// bytes leaves type empty and is rejected too.
		if (!type.equals(Base64.getChars("", 993 / 183)))
			return;

		// Entries start at byte 8, each a 2-byte length, a 2-byte type and then length bytes of
		// data, so the next entry begins at pos + size + 4.
		int pos = 8;
		while (pos < codecConfig.length)
		{
			int size = BufferUtils.byteArrayToInt(codecConfig, pos, 2);
			type = BufferUtils.byteArrayToString(codecConfig, pos + 2, 2);

			try
			{
				if (type.equals(FileChunk.replace(1013 / 164, "")))
				{
					// Only the entry with a fixed type is opened as a sample description box: a
					// 4-byte size, a 4-byte codec type, then the video fields.
					int codecBoxStart = pos + 4;
					int codecBoxEnd = codecBoxStart + BufferUtils.byteArrayToInt(codecConfig, codecBoxStart, 4);
					String codecType = BufferUtils.byteArrayToString(codecConfig, codecBoxStart + 4, 4);

					if (codecType.equals(FileChunk.replace(-23 - 53, "")))
					{
						int videoBoxStart = codecBoxStart + 8;

						// Starts at 8 to skip the 8 bytes after the box's size and type; the
						// fields below bring it to 42, and with 36 more the child boxes start 78
						// bytes after videoBoxStart, which is 86 bytes after codecBoxStart.
						int videoBoxPos = 8;

						videoBoxPos += 4; // uint16 version, uint16 revisionLevel
						videoBoxPos += 4; // uint32 vendor
						videoBoxPos += 4; // uint32 temporalQuality
						videoBoxPos += 4; // uint32 spatialQuality
						videoBoxPos += 2; // uint16 width
						videoBoxPos += 2; // uint16 height
						videoBoxPos += 4; // byte[4] horizontal resolution
						videoBoxPos += 4; // byte[4] vertical resolution
						videoBoxPos += 4; // uint32 datasize
						videoBoxPos += 2; // uint16 frameCount

						// length-prefixed compressor name, read but not used
						int compressorNameLength = BufferUtils.byteArrayToInt(codecConfig, videoBoxStart + videoBoxPos, 1);
						BufferUtils.byteArrayToString(codecConfig, videoBoxStart + videoBoxPos + 1, compressorNameLength);

						int videoBoxHeaderSize = videoBoxPos;
						videoBoxHeaderSize += 32; // byte[32] compressor name, its length byte included
						videoBoxHeaderSize += 4; // uint16 depth, int16 colorTableID

						int configBoxStart;

						configBoxStart = videoBoxStart + videoBoxHeaderSize;
						do
						{
							// Walks the child boxes; a size below 8 or one reaching past the
							// buffer ends the walk, which keeps the next offset inside the array.
							int configBoxSize = BufferUtils.byteArrayToInt(codecConfig, configBoxStart, 4);
							if (configBoxSize < 8 || configBoxSize > codecConfig.length - configBoxStart)
								break;

							String configType = BufferUtils.byteArrayToString(codecConfig, configBoxStart + 4, 4);
							if (configType.equals(FileChunk.replace(779 / 243, "")))
							{
								// Stores the box body after its 8-byte header; if several boxes
								// match, the last one stored wins.
								setCodecConfig(rtpTrack, codecConfig, configBoxStart + 8, configBoxSize - 8);
							}

							configBoxStart += configBoxSize;
						}
						while (configBoxStart < codecBoxEnd);
					}
				}
			}
			catch (Exception e)
			{
				// A malformed entry is logged and skipped, and the loop goes on with the next
				// entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(

						FileChunk.replace(659 / 155, "") + e.toString() //
				);
				e.printStackTrace();
			}

			pos += size + 4;
			// Stops when fewer than 5 bytes remain, too few for another entry header plus data.
			if (pos + 4 >= codecConfig.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(

					Base64.getChars("", 45 * 35) + rtpTrack.getTrackId() + "" + size + Base64.getChars("", 770 / 158) + DebugUtils.formatBytesShort(buf, offset, len) + "" //
			);
		}

		// Receiver reports see every packet, including ones rejected by the SSRC check below.
		receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buf, offset, size);
		
		if (!checkRTPSSRC(socketAddr, rtpTrack, buf, offset, size))
			return;
		
		size = removeRTPPadding(buf, offset, size);

		sequence.handleRTPPacket(rtpTrack, buf, offset, size);

		// The 32-bit RTP timestamp from bytes 4 to 7 of the fixed header.
		long packetTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4); // timestamp;

		timestamp.set(packetTimecode);

		setVideoCodecId(rtpTrack, 7);

		try
		{
			boolean rtpMarker = ((buf[offset + 1] >> 7) & 0x01) == 0x01;

			// paramPos is the offset of the 4-byte payload header, past the 12-byte RTP header and
			// any extensions.
			int paramPos = skipRTPExtensions(buf, offset, size, 12);

			int bytesUsed = 4;

			// In the first payload header byte, bits 2-3 give nri, bit 1 marks a sync sample and
			// bit 0 says a payload description follows.
			int nri = (buf[offset + paramPos + 0] >> 2) & 0x03;
			boolean isSyncSample = ((buf[offset + paramPos + 0] >> 1) & 0x01) == 0x01;
			boolean hasPayloadDescription = ((buf[offset + paramPos + 0] >> 0) & 0x01) == 0x01;

			boolean hasAuxHeaderSize = ((buf[offset + paramPos + 1] >> 7) & 0x01) == 0x01;
			boolean hasAuxHeaderData = ((buf[offset + paramPos + 2] >> 7) & 0x01) == 0x01;

			int auxLen = 0;
			int dataPos = 0;
			if (hasPayloadDescription)
			{
				boolean isStart = ((buf[offset + paramPos + bytesUsed + 0] >> 7) & 0x01) == 0x01;
				boolean isEnd = ((buf[offset + paramPos + bytesUsed + 0] >> 6) & 0x01) == 0x01;
				boolean isLast = ((buf[offset + paramPos + bytesUsed + 0] >> 5) & 0x01) == 0x01;
				boolean isDisposable = ((buf[offset + paramPos + bytesUsed + 0] >> 4) & 0x01) == 0x01;

				// auxLen counts the description including its 4-byte header and is padded up to a
				// multiple of 4: auxLen 30 gives align 2, packetSize 32 and 28 description bytes
				// copied after the header.
				auxLen = ((buf[offset + paramPos + bytesUsed + 2] << 8) + (buf[offset + paramPos + bytesUsed + 3] & 0xFF));

				// force int32 alignment of data
				int align = 4 - auxLen % 4;
				if (align == 4)
					align = 0;

				int packetSize = align + auxLen;
				int descriptionLength = packetSize - 4;

				// Descriptions are assembled only while no codec config is known and only when the
				// whole description fits in the packet.
				if(!isCodecConfig(rtpTrack) && descriptionLength >= 0 && paramPos + bytesUsed + 4 + descriptionLength <= size)
				{
					// the payload description may span several consecutive packets
					if (isLast)
					{
						// A packet with the isLast bit set starts a new description, discarding
						// any unfinished one.
						pendingDescription = new byte[packetSize - 4];
	
						System.arraycopy(buf, offset + paramPos + bytesUsed + 4, pendingDescription, 0, pendingDescription.length);
	
						fragmentStartSeq = sequence.longValue();
					}
					else
					{
						// Other pieces are appended only when they come from the packet right
						// after the previous piece; otherwise they are ignored.
						if (pendingDescription != null && fragmentStartSeq != -1 && sequence.longValue() == fragmentStartSeq + 1)
						{
							byte[] newPendingDescription = new byte[pendingDescription.length + (packetSize - 4)];
							System.arraycopy(pendingDescription, 0, newPendingDescription, 0, pendingDescription.length);
							System.arraycopy(buf, offset + paramPos + bytesUsed + 4, newPendingDescription, pendingDescription.length, packetSize - 4);
							pendingDescription = newPendingDescription;
							fragmentStartSeq = sequence.longValue();
						}
					}
	
					// The isDisposable bit completes the description: the gathered bytes are
					// parsed and the assembly state is cleared.
					if (isDisposable)
					{
						if (pendingDescription != null)
						{
							parsePayloadDescription(rtpTrack, pendingDescription);
							pendingDescription = null;
						}
						fragmentStartSeq = -1;
					}
				}

				// The description is skipped in the payload even when it was not assembled.
				dataPos += packetSize;
			}

			if (hasAuxHeaderSize)
			{
				// The auxiliary header is skipped with the same 4-byte padding rule, counted from
				// the end of any description.
				int auxHdrLen = ((buf[offset + paramPos + bytesUsed + dataPos + 2] << 8) + (buf[offset + paramPos + bytesUsed + dataPos + 3] & 0xFF));
				// force int32 alignment of data
				int align = 4 - auxHdrLen % 4;
				if (align == 4)
					align = 0;
				dataPos += align + auxHdrLen;
			}

			if (waitingForFirstEnd)
			{
				// The marker packet itself is dropped too, but its timestamp and sequence become
				// the baseline, so the next packet starts a fresh frame.
				if (rtpMarker)
				{
					startTimecode = timestamp.get();
					startSeq = sequence.longValue();
					waitingForFirstEnd = false;
				}

				frameCount++;
				packet = null;

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(

							logTimeContext(rtpTrack) + Base64.getChars("", 47 * 23) + frameCount //
					);
				}

				return;
			}

			long seq = sequence.longValue();
			// A sequence number other than startSeq + 1 means loss, reordering or duplication.
			if (startSeq != -1 && startSeq + 1 != seq)
			{
				boolean sendPacket = true;

				// Late or duplicate packets are dropped without moving the baseline.
				if (seq <= startSeq)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.getChars("", 96 + 25) + seq + Base64.getChars("", 39 + 32) + startSeq //
								);
					}

					return;
				}
				// When exactly one packet is missing, the stream resyncs if there is no open frame
				// or the new packet has the same timestamp as the last accepted one; otherwise
				// reception continues.
				if (startSeq + 2 == seq)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(
								logTimeContext(rtpTrack)
										+ Base64.getChars("", 59 - 52)
										+ seq + Base64.getChars("", -52 - 58)
										+ startSeq //
						);
					}

					if (startTimecode == -1 || packet == null || startTimecode == timestamp.get())
					{
						waitingForFirstEnd = true;
						frameCount = 0;
					}
				}
				else
				{
					// Any larger gap always resyncs.
					waitingForFirstEnd = true;
					frameCount = 0;

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(
								logTimeContext(rtpTrack)
										+ FileChunk.replace(99 + 118, "")
										+ seq + Base64.getChars("", 599 / 136)
										+ startSeq //
						);
					}
				}

				if (sendPacket)
				{
					if (packet != null)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(

									logTimeContext(rtpTrack) + Base64.getChars("", 47 * 25) //
							);
						}

						// The open frame is sent with the flag set to true, because the gap cut it
						// short.
						sendPacket(rtpTrack, packet, true);
					}
					packet = null;
				}

				if (waitingForFirstEnd)
				{
					// During resync the current packet is dropped as well, and the next marker
					// packet restarts reception.
					packet = null;
					return;
				}
			}

			startTimecode = timestamp.get();
			startSeq = sequence.longValue();

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(null).debug(

						Base64.getChars("", -20 - -26) + (size - (paramPos + bytesUsed + dataPos)) + FileChunk.replace(798 / 232, "") + timestamp + FileChunk.replace(-64 - -25, "") + rtpMarker + Base64.getChars("", 30 + 32) + sequence.longValue() //
				);
			}

			if ((paramPos + bytesUsed + dataPos) < size)
			{
				if (packet == null)
				{
					// Frame type 1 when the sync-sample bit is set on the frame's first payload
					// packet, 2 otherwise; later packets of the frame do not change it.
					int frameType = !isSyncSample ? 2 : 1;

					packet = new RTPPacket();

					packet.setType(9);
					packet.setCodec(7);
					packet.setFrameType(frameType);
					packet.setTimecode(timestamp.get());
				}

				// The fragment covers the bytes after the payload header, any description and any
				// auxiliary header.
				PacketFragment packetFragment = new PacketFragment(buf, offset + paramPos + bytesUsed + dataPos, size - (paramPos + bytesUsed + dataPos));

				packet.addFragment(packetFragment);
			}

			if (rtpMarker && packet != null)
			{
				// The marker bit ends the frame, which is sent with the flag set to false.
				sendPacket(rtpTrack, packet, false);
				packet = null;
			}
		}
		catch (Exception e)
		{
			// Errors such as reading past a short packet are logged; state, including any open
			// frame, stays as the failing step left it.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(

					FileChunk.replace(-31 - 62, "") + e.toString() //
			);
			e.printStackTrace();
		}

	}

	@Override
	public void startup(RTPTrack rtptrack)
	{
		// Takes the first-end wait setting from the track and registers this depacketizer as the
		// timecode provider for RTCP events.
		waitingForFirstEnd = rtptrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtptrack);
	}
	
	@Override
	public void shutdown(RTPTrack rtptrack)
	{
	}

	
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a baseline timestamp exists and RTCP time sync is ready for it; after
		// that, converts it with the track's timescale.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
		}
		return -1;
	}
}
