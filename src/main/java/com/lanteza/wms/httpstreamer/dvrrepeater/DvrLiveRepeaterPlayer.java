/*
 * Streams DVR repeater items from a live stream's DVR stream manager to a client, writing each
 * item as chunked messages on an output stream. The five-argument play is called repeatedly. On
 * its first call it locks the repeater streams, and close unlocks them. Each call fetches either
 * the initial repeater items or the items after the last sequence sent, or a heartbeat item when
 * idle, and passes them through sendRepeaterItems to packetOutput. The packetizer id, the next
 * sequence, the last send time and the warning flags persist across calls, so one instance serves
 * one stream in sequence.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> CLASS = DvrLiveRepeaterPlayer.class;

	/**
	 * Set from the DVR properties in init; when true, init, play and packetizer-id changes are
	 * logged at info level.
	 */
	private boolean debugLog = false;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence of the next item to request; -1 until the first batch is sent, and reset to -1
	 * whenever the packetizer id changes.
	 */
	private long repeaterSequence = -1;
	/**
	 * Reused by packetOutput to assemble chunk headers, so it must hold at least 12 bytes; it is
	 * sized from the client's send chunk size.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first play with a playable store always takes the initial-items branch.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * The warning flags make each warning log once until a successful pass through the
	 * playable-store branch sets them back to true.
	 */
	private boolean warnMissingStore = true;
	private boolean warnMissingEncryptionSecret=true;
	/**
	 * Milliseconds of idle time before a heartbeat item is requested; a value of zero or less
	 * disables heartbeats.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * Stays -1 until something is sent, so no heartbeat is produced before the first real batch.
	 */
	private long lastSendTime = -1;

	@Override
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		// The stream and the map must be set before the packetizer names, the app instance and the
		// DVR properties are read from them.
		super.init(stream, mediaStreamMap);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();

		WMSProperties dvrStreamStoreProps = appInstance.getDvrProperties();
		// Reads the interval from the DVR properties, keeping the 4000 ms field value as the
		// default.
		heartBeatInterval = dvrStreamStoreProps.getPropertyInt(FileChunk.replace(127 - 25, ""), heartBeatInterval);

		debugLog = dvrStreamStoreProps.getPropertyBoolean(FileChunk.replace(62 - 40, ""), debugLog);
		// Repeater streams are locked in the first play only when the application has a live
		// packetizer under the repeater name.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.replace(1542 / 247, ""), FileChunk.replace(37 * 3, ""), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}

	@Override
	public void close()
	{
		// Releases the locks taken in the first play before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or too small, so a smaller chunk size keeps the
	 * larger existing array.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean bCreateBuffer = false;
		if (workBuffer == null)
			bCreateBuffer = true;
		else if (workBuffer.length < sendChunkSize)
			bCreateBuffer = true;

		if (bCreateBuffer)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}

	/**
	 * This overload with an explicit stream sends nothing and always reports 0 bytes.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj obj, AMFObj headerPacketObj, AMFObj streamObj, long[] seqTCs)
	{
		return 0;
	}
	
	public int play(OutputStream outputStream, AMFObj obj, AMFObj headerPacketObj, AMFObj streamObj, long[] seqTCs)
	{
		int bytesWritten = 0;

		// Locking happens once per instance; firstPlay is cleared even when no lock was taken.
		if (firstPlay)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.replace(23 * 11, ""), FileChunk.replace(61 + 21, ""), getContextStr(), hasLivePacketizer));

			if (hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);

				String postfix = FileChunk.replace(59 + 27, "");
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, postfix);
			}

			firstPlay = false;
		}			

		Client client = (Client) mediaStream.getClient();
		// The chunk size is read on every call, so a change on the client takes effect at the next
		// play.
		sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			// Only a packetizer that is a DvrStreamManagerBase is served; any other non-null
			// packetizer makes the call return 0.
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			if (liveStreamPacketizer == null)
			{
				if (warnMissingStore)
				{
					warnMissingStore = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager dvrStreamManager = (IDvrStreamManager) liveStreamPacketizer;
				IDvrStreamStore streamStore = dvrStreamManager.getDefaultStreamingStore();
				if (streamStore != null && streamStore.canPlay())
				{
					String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted store with an empty shared secret sends nothing. The error is
					// logged once, then suppressed until a later pass succeeds.
					if (StringUtils.isEmpty(repeaterSharedSecret) && streamStore.hasEncryption())
					{
						if (warnMissingEncryptionSecret)
						{
							String CONTEXTSTR = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.replace(45 * 59, ""), Base64.getChars("", 4 + 99), CONTEXTSTR, FileChunk.replace(26 - -34, "")));
							warnMissingEncryptionSecret = false;
						}
							
					}
					else
					{
						warnMissingStore = true;
						warnMissingEncryptionSecret=true;
						List<DvrRepeaterHolder> list = new ArrayList<DvrRepeaterHolder>();

						int currentPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
						// A changed id (including the first call, when lastPacketizerId is -1)
						// means the source restarted. The sequence is reset, a repeater message is
						// queued first, and the initial items follow. Which message is queued
						// depends on whether a positive id was seen before.
						if (lastPacketizerId != currentPacketizerId)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.replace(37 * 41, ""), Base64.getChars("", 25 * 53), mediaStream.getContextStr(),lastPacketizerId,currentPacketizerId));

							repeaterSequence = -1;
							list.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? Base64.getChars("", 33 * 9) : Base64.getChars("", 900 / 166)));
							dvrStreamManager.getInitialRepeaterItems(list);
						}
						else
						{
							// Same packetizer: fetch only the items whose sequence follows the
							// last one sent.
							dvrStreamManager.getRepeaterItemsDvr(list, repeaterSequence);
						}

						lastPacketizerId = currentPacketizerId;


						// A heartbeat is added only when nothing is queued, something was sent
						// earlier, more than heartBeatInterval ms have passed, and the manager is
						// active. For example, with the default 4000 and a last send 4500 ms ago,
						// it is added, and fetching again picks it up.
						if (heartBeatInterval > 0 && list.size() == 0 && lastSendTime > 0 && System.currentTimeMillis() - lastSendTime > heartBeatInterval && dvrStreamManager.isActive())
						{
							dvrStreamManager.addRepeaterHeartBeatItem();
							dvrStreamManager.getRepeaterItemsDvr(list, repeaterSequence);
						}

						int size = list.size();
						if (size > 0)
						{
							bytesWritten += sendRepeaterItems(list, repeaterSharedSecret, outputStream, obj, headerPacketObj, streamObj, seqTCs);
							DvrRepeaterHolder holder = list.get(size - 1);
							// The next request starts after the last item sent; for example, if
							// the last holder's sequence is 41, the next call asks from 42.
							repeaterSequence = holder.getSequence() + 1;
							lastSendTime = System.currentTimeMillis();
						}
					}
				}
				else
				{
					// A store that is missing or cannot play logs one warning and sends nothing
					// until the store becomes playable.
					if (warnMissingStore)
					{
						String CONTEXTSTR = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.getChars("", -37 - 20), FileChunk.replace(92 - 91, ""), CONTEXTSTR, streamStore));
						warnMissingStore = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", -21 - -32) + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	/**
	 * These overloads only report success and do no work.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder with the shared secret and skips any that return null. An exception
	 * stops the remaining items, and only bytes already written are returned.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterList, String repeaterSharedSecret, OutputStream outputStream, AMFObj obj, AMFObj headerPacketObj, AMFObj streamObj, long[] seqTCs)
	{
		int bytesWritten = 0;
		try
		{
			for (DvrRepeaterHolder repeaterHolder : repeaterList)
			{
				DvrRepeaterHolderSerialized itemSerialized = repeaterHolder.serialize(repeaterSharedSecret);
				if (itemSerialized != null)
				{
					bytesWritten += packetOutput(outputStream, itemSerialized.getHeader(), itemSerialized.getHoffset(), itemSerialized.getHlen(), itemSerialized.getData(), itemSerialized.getDoffset(),
							itemSerialized.getDlen(), itemSerialized.getTimecode(), itemSerialized.getType(), headerPacketObj, workBuffer, sendChunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.replace(204 / 59, "") + e.toString());
		}
		return bytesWritten;
	}

	// Writes one message as a chunk header followed by header and data bytes, split into chunks of at most sendChunkSize bytes
	public int packetOutput(OutputStream out, byte[] outHeader, int outHOffset, int outHLen, byte[] outData, int outDOffset, int outDLen, long outTimecode, int outType, AMFObj headerPacketObj, byte[] headerBuffer, int sendChunkSize)
	{
		int bytesWritten = 0;
		try
		{	
			// The header's id is the chunk id, and outSrc is fixed at 1 for every message written
			// here.
			int outId = headerPacketObj.getId();
			int outSrc = 1;
			int outSize = outHLen + outDLen;

			// A new header object, or a timecode earlier than the last absolute one, forces an
			// absolute timecode and a full header.
			boolean sendAbsolute = headerPacketObj.isNew();

			IFasterByteArrayWriteReference byteWriteRef = null;
			if (out instanceof IFasterByteArrayWriteReference)
				byteWriteRef = (IFasterByteArrayWriteReference) out;

			if (!sendAbsolute)
			{
				if (outTimecode < headerPacketObj.getAbsTimecode())
				{
					sendAbsolute = true;
				}
			}

			// Example: last absolute 1000 and outTimecode 1040 give a delta of 40. With
			// outTimecode 900 the header switches to absolute, and 900 is sent as is.
			long relToIniTC = outTimecode - headerPacketObj.getAbsTimecode();

			if (sendAbsolute)
				relToIniTC = outTimecode;

			headerPacketObj.setAbsTimecodeLong(outTimecode);
			boolean fullHeader = sendAbsolute;
			headerPacketObj.setNew(false);

			int hLen = 1;

			headerBuffer[0] = (byte) (0xFF & (outId));

			// The 4-byte source field is little-endian, unlike the big-endian size and timecode
			// fields, and writing it marks the header as full.
			if (fullHeader || headerPacketObj.getSrc() != outSrc)
			{
				headerBuffer[8] = (byte) (0xFF & (outSrc));
				headerBuffer[9] = (byte) (0xFF & (outSrc) >> 8);
				headerBuffer[10] = (byte) (0xFF & (outSrc) >> 16);
				headerBuffer[11] = (byte) (0xFF & (outSrc) >> 24);

				headerPacketObj.setSrc(outSrc);
				hLen += 4;
				fullHeader = true;
			}

			// This branch has no effect; size and type are always written below.
			if (!fullHeader && headerPacketObj.getSize() == outSize)
			{
				// size and type are sent in every header
			}

			headerBuffer[4] = (byte) (0xFF & (outSize) >> 16);
			headerBuffer[5] = (byte) (0xFF & (outSize) >> 8);
			headerBuffer[6] = (byte) (0xFF & (outSize));

			headerBuffer[7] = (byte) (0xFF & (outType));

			headerPacketObj.setSize(outSize);
			headerPacketObj.setType(outType);
			hLen += 4;

			// Since hasEC is true, the 3-byte timecode is always written. With the steps above,
			// hLen ends as 8 (1+4+3) or as 12 when the source field is included.
			boolean hasEC = true;
			boolean extraTimecode = false;

			if (hasEC || (headerPacketObj.getTimecode() != relToIniTC) || headerPacketObj.isLastSentAbsTimecode())
			{
				long relTC2 = relToIniTC;

				// Values from 0xFFFFFF (16777215) upward put 0xFFFFFF in the 3-byte field, and the
				// full 4-byte timecode is sent after the header.
				if (relTC2 >= 0xFFFFFF)
				{
					relTC2 = 0xFFFFFF;
					extraTimecode = true;
				}

				headerBuffer[1] = (byte) (0xFF & (relTC2) >> 16);
				headerBuffer[2] = (byte) (0xFF & (relTC2) >> 8);
				headerBuffer[3] = (byte) (0xFF & (relTC2));

				// Absolute sends record 0 as the stored delta; relative sends record the delta
				// itself.
				headerPacketObj.setTimecode(sendAbsolute ? 0 : relToIniTC);
				hLen += 3;
				hasEC = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String strHLen = FileChunk.replace(113 + 92, "") + hLen;
				if (hLen <= 4)
					WMSLoggerFactory.getLogger(null).error(strHLen);
				else
					WMSLoggerFactory.getLogger(null).info(strHLen);
			}

			headerPacketObj.setLastSentAbsTimecode(sendAbsolute);

			// Ids of 64 and above use an extended id: the first byte carries the header-type bits,
			// and the low bits say whether 1 or 2 id bytes follow. For example, outId 70 gives
			// extraId 6 in 2 bytes; with hLen 8 the first byte is 0x40 and the second is 6. The
			// header then continues from headerBuffer[1], so one byte fewer of it is counted.
			if (outId >= 64)
			{
				int extraId = outId - 64;
				int extraIdLen = (extraId > 255) ? 3 : 2;

				byte extraIdBuffer[] = new byte[extraIdLen];
				switch (hLen)
				{
				case 1:
					extraIdBuffer[0] = (byte) (0xC0 + (extraIdLen - 2));
					break;
				case 4:
					extraIdBuffer[0] = (byte) (0x80 + (extraIdLen - 2));
					break;
				case 8:
					extraIdBuffer[0] = (byte) (0x40 + (extraIdLen - 2));
					break;
				case 12:
					extraIdBuffer[0] = (byte) (0x00 + (extraIdLen - 2));
					break;
				}

				extraIdBuffer[1] = (byte) (0xFF & (extraId));
				if (extraIdLen == 3)
					extraIdBuffer[2] = (byte) (0xFF & (extraId) >> 8);

				// When the stream implements IFasterByteArrayWriteReference, bytes are copied into
				// fresh arrays before writing, so later reuse of headerBuffer cannot change data
				// already handed over.
				if (byteWriteRef != null)
				{
					byteWriteRef.write(extraIdBuffer, 0, extraIdLen, true);
					byte h2Buffer[] = new byte[hLen - 1];
					System.arraycopy(headerBuffer, 1, h2Buffer, 0, h2Buffer.length);
					byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
				}
				else
				{
					out.write(extraIdBuffer, 0, extraIdLen);
					out.write(headerBuffer, 1, hLen - 1);
				}

				bytesWritten += hLen + extraIdLen - 1;
			}
			else
			{
				// Header-type bits go into the top two bits of the id byte: 0x40 for an 8-byte
				// header and none for a 12-byte one.
				switch (hLen)
				{
				case 1:
					headerBuffer[0] |= 0xC0;
					break;
				case 4:
					headerBuffer[0] |= 0x80;
					break;
				case 8:
					headerBuffer[0] |= 0x40;
					break;
				case 12:
					break;
				}

				if (byteWriteRef != null)
				{
					byte h2Buffer[] = new byte[hLen];
					System.arraycopy(headerBuffer, 0, h2Buffer, 0, hLen);
					byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
				}
				else
					out.write(headerBuffer, 0, hLen);

				bytesWritten += hLen;
			}

			// headerBuffer is reused for the extended timecode, whose bytes follow right after the
			// header.
			if (extraTimecode)
			{
				headerBuffer[0] = (byte) (0xFF & relToIniTC >> 24);
				headerBuffer[1] = (byte) (0xFF & relToIniTC >> 16);
				headerBuffer[2] = (byte) (0xFF & relToIniTC >> 8);
				headerBuffer[3] = (byte) (0xFF & relToIniTC);

				if (byteWriteRef != null)
				{
					byte h2Buffer[] = new byte[4];
					System.arraycopy(headerBuffer, 0, h2Buffer, 0, 4);
					byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
				}
				else
					out.write(headerBuffer, 0, 4);

				bytesWritten += 4;
				extraTimecode = true;
			}

			// A message with no payload ends after its header.
			if (outSize <= 0)
			{
				return bytesWritten;
			}

			int tSize = outHLen + outDLen;

			int outHOffset2 = 0;
			int outOffset2 = 0;
			boolean bFirstLoop = true;

			// Sends header bytes first, then data, at most sendChunkSize bytes per chunk. Example:
			// 5 header bytes, 300 data bytes and chunk size 128 give chunks of 5+123, 128 and 49
			// bytes, and the second and third each get a 1-byte continuation header.
			while (true)
			{
				// continuation chunks get a one-byte (or extended id) header
				if ((outHOffset2 + outOffset2) > 0)
				{
					// Continuation headers carry only the id with type bits 0xC0. The extended
					// timecode is repeated after each one when it was used.
					if (outId >= 64)
					{
						int extraId = outId - 64;
						int extraIdLen = (extraId > 255) ? 3 : 2;

						headerBuffer[0] = (byte) (0xC0 + (extraIdLen - 2));
						headerBuffer[1] = (byte) (0xFF & (extraId));
						if (extraIdLen == 3)
							headerBuffer[2] = (byte) (0xFF & (extraId) >> 8);

						if (byteWriteRef != null)
						{
							byte h2Buffer[] = new byte[extraIdLen];
							System.arraycopy(headerBuffer, 0, h2Buffer, 0, extraIdLen);
							byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
						}
						else
							out.write(headerBuffer, 0, extraIdLen);

						bytesWritten += extraIdLen;
					}
					else
					{
						headerBuffer[0] = (byte) (0xFF & (outId) | 0xC0);

						if (byteWriteRef != null)
						{
							byte h2Buffer[] = new byte[1];
							System.arraycopy(headerBuffer, 0, h2Buffer, 0, 1);
							byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
						}
						else
							out.write(headerBuffer, 0, 1);

						bytesWritten += 1;
					}

					if (extraTimecode)
					{
						headerBuffer[0] = (byte) (0xFF & relToIniTC >> 24);
						headerBuffer[1] = (byte) (0xFF & relToIniTC >> 16);
						headerBuffer[2] = (byte) (0xFF & relToIniTC >> 8);
						headerBuffer[3] = (byte) (0xFF & relToIniTC);

						if (byteWriteRef != null)
						{
							byte h2Buffer[] = new byte[4];
							System.arraycopy(headerBuffer, 0, h2Buffer, 0, 4);
							byteWriteRef.write(h2Buffer, 0, h2Buffer.length, true);
						}
						else
							out.write(headerBuffer, 0, 4);

						bytesWritten += 4;
						extraTimecode = true;
					}

				}

				int tLen = sendChunkSize;

				// The last chunk is cut to the bytes still unsent.
				if (tLen > (tSize - (outHOffset2 + outOffset2)))
				{
					tLen = (tSize - (outHOffset2 + outOffset2));
				}

				if (tLen > 0)
				{
					if (outHOffset2 < outHLen)
					{
						int len = tLen;

						if (len > (outHLen - outHOffset2))
						{
							len = (outHLen - outHOffset2);
						}

						if (byteWriteRef != null)
							byteWriteRef.write(outHeader, outHOffset + outHOffset2, len, true);
						else
							out.write(outHeader, outHOffset + outHOffset2, len);

						outHOffset2 += len;
						bytesWritten += len;

						tLen -= len;
					}

					if (tLen > 0)
					{
						if (outOffset2 < outDLen)
						{
							int len = tLen;

							if (len > (outDLen - outOffset2))
							{
								len = (outDLen - outOffset2);
							}

							if (byteWriteRef != null)
								byteWriteRef.write(outData, outDOffset + outOffset2, len, true);
							else
								out.write(outData, outDOffset + outOffset2, len);

							outOffset2 += len;
							bytesWritten += len;

							if (len < tLen)
							{
								tLen -= len;
							}
						}
					}
				}

				// The loop ends once header and data bytes together reach tSize.
				if ((outHOffset2 + outOffset2) < tSize)
				{
				}
				else
				{
					break;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars("", 675 / 194) + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	/**
	 * Joins application name, instance name and stream name with empty separators. A fixed string
	 * replaces the application part when no app instance is set, and the stream name is left off
	 * when there is no stream.
	 */
	public String getContextStr()
	{
		String contextStr;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + ""; 
		else
			contextStr = FileChunk.replace(7 + 54, "");

		if (mediaStream != null)
			contextStr += mediaStream.getName();

		return contextStr;

	}

}
