/*
 * Turns RTP audio packets that carry AU header sections into timed audio packets for a track.
 * Per-track bit lengths are read from track info once, and each payload's header section is then
 * read bit by bit to find the size, index and timing of each access unit. Each unit becomes a
 * fragment of a pending RTPPacket. A 7-byte ADTS header is stripped when it spans the whole
 * packet, and it also supplies the codec config if the track lacks one. Packets are written only
 * after the RTCP handler reports time sync, with the codec config written once before the first.
 * The timecode of the last handled packet backs getAdjTimecode, which startup registers as the
 * RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first write that has time sync, whether or not the track had a codec
	 * config by then, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds the unit being built; it is set back to null after each write or when time sync is not
	 * ready, so units never pile up across packets.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Stays false until the size-index or index length is positive; until then the lengths are
	 * re-read on every packet and no units are pulled out.
	 */
	private boolean paramsReady = false;
	private int sizeLength = 0;
	/**
	 * Byte count added after the header section when locating unit data; stays 0 if sizeLength is
	 * 0.
	 */
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int auxiliaryDataSizeLength = 0;
	private int streamStateLength = 0;
	private int sizeIndexLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int streamStateIndicationLength = 0;
	
	/**
	 * -1 means no packet has reached the end of the parse step yet; getAdjTimecode returns -1 in
	 * that case.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp into a long across wraparound.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	private boolean timecodeFromHeader = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 42));
		timecodeFromHeader = properties.getPropertyBoolean(FileChunk.replace(-22 - -45, ""), timecodeFromHeader);
	}
	
	/**
	 * Accepts any audio track, whatever its codec.
	 */
	public boolean canHandle(RTPTrack trackInfo)
	{
		return trackInfo.isAudio();
	}

	public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack trackInfo, byte pkt[], int offset, int len)
	{
		if (debugLog)
		{
			int max = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -30 - -42) + trackInfo.getTrackId() + "" + len + FileChunk.replace(57 * 41, "")+DebugUtils.formatBytesShort(pkt, offset, max) + "");
		}

		// Packets that fail the SSRC check are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(fromSocketAddress, trackInfo, pkt, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, trackInfo, pkt, offset, len);
	}

	/**
	 * Returns defaultVal when the entry is missing or not a valid int, so a bad value acts as an
	 * absent one.
	 */
	private final int getIntTrackInfo(RTPTrack trackInfo, String infoName, int defaultVal)
	{
		int ret = defaultVal;

		String value = trackInfo.getTrackInfo(infoName);
		if (value != null)
			try
			{
				ret = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				ret = defaultVal;
			}
		return ret;
	}
	

	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack trackInfo, byte buffer[], int off, int len)
	{
		if (debugLog)
		{
			int max = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 34) + trackInfo.getTrackId() + "" + len + Base64.getChars("", 84)+DebugUtils.formatBytesShort(buffer, off, max) + "");
		}

		// Receiver-report stats see every packet, even those the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(fromSocketAddress, trackInfo, buffer, off, len);

		if (!checkRTPSSRC(fromSocketAddress, trackInfo, buffer, off, len))
			return;

		// Padding is removed first so len covers only header plus payload for the sequence tracker
		// and for the bounds checks below.
		len = removeRTPPadding(buffer, off, len);

		sequence.handleRTPPacket(trackInfo, buffer, off, len);

		// Bytes 4 to 7 of the RTP header are the 32-bit timestamp.
		long timestamp = BufferUtils.byteArrayToLong(buffer, off + 4, 4);
		timecode.set(timestamp);		
		setAudioCodecId(trackInfo, 10);
				
		try
		{
			// The marker bit is the top bit of byte 1; here it is only used in the debug log.
			boolean marker = (buffer[off + 1] >> 7 & 0x1) == 1;
		
			int payloadOffset = 12; // fixed RTP header length
			// The returned value is used as the offset of the payload from off, past the fixed
			// header and any extension.
			int extHeaderLen = skipRTPExtensions(buffer, off, len, payloadOffset);

			if (!paramsReady)
			{
				sizeLength = getIntTrackInfo(trackInfo, FileChunk.replace(-26 - -8, ""), 0);
				constantSize = getIntTrackInfo(trackInfo, FileChunk.replace(1558 / 226, ""), 0);
				constantDuration = getIntTrackInfo(trackInfo, Base64.getChars("", 350 / 62), 0);
				auxiliaryDataSizeLength = getIntTrackInfo(trackInfo, FileChunk.replace(-50 - -33, ""), 0);
				streamStateLength = getIntTrackInfo(trackInfo, FileChunk.replace(114 + 20, ""), 0);
				sizeIndexLength = getIntTrackInfo(trackInfo, FileChunk.replace(8 - -8, ""), 0);
				indexLength = getIntTrackInfo(trackInfo, Base64.getChars("", -34 - 10), 0);
				indexDeltaLength = getIntTrackInfo(trackInfo, Base64.getChars("", 16 - -35), 0);
				ctsDeltaLength = getIntTrackInfo(trackInfo, FileChunk.replace(9 - -22, ""), 0);
				dtsDeltaLength = getIntTrackInfo(trackInfo, Base64.getChars("", 617 / 93), 0);
				randomAccessLength = getIntTrackInfo(trackInfo, Base64.getChars("", -64 - 63), 0);
				streamStateIndicationLength = getIntTrackInfo(trackInfo, Base64.getChars("", 91 - 1), 0);
				
				// Rounds the size length up to whole bytes and adds 2, e.g. 13 bits gives 1 + 1 +
				// 2 = 4.
				if(sizeLength > 0)
					auHeaderBytes = (sizeLength / 8) + (sizeLength % 8 > 0 ? 1 : 0) + 2;
				
				if (sizeIndexLength + indexLength > 0)
					paramsReady = true;
				
				if (paramsReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", -85 + 90)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(52 - -6, "")+constantSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-58 - 6, "")+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 743 / 189)+auxiliaryDataSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(21 * 53, "")+streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 801 / 131)+sizeIndexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 62 - -46)+sizeIndexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.getChars("", 71 - 40)+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(1099 / 243, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(105 - 47, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(-51 + 76, "")+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(47 * 7, "")+streamStateIndicationLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(857 / 133, "") + sizeLength);
				}
				
			}

			if(paramsReady)
			{
				int pos = 0;
				// AU-headers-length: 16-bit count of header bits
				int totalBits = (buffer[off+extHeaderLen+pos++] & 0xFF) << 8;
				totalBits |= (buffer[off+extHeaderLen+pos++] & 0xFF);
				// Bytes taken by the length field plus the header bits rounded up, e.g. 13 bits
				// gives 1 + 1 + 2 = 4, of which 2 bytes of header bits are copied below.
				int auHeaderSectionLen = (totalBits / 8) + (totalBits % 8 > 0 ? 1 : 0) + 2;
				BitReader bitReader = null;
				// If the header section would run past the packet, bitReader stays null and the
				// loop exits at once.
				if(auHeaderSectionLen <= len-extHeaderLen)
				{
					byte[] headerSectionBytes = new byte[auHeaderSectionLen - 2];
					System.arraycopy(buffer, off+extHeaderLen+pos, headerSectionBytes, 0, auHeaderSectionLen-2);
					bitReader = new BitReader(headerSectionBytes);
				}
				
				int rate = trackInfo.getTimescale();
				boolean isFirst = true;
				int index = 0; 
				int frameCount = 0;
				int bodyOffset = 0;			
				int size = 0;
				int cts = 0;
				int ctsFlag = 0;
				int dtsFlag = 0;
				int dts = 0;
				int randomAccess = 0;
				int streamState = 0;
				// Timecode of the first unit, used as the base when a unit carries a CTS delta.
				long fTimecode = timecode.get();
				
				do
				{
					// Every field read below first checks that enough bits remain and stops the
					// loop if not, so a short header section ends parsing without an exception.
					if(bitReader == null)
						break;

					size = 0;
					if(sizeIndexLength > 0)
					{
						if(bitReader.remaining() < sizeIndexLength)
							break;
						size = bitReader.getInt(sizeIndexLength);
					}
					else if(constantSize > 0)
					{
						size = constantSize;
					}
					
					// The first unit carries a full index and later ones carry a delta added to
					// the running index.
					if(isFirst && indexLength > 0)
					{
						if(bitReader.remaining() < indexLength)
							break;
						index = bitReader.getInt(indexLength);
					}
					else if(!isFirst && indexDeltaLength > 0)
					{
						if(bitReader.remaining() < indexDeltaLength)
							break;
						index += bitReader.getInt(indexDeltaLength);
					}
					
					cts = 0;
					ctsFlag = 0;
					if(ctsDeltaLength > 0)
					{
						if(bitReader.remaining() < 1)
							break;
						ctsFlag = bitReader.getBit();
						if(ctsFlag > 0)
						{
							if(bitReader.remaining() < ctsDeltaLength)
								break;							
							cts	 = bitReader.getIntSigned(ctsDeltaLength);
						}
					}
					
					dts = 0;
					dtsFlag = 0;
					if(dtsDeltaLength > 0)
					{
						if(bitReader.remaining() < 1)
							break;
						dtsFlag = bitReader.getBit();
						if(dtsFlag > 0)
						{
							if(bitReader.remaining() < ctsDeltaLength)
								break;
							dts = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					randomAccess = 0;
					if(randomAccessLength > 0)
					{
						if(bitReader.remaining() < 1)
							break;
						randomAccess = bitReader.getBit();
					}
					
					streamState = 0;
					if(streamStateIndicationLength > 0)
					{
						if(bitReader.remaining() < streamStateIndicationLength)
							break;
						streamState = bitReader.getInt(streamStateIndicationLength);
					}

					// The first unit keeps the packet timestamp; each later unit moves forward by
					// constantDuration, or by the track's samples per frame (e.g. 1024) when that
					// is 0, unless it has a CTS flag.
					if(!isFirst)
					{
						long fNewTimecode = timecode.get();
						if(ctsFlag == 0)
						{
							if(constantDuration > 0)
								fNewTimecode += constantDuration;
							else
								fNewTimecode += trackInfo.getSamplesPerFrame();
						}
						else
							fNewTimecode += fTimecode + cts;
						timecode.setAbs(fNewTimecode);
					}
					
					// A DTS delta is added on top of whatever timecode the steps above set.
					if(dtsFlag > 0)
					{
						long fNewTimecode = timecode.get();
						fNewTimecode += dts;
						timecode.setAbs(fNewTimecode);
					}
					
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.replace(881 / 172, "")+marker+FileChunk.replace(50 - 28, "")+timecode.get()+FileChunk.replace(-37 + 70, "")+size+Base64.getChars("", 17 * 49)+index+FileChunk.replace(1499 / 240, "")+cts+FileChunk.replace(21 * 49, "")+dts+FileChunk.replace(40 + 73, "")+randomAccess+Base64.getChars("", 11 - 24)+streamState);
					if (size > 0)
					{
						// Unit data starts after the header section and auHeaderBytes, plus the
						// sizes of the units before it in this packet.
						int fOff = off+extHeaderLen+auHeaderSectionLen+auHeaderBytes+bodyOffset;
						// Units whose size runs past the end of the packet are skipped but still
						// advance bodyOffset.
						if ((off+len) - fOff >= size)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType((byte)0x0f);
								pendingPacket.setTimecode(timecode.get());
							}

							PacketFragment fragment = new PacketFragment(buffer, fOff, size);
							pendingPacket.addFragment(fragment);
						
							IPacketFragment pFrame = pendingPacket.getFragments().get(0);
							// Seven bytes are the least needed to try decoding an ADTS header from
							// the start of the first fragment.
							if ((pFrame != null) && (pFrame.getLen() >= 7))
							{
								AACFrame frame = AACUtils.decodeFrame(pFrame.getBuffer(), pFrame.getOffset());
								if (frame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.replace(-10 - 37, "")+pendingPacket.getSize()+Base64.getChars("", 192 / 34)+frame.toString());

									// The header is stripped only when its frame size equals the
									// whole pending packet, so a payload with no ADTS header is
									// passed on as it is.
									if (frame.getSize() == pendingPacket.getSize())
									{
										if (trackInfo.getCodecConfig() == null)
										{
											// Two bytes are filled from the decoded frame and kept
											// on the track for later packets.
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
											trackInfo.setCodecConfig(codecConfig);
										}

										// strip the 7-byte ADTS header
										pFrame.setOffset(pFrame.getOffset() + 7);
										pFrame.setLen(pFrame.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}
							
							// Without RTCP time sync the unit is dropped rather than held, and a
							// warning check runs instead.
							boolean syncReady = rtcpHandler.isTimeSyncReady(trackInfo, pendingPacket.getTimecode());
							if (!syncReady)
							{
								pendingPacket = null;
								if (!syncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP timecode to the synced timeline using the track's
								// timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), rate);
								
								if (codecConfigPending)
								{
									byte ccData[] = trackInfo.getCodecConfig();
									if (ccData != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.getChars("", 27 + 70)+DebugUtils.formatBytesShort(ccData));
											AACFrame infoFrame = AACUtils.decodeAACCodecConfig(ccData, 0);
											if (infoFrame != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.replace(66 + 4, "")+infoFrame.toString());
										}
										RTPUtils.writeCodecConfig(trackInfo, adjTimecode, ccData);
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);
								pendingPacket.write(trackInfo, adjTimecode);
								pendingPacket = null;
							}
						}
					}
	
					bodyOffset += size;
					frameCount++;
					isFirst = false;
				}
				while(bitReader.count() < totalBits);
			}
			// Set even when no unit was written, so getAdjTimecode tracks the latest timestamp
			// received.
			lastTimecode = timecode.get();
		}
		catch(Exception e)
		{
			 // Any exception while parsing is logged, and the packet is dropped without stopping
			 // the depacketizer.
			 WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.getChars("", -27 - 19) + e.toString());
			 e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack trackInfo)
	{
		// Registers this object as the timecode provider so RTCP events can ask for
		// getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}
	
	public void shutdown(RTPTrack trackInfo)
	{
	}

	public long getAdjTimecode(RTPTrack trackInfo)
	{
		// Returns the last timecode mapped to the synced timeline, or -1 before the first packet
		// or while sync is not ready.
		if (lastTimecode != -1L && rtcpHandler.isTimeSyncReady(trackInfo, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackInfo.getTimescale());
		return -1L;
	}
}
