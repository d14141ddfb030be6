/*
 * Turns repeater traffic arriving on a live stream back into calls on a
 * LiveStreamPacketizerSanJose for the same stream name. Video data is gathered into a buffer sized
 * to the requested message length. Once a full message is in, it is deserialized into a
 * SanJoseRepeaterHolder and dispatched by its repeater type. Audio and data payloads are only
 * counted, never stored. The first video call after init or a reset replaces the packetizer with a
 * fresh one marked as a repeater edge, and close or resetTimecodes arm that step again.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds one repeater message while it is being assembled; allocated on the first video call of
	 * a message and dropped once videoLevel reaches the requested size.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts TS and metadata messages since the last end-of-chunk message; cleared there and on
	 * every reset.
	 */
	private int chunkCounter = 0;
	
	/**
	 * True until the first video call after init or a reset, which then calls resetRepeaterEdge
	 * once.
	 */
	private boolean edgePending = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		String streamNameStr = MediaCasterItem.parseIdString(streamName).getName();
		
		// The parsed name is used as is unless it contains the marker looked for here; in that
		// case the URL-decoded stream name replaces it, and a null decode leaves the unparsed name
		// from getName.
		if (streamNameStr.indexOf(FileChunk.replace(123 + 81, "")) >= 0)
		{
			String temp = LiveMediaStreamURL.decodeURLToStreamName(streamNameStr);
			if (temp != null)
				streamName = temp;
		}
		else
			streamName = streamNameStr;
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins application name, instance name and stream name with empty separators, for use in
		// log lines.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 625/121)+getContextStr()+""+packetizerName);

		// Nulling the buffer is enough to restart assembly, because allocateBuffer zeroes
		// videoLevel whenever it allocates.
		repeaterBuffer = null;
		chunkCounter = 0;
		edgePending = true;
	}
	
	@Override
	public void close()
	{
		super.close();
	
		WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 37*35)+getContextStr()+""+streamName+""+packetizerName);
		// Removes this stream's packetizer under the decoded stream name and packetizer name
		// before local state is cleared.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		// Arms edgePending again, so the next video call replaces the packetizer.
		internalResetStream();
	}
	
	private final void resetRepeaterEdge() 
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(-1-61, "")+getContextStr()+""+streamName+""+packetizerName);
		
		// Removal and recreation happen under the map's packetizer lock, so code that takes the
		// same lock never sees the step between them.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int requestedSize)
	{
		// Returns the bytes still needed to complete a message of requestedSize; for example,
		// requestedSize 100 with audioLevel 40 gives 60.
		return requestedSize - audioLevel;
	}
	
	public int getDataMissing(int requestedSize)
	{
		return requestedSize - dataLevel;
	}
	
	public int getVideoMissing(int requestedSize)
	{
		return requestedSize - videoLevel;
	}
	
	public void addAudioData(byte[] buffer, int offset, int len, int requestedSize, long timecode)
	{
		// Audio bytes are discarded. Only the level advances, and it wraps to 0 once it reaches
		// requestedSize so the next message starts fresh.
		audioLevel += len;
		if (audioLevel >= requestedSize)
			audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int requestedSize, long timecode)
	{
		// Data is counted the same way: with requestedSize 50, calls of 30 and 20 reach 50 and the
		// level returns to 0.
		dataLevel += len;
		if (dataLevel >= requestedSize)
			dataLevel = 0;
	}
	
	private final void allocateBuffer(int size) 
	{
		// Allocates only at the start of a message, so later calls append into the same buffer;
		// its size is fixed by the requestedSize of the first call.
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[size];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int len, int requestedSize, long timecode)
	{
		if (edgePending)
		{
			resetRepeaterEdge();
			edgePending = false;
		}
		
		allocateBuffer(requestedSize);
		
		try
		{
			// A copy that throws is logged, and the level still advances by len.
			System.arraycopy(buffer, offset, repeaterBuffer, videoLevel, len);			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(38-28, "")+getContextStr()+""+this.packetizerName+Base64.getChars("", 849/138)+ex.toString());
		}
		
		videoLevel += len;

		int repeaterType = -1;
		
		try
		{
			// For example, a requestedSize of 300 arriving as three calls of 100 raises videoLevel
			// to 100, 200 and 300; only the third call deserializes the whole buffer.
			if (videoLevel >= requestedSize && repeaterBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.packetizerName, true);
				// Messages are acted on only when the packetizer is the SanJose type; otherwise
				// the full buffer is still discarded below.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					
					// Stamps the packetizer with the current wall-clock time on every complete
					// message.
					liveStreamPacketizerSanJose.touch(System.currentTimeMillis());
					
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					if (holder != null)
					{
						// dispatch on the type of the received repeater packet
						repeaterType = holder.getRepeaterType();
						switch(repeaterType)
						{
							case SanJoseRepeaterHolder.REPEATER_START:
								liveStreamPacketizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							
							case SanJoseRepeaterHolder.REPEATER_END:
								chunkCounter = 0;
								liveStreamPacketizerSanJose.endChunkTS(holder.getTimecode());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_TS:
								chunkCounter++;
								liveStreamPacketizerSanJose.addToChunkTS(holder.getHolder());
								break;
							
							case SanJoseRepeaterHolder.REPEATER_RESET:
								liveStreamPacketizerSanJose.resetStream();
								break;
								
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								liveStreamPacketizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								liveStreamPacketizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_METADATA:
								chunkCounter++;
								liveStreamPacketizerSanJose.setMetaData(holder.getHolder());
								break;
		
							case SanJoseRepeaterHolder.REPEATER_MSG:
								
								// Only a message equal to this one string triggers the rebuild;
								// any other message is ignored.
								if (holder.getRepeaterMessage().equals(FileChunk.replace(55*53, "")))
								{
									// Performs the same replacement as resetRepeaterEdge, inline
									// under the packetizer lock.
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, this.packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
									}
								}
								
								break;
								
							default:
								// Unknown repeater types are logged and otherwise ignored.
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(59*51, "")+repeaterType+""+getContextStr()+""+this.packetizerName+"");		
								break;
						}
						
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", -58 - -9)+repeaterType+""+getContextStr()+""+this.packetizerName+FileChunk.replace(181/36, "")+ex.toString());
		}
		
		// Runs outside the try, so a message whose processing threw is still discarded and the
		// next call starts a new buffer.
		if (videoLevel >= requestedSize)
		{
			videoLevel = 0;
			repeaterBuffer = null;
		}
	}

}
