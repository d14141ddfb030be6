/*
 * Assembles H.263 frames from RTP packets by timestamp rather than by marker bit. When a packet
 * arrives with a timestamp different from the open frame's, that frame is sent and counted, and a
 * new one is opened for the packet. Each packet's payload header is parsed for its mode bits to
 * find where the picture data starts. Data is appended only once RTCP time sync is ready for the
 * frame's timecode. The first payload of a frame is decoded for its frame type, and if no key
 * frame appears within maxWaitFrames frames, key frames are forced at a fixed interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Depacketizes H.263 video carried in the RFC 2190 RTP payload format.
 */
public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] pendingData = null;
	private BitWriter bitWriter = null;
	private long lastFragmentSeq = -1;
	private int sourceWidth = 0;
	private int sourceHeight = 0;
	private H263Frame currentFrame = null;
	private byte[] pendingBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	private long startTimecode = -1;
	private long lastSeqNum = -1;
	private boolean waitingForFirstEnd = false;
	private int sourceFormat = 0;
	private boolean sawFirst = false;
	private int temporalRef = 0;
	private byte[] headerBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean canProcess = false;
	private long startSeqNum = -1;
	private RTPPacket lostPacket = null;
	private boolean inSync = true;
	private byte[] modeHeader = null;
	/**
	 * Number of frames sent so far, used as the frame index by the key-frame logic.
	 */
	private long frameCount = 0;
	/**
	 * frameCount value at the last decoded key frame, or -1 if none has been seen.
	 */
	private long lastKeyFrameSeq = -1;
	private boolean keyFrameWarned = false;
	/**
	 * After 300 frames without a key frame, every 48th frame from there on is marked as a key
	 * frame.
	 */
	private int maxWaitFrames = 300;
	private int keyFrameInterval = 48;

	public RTPDePacketizerRFC2190H263()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(346 / 100, ""));

		// Two-byte zero-filled array added as a fragment ahead of the data whenever the modeC bit
		// is set.
		modeHeader = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.replace(875 / 143, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 56 + 54) + rtpTrack.getTrackId() + "" + size + FileChunk.replace(618 / 137, "") + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		if (!checkRTCPSSRC(socketAddr, rtpTrack, buf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buf, offset, size);
	}

	/**
	 * Returns the open frame, creating one with frame type 2 and the given timecode only when none
	 * is open.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}

		return packet;
	}

	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{		
		if (debugLog)
		{
			int len = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 50 + 61) + rtpTrack.getTrackId() + "" + size + FileChunk.replace(29 * 27, "") + DebugUtils.formatBytesShort(buf, offset, len) + "");
		}

		 receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buf, offset, size);

		if (!checkRTPSSRC(socketAddr, rtpTrack, buf, offset, size))
			return;
		 
		size = removeRTPPadding(buf, offset, size);
		
		sequence.handleRTPPacket(rtpTrack, buf, offset, size);
		
		long packetTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4); // timestamp;
		timestamp.set(packetTimecode);

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);

		if (packet != null)
		{
			// A new timestamp closes the open frame, which is sent whatever it holds, including no
			// fragments when time sync was not ready, so each frame waits for the next frame's
			// first packet.
			if (packet.getTimecode() != timestamp.get())
			{
				sendPacket(rtpTrack, packet, false);
				frameCount++;
				packet = null;
			}
		}

		if (packet == null)
		{
			packet = getOrCreatePacket(timestamp.get());
		}

		try
		{
			int paramPos = skipRTPExtensions(buf, offset, size, 12);

			// Bits 1 and 2 of the first header byte give modeB and modeC; mode puts bit 0 of that
			// byte above the top 5 bits of the next byte, so bytes 0x01, 0x18 give 32 + 3 = 35.
			int modeB = ((buf[offset + paramPos + 0] >> 1) & 0x01);
			int modeC = ((buf[offset + paramPos + 0] >> 2) & 0x01);
			int mode = ((buf[offset + paramPos + 0] & 0x01) << 5) + ((buf[offset + paramPos + 1] >> 3) & 0x1F);
			int quality = (buf[offset + paramPos + 1]) & 7;
			// The base header is 2 bytes, plus 1 when modeB is set; mode bytes are added only once
			// time sync is ready.
			int bytesUsed = 1 + 1;
			if (modeB != 0)
				bytesUsed++;

			if (packet != null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				// Until RTCP time sync is ready, the packet's data is discarded and only the
				// missing-RTCP warning check runs.
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
					{
						checkRTCPMissingWarning();
					}
				}
				else
				{
					if (mode > 0)
						bytesUsed += mode;

					// A frame starts when the open packet has no data yet; its header is decoded
					// only when at least 5 payload bytes are present.
					boolean frameStart = packet.getSize() <= 0;
					if (modeC != 0)
					{
						packet.addFragment(new PacketFragment(modeHeader));
					}

					if (size - (paramPos + bytesUsed) > 0)
					{
						if (frameStart && size - (paramPos + bytesUsed) >= 5)
						{
							int frameType = 2;

							H263Frame h263Frame = H263Utils.decodeH263Header(buf, offset + paramPos + bytesUsed, size - (paramPos + bytesUsed));
							if (h263Frame != null)
							{
								frameType = h263Frame.frameType;
							}
		
							if(frameType == 1)
							{
								lastKeyFrameSeq = frameCount;
							}
							
							// no key frame seen within maxWaitFrames frames: from then on, mark every keyFrameInterval-th frame as a key frame
							if(lastKeyFrameSeq < 0 && frameCount == maxWaitFrames)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 63 * 27) + maxWaitFrames);
								keyFrameWarned = true;
							}

							// Once the warning has fired, frames at counts 300, 348, 396 and so on
							// are marked as key frames regardless of their header, and a key frame
							// decoded later does not stop this.
							if(keyFrameWarned && ((frameCount - maxWaitFrames) % keyFrameInterval) == 0)
								frameType = 1;
							
							packet.setFrameType(frameType);
						}

						packet.addFragment(new PacketFragment(buf, offset + paramPos + bytesUsed, size - (paramPos + bytesUsed)));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the open frame is kept.
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(37 * 15, "") + e.toString());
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
		// Returns -1 while startTimecode is -1 or time sync is not ready; otherwise converts it
		// with the track's timescale.
		if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
			return rtcpHandler.convertTimeSyncTimecode(startTimecode, rtpTrack.getTimescale());
		return -1;
	}
}
