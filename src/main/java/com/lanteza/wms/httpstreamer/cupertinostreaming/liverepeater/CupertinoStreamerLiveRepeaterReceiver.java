/*
 * Takes a live stream whose video channel carries serialized Cupertino repeater messages,
 * reassembles each message from partial chunks, and applies it to the Cupertino packetizer found
 * by stream name and packetizer id. init resolves that name and id. The first addVideoData call
 * after init or a reset recreates the packetizer as a repeater edge, and close and resetTimecodes
 * clear the buffering state so the next video data triggers that setup again. Audio and data
 * chunks are only counted toward their fill levels, and their bytes are dropped.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds one message being assembled; it is sized by the first chunk's totalLen and released
	 * once the message is handled.
	 */
	private byte[] chunkBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * Stays true until the first video chunk recreates the packetizer; internalResetStream sets it
	 * back so the next chunk recreates it again.
	 */
	private boolean awaitingSetup = true;

	@Override
	public void init(IMediaStream mediaStream) {
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();

		streamName = this.mediaStream.getName();
		MediaCasterStreamId idItem = MediaCasterItem.parseIdString(streamName);
		String name = idItem.getName();

		// An encoded name is decoded, but if decoding returns null, streamName keeps the media
		// stream's full name rather than the parsed name.
		if (name.indexOf(FileChunk.replace(22 - 29, "")) >= 0) {
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (decodedName != null)
				streamName = decodedName;
		} else {
			streamName = name;
		}

		packetizerId = this.mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr() {
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any half-built message and re-arms setup, so the next addVideoData starts from an
	 * empty buffer with a fresh packetizer.
	 */
	protected void internalResetStream() {
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(246 / 62, "") + getContextStr() + "" + packetizerId);

		chunkBuffer = null;
		chunkCount = 0;
		audioChunkCount = 0;
		awaitingSetup = true;

	}

	@Override
	public void close() {
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(334 / 49, "") + getContextStr() + "" + streamName + "" + packetizerId);

		// The packetizer is removed under streamName as resolved in init, so init must have run
		// before close.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes and recreates the packetizer while holding the map's packetizer lock, so the two
	 * steps act as one for other code that takes the same lock. The new instance is marked as a
	 * repeater edge.
	 */
	private final void recreatePacketizer() {

		MediaStreamMap streamsMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 33 * 63) + getContextStr() + "" + streamName + "" + packetizerId);

		synchronized (streamsMap.getLiveStreamPacketizerLock()) {
			streamsMap.removeLiveStreamPacketizer(streamName, packetizerId);
			streamsMap.getLiveStreamPacketizer(streamName, packetizerId, true).setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still expected for the current audio message, e.g. totalLen 1000 with 400 already
	 * counted gives 600.
	 */
	public int getAudioMissing(int totalLen) {
		return totalLen - this.audioLevel;
	}

	public int getDataMissing(int totalLen) {
		return totalLen - this.dataLevel;
	}

	public int getVideoMissing(int totalLen) {
		return totalLen - this.videoLevel;
	}

	/**
	 * Audio bytes are not kept; only the level moves, wrapping to 0 once it reaches totalLen, e.g.
	 * chunks of 200 and 100 for totalLen 300 give 200, then 0.
	 */
	public void addAudioData(byte[] bBuffer, int offset, int dataLen, int totalLen, long timecode) {
		this.audioLevel += dataLen;
		if (this.audioLevel >= totalLen) {
			this.audioLevel = 0;
		}
	}

	public void addDataData(byte[] bBuffer, int offset, int dataLen, int totalLen, long timecode) {
		this.dataLevel += dataLen;
		if (this.dataLevel >= totalLen) {
			this.dataLevel = 0;
		}
	}

	/**
	 * Allocates only when no buffer exists, so the first chunk's totalLen fixes the size for the
	 * whole message, and videoLevel restarts at 0.
	 */
	private final void allocateBuffer(int len) {
		if (chunkBuffer == null) {
			chunkBuffer = new byte[len];
			this.videoLevel = 0;
		}

	}

	public void addVideoData(byte[] bBuffer, int offset, int dataLen, int totalLen, long timecode) {
		// initialize the packetizer if it is the first time we are called
		if (awaitingSetup) {
			recreatePacketizer();
			awaitingSetup = false;
		}
		// allocate the buffer to hold all the incoming data
		allocateBuffer(totalLen);
		// copy the incoming data into the buffer complete video frame
		try {
			// A failed copy is only logged; videoLevel still advances below, so the message still
			// completes and its buffer is then discarded.
			System.arraycopy(bBuffer, offset, chunkBuffer, this.videoLevel, dataLen);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(31 - -9, "") + getContextStr() + "" + packetizerId + FileChunk.replace(37 * 45, "") + ex.toString());
		}
		this.videoLevel += dataLen;

		// wait until the end of the complete video frame then decode to get the message
		int messageType = -1;
		try {
			// A message is complete once the copied bytes reach totalLen, e.g. chunks of 3000 and
			// 2000 for totalLen 5000.
			if (this.videoLevel >= totalLen && chunkBuffer!=null) {
				// decode the message and apply it to the packetizer
				MediaStreamMap streamsMap = mediaStream.getStreams();
				// The create flag is true, so a packetizer is made if none exists for this name
				// and id.
				ILiveStreamPacketizer packetizer = streamsMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				// If the packetizer is not a Cupertino one, the message is dropped without being
				// applied.
				if (packetizer!= null && packetizer instanceof LiveStreamPacketizerCupertino) {
					LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino) packetizer;
					cupertinoPacketizer.touch(System.currentTimeMillis());
					// A null result means nothing is applied, but the buffer is still cleared
					// below.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(chunkBuffer, 0, chunkBuffer.length);
					if (holder != null) {
						messageType = holder.getRepeaterType();
						switch (messageType) {
							case CupertinoRepeaterHolder.REPEATER_START:
								cupertinoPacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							case CupertinoRepeaterHolder.REPEATER_TS:
								// chunkCount counts the TS pieces added since the last
								// REPEATER_END, which sets it back to 0; audioChunkCount does the
								// same for the audio cases.
								chunkCount++;
								cupertinoPacketizer.addToChunkTS(holder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_END:
								chunkCount = 0;
								cupertinoPacketizer.endChunkTS(holder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_RESET:
								cupertinoPacketizer.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								cupertinoPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								cupertinoPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_START:
								cupertinoPacketizer.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_TS:
								audioChunkCount++;
								cupertinoPacketizer.addToChunkAudioTS(holder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_END:
								audioChunkCount = 0;
								cupertinoPacketizer.endChunkAudioTS(holder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_MSG:
								// This message rebuilds the packetizer under the lock in the same
								// way as recreatePacketizer.
								if (holder.getRepeaterMessage().equals(Base64.getChars("", -46 - -12))) {
									synchronized (streamsMap.getLiveStreamPacketizerLock()) {
										streamsMap.removeLiveStreamPacketizer(streamName, packetizerId);
										ILiveStreamPacketizer partner = streamsMap.getLiveStreamPacketizer(streamName, packetizerId, true);
										partner.setRepeaterEdge(true);
										LiveStreamPacketizerCupertino partnerCupertino = (LiveStreamPacketizerCupertino) partner;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(3 + 116, "") + messageType + "" + getContextStr() + "" + packetizerId + "");
								break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// messageType is still -1 here if the failure happened before the holder's type was
			// read.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(63 * 47, "") + messageType + "" + getContextStr() + "" + packetizerId + FileChunk.replace(62 - 45, "") + ex.toString());
		}
		// Once a message is complete, the buffer and level are cleared whatever the decoding
		// result, so the next chunk starts a new message.
		if (this.videoLevel >= totalLen) {
			this.videoLevel = 0;
			chunkBuffer = null;
		}
	}
}
