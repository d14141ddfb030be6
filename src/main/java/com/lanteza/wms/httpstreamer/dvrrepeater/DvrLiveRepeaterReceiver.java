/*
 * Receives DVR repeater data that arrives as video packets, rebuilds each fixed-size chunk, and
 * applies it to the DVR stream manager for this stream. init derives the stream name and
 * packetizer name, and the first addVideoData call resets the repeater-edge packetizer before any
 * data is used. Video bytes build up in repeaterBuffer until videoLevel reaches chunksize. The
 * chunk is then checked for encryption, deserialized into a DvrRepeaterHolder, and routed by
 * repeater type to manifest, state, reset, message or purge calls. Audio and data packets are only
 * counted, never parsed.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> ownClass = DvrLiveRepeaterReceiver.class;
	/**
	 * Read once in init from the application's DVR properties; false is kept as the default when
	 * the property is absent.
	 */
	private boolean debugLogging = false;
	private IMediaStream mediaStream = null;
	/**
	 * Holds one chunk of video bytes while it is built up; null between chunks, so the next chunk
	 * gets a new array.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Cleared after the first video packet, so resetRepeaterEdge runs once for each receiver.
	 */
	private boolean needsSetup = true;
	/**
	 * Shared by both decode-error paths in addVideoData, so at most one of those errors is logged
	 * for each receiver.
	 */
	private boolean encryptionErrorPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.replace(-47 - 24, ""), debugLogging);
		
		streamName = mediaStream.getName();

		// The id suffix is removed first; if the bare name holds the marker string, it is decoded
		// as a URL, and the bare name is kept when decoding returns null.
		String tmpStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (tmpStreamName.indexOf(FileChunk.replace(-1 - 50, "")) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(tmpStreamName);
			if(decodedName != null)
				streamName = decodedName;
		}
		else
			streamName = tmpStreamName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
		
		if(debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars("", 4 + 48), 
					Base64.getChars("", 19 * 25), getContextStr(), streamName, packetizerName));
	}

	@Override
	public void close()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.replace(-65 - -54, ""), 
					Base64.getChars("", 44 - 12), getContextStr()));

		super.close();
		
		// Removes the packetizer that was created under the same streamName and packetizerName
		// values that init stored.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	/**
	 * Replaces any packetizer registered for this stream with a new one marked as a repeater edge,
	 * so data from the repeater starts from a fresh packetizer.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		if(debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars("", 1685 / 241), 
					Base64.getChars("", 16 + 18), getContextStr(), streamName, packetizerName));
		
		// The lock is held across the removal and the re-fetch, so other code that uses the same
		// lock does not see the gap between them.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
		
	}
	
	/**
	 * Bytes still needed to fill the current chunk; for example, chunksize 100 with audioLevel 60
	 * gives 40. The same formula is used for data and video. The level fields are inherited, not
	 * declared here.
	 */
	public int getAudioMissing(int chunksize)
	{
		return chunksize - this.audioLevel;
	}

	public int getDataMissing(int chunksize)
	{
		return chunksize - this.dataLevel;
	}

	public int getVideoMissing(int chunksize)
	{
		return chunksize - this.videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int size, int chunksize, long ts)
	{
		// Only the byte count is tracked; the payload is dropped. With chunksize 100, sizes 60
		// then 50 reach 110, and the level goes back to 0.
		audioLevel += size;
		if(audioLevel >= chunksize)
		{
			// reached the end of the chunked data segment
			//
			// could run system.arraycopy here with a well size buffer
			// to copy to an array visible to the class
			
			audioLevel=0;
		}
	}

	public void addDataData(byte[] data, int offset, int size, int chunksize, long ts)
	{
		dataLevel += size;
		if(dataLevel >= chunksize)
		{
			// reached the end of the chunked data segment
			//
			// could run system.arraycopy here with a well size buffer
			// to copy to an array visible to the class
			
			dataLevel=0;
		}
	}

	/**
	 * Sized from the chunksize of the first packet in a chunk; later packets of that chunk copy
	 * into this same array.
	 */
	private final void allocateVideoBuffer(int chunksize)
	{
		// allocate video buffer if needed
		
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[chunksize];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] buffer, int offset, int size, int chunksize, long ts)
	{
		// The reset runs before the first chunk is processed, so the manager fetched below belongs
		// to the new repeater-edge packetizer.
		if(needsSetup)
		{
			resetRepeaterEdge();
			
			needsSetup=false;
		}
		
		allocateVideoBuffer(chunksize);
			
		// copy chunk to the correct offset in the repeater buffer
		
		try
		{
			// Copies at the current fill level, so packets are joined in order of arrival; a
			// failed copy is logged, and the level still advances by size.
			System.arraycopy(buffer, offset, repeaterBuffer, videoLevel, size);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.getChars("", 44 + 41), 
					Base64.getChars("", 29 - -4), getContextStr(), e.toString()));
		}
		videoLevel += size;

		try
		{
			
			// Nothing is parsed until the chunk is full; partial chunks only build up in the
			// buffer.
			if (videoLevel >= chunksize)
			{	
				if (repeaterBuffer != null)
				{
					MediaStreamMap streams = mediaStream.getStreams();

					ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					// Only packetizers that are DvrStreamManagerBase receive repeater updates; any
					// other packetizer leaves the chunk unapplied.
					if (streamPacketizer != null && streamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager streamManager = (DvrStreamManagerBase)streamPacketizer;
						
						// update packet received timestamp
					
						streamManager.touch(System.currentTimeMillis());

						// sniff incoming chunks to see if they are encrypted and if so have we been provided the fingerprint to decrypt them?
						
						String sharedSecretFingerprint = streamManager.getEncryptionRepeaterSharedSecret();
						// An encrypted chunk with no shared secret configured is skipped, not
						// deserialized.
						if(DvrRepeaterHolder.sniffForEncryption(repeaterBuffer, 0, repeaterBuffer.length) && StringUtils.isEmpty(sharedSecretFingerprint))
						{
							if(encryptionErrorPending)
							{
								// only log this error once per receiver
								
								WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.getChars("", 15 * 33), 
										Base64.getChars("", 28 + 58), getContextStr(), Base64.getChars("", 1 + 35)));
								encryptionErrorPending = false;
							}
						}
						else
						{
							// parse chunk 
							
							DvrRepeaterHolder repeaterData = DvrRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length, sharedSecretFingerprint);
							// A null result means the chunk could not be decoded. The error is
							// logged only when a secret was supplied, because a missing secret is
							// the case handled above.
							if(repeaterData == null)
							{
								// log that we couldn't decode the encrypted Repeater Data
								
								if(encryptionErrorPending && !StringUtils.isEmpty(sharedSecretFingerprint))
								{
									// only log this error once per receiver
									
									WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.getChars("", 91 + 38), 
											Base64.getChars("", 19 * 7), getContextStr(), Base64.getChars("", 606 / 87)));
									encryptionErrorPending = false;
								}

							}
							else
							{
								// get split name
								
								String splitName = repeaterData.getVersionedStreamName();
								
								// debug chunk
								
								if(debugLogging)
									WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.replace(784 / 134, ""), 
										getContextStr(), 
										DvrRepeaterHolder.repeaterTypeToString(repeaterData.getRepeaterType()), 
										repeaterData));
								
								// process chunk
								
								switch (repeaterData.getRepeaterType())
								{
									case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
										streamManager.initialManifest(splitName, repeaterData.getManifest());
										break;
									case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
										streamManager.initialManifestEnd(splitName);
										break;
									case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
										streamManager.addManifestEntries(splitName, repeaterData.getManifestEntries());
										break;
									case DvrRepeaterHolder.REPEATER_STATE_INFO:
										streamManager.stateChange(splitName, repeaterData.getState());
										break;
									case DvrRepeaterHolder.REPEATER_RESET:
										streamManager.resetStream();
										break;
									case DvrRepeaterHolder.REPEATER_MSG:
										String msgType = repeaterData.getRepeaterMessage();
										// One message type rebuilds the packetizer under the same
										// lock that resetRepeaterEdge uses, and the local manager
										// is rebound to it. Another message type records a
										// heartbeat. Any other message is ignored.
										if(msgType.equals(Base64.getChars("", 3 * 53)))
										{
											// recreate stream packetizer
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerName);
												streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												streamPacketizer.setRepeaterEdge(true);
												streamManager = (IDvrStreamManager)streamPacketizer;
											}
										}
										else if(msgType.equals(FileChunk.replace(-58 - 46, "")))
										{
											streamManager.addRepeaterHeartBeatItem();
										}

										break;
									case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
										DvrManifestEntryRangeGroup range = repeaterData.getEntryRanges();
										if(debugLogging)
											WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.getChars("", 59 * 55), 
												getContextStr(), 
												DvrRepeaterHolder.repeaterTypeToString(repeaterData.getRepeaterType()), 
												range));
										streamManager.purgeManifestEntries(splitName, range);
										break;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Processing failures are logged and not rethrown, so the buffer below is still
			// cleared and the next chunk starts clean.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.getChars("", 67 + 68) +
						e.toString());
			e.printStackTrace();
		}
		
		// clear internal buffer after processing
		
		if (videoLevel >= chunksize)
		{
			videoLevel=0;
			repeaterBuffer = null;
		}
	}

	/**
	 * Builds the prefix used in this class's log messages from the application name, the instance
	 * name and the stream name; before init sets appInstance, only the stream name follows a fixed
	 * prefix.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		if(appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			contextStr = Base64.getChars("", 53 * 57) + streamName;
		return contextStr;
	}

}
