/*
 * Rebuilds a live Smooth Streaming packetizer from repeated data that arrives as stream packets.
 * Audio and data packets only advance their fill counters. Video packets are copied into one
 * buffer until the announced size is reached; the buffer is then decoded as a
 * SmoothStreamingRepeaterHolder and dispatched to the packetizer found by streamName and
 * packetizerName. The first video packet after init or a reset replaces that packetizer with one
 * marked as a repeater edge. internalResetStream clears the buffer and re-arms that first-packet
 * step.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the message being assembled from video packets; it is null between messages and sized
	 * by the size argument of the first packet of each message.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int mediaCounter = 0;
	/**
	 * While true, the next video packet recreates the packetizer; internalResetStream sets it back
	 * to true.
	 */
	private boolean firstVideoPacket = true;
	
	@Override
	public void init(IMediaStream stream) 
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		
		// If the parsed name contains the marker it is decoded as a URL, and a null decode leaves
		// streamName as the full raw stream name; otherwise the parsed name is used as is.
		MediaCasterStreamId streamInfo = MediaCasterItem.parseIdString(streamName);
		String name = streamInfo.getName();
		
		if (name.indexOf(Base64.getChars("",599/140)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			
			if (decodedStreamName != null)
			{
				streamName = decodedStreamName;
			}
		}
		else
		{
			streamName = name;
		}
		
		// streamName and packetizerName together are the key for every packetizer lookup, removal
		// and creation below.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}	
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+ ""+appInstance.getName()+ ""+streamName;
	}

	/**
	 * Drops any partly filled message, so the next video packet starts a new buffer and triggers
	 * resetRepeaterEdge again.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(27+57,"")+getContextStr()+ ""+packetizerName);

		repeaterBuffer = null;
		mediaCounter = 0;		
		firstVideoPacket = true;
	}
	
	@Override
	public void close() 
	{
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.replace(21*39,"")+getContextStr()+ ""+streamName+ ""+packetizerName);
		
		// The packetizer is removed before the local state is cleared, so a later packet creates a
		// new one rather than reusing this one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	
	/**
	 * The lock keeps the remove and the re-get as one step for other code holding the same lock;
	 * the true flag makes the get return a new packetizer, which is then marked as a repeater
	 * edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.getChars("",7*11) + getContextStr() +""+ streamName+ ""+packetizerName);

		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizerObj = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizerObj.setRepeaterEdge(true);
		}		
	}
	
	/**
	 * Bytes still needed to complete the current message, e.g. size 1000 with audioLevel 600 gives
	 * 400.
	 */
	public int getAudioMissing(int size)
	{
		return size - super.audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size - super.dataLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - super.videoLevel;
	}
	
	/**
	 * Audio bytes are only counted, not stored; the counter returns to 0 once it reaches the
	 * message size.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long ts) 
	{
		super.audioLevel += len;

		if (super.audioLevel >= size)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int size, long ts) 
	{
		super.dataLevel += len;

		if (super.dataLevel >= size)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only at the start of a message, so later packets of the same message keep filling
	 * the same buffer from videoLevel.
	 */
	private final void allocateBuffer(int size)
	{
		if (repeaterBuffer == null)
		{
			repeaterBuffer = new byte[size];
			super.videoLevel = 0;
		}
	}

	
	/**
	 * Appends one chunk of a serialized repeater message; e.g. with size 3000 and chunks of 1000,
	 * videoLevel goes 1000, 2000, 3000 and only the third call decodes and dispatches.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long ts) 
	{
		if (firstVideoPacket == true)
		{
			resetRepeaterEdge();
			firstVideoPacket = false;
		}
		
		allocateBuffer(size);
		try
		{
			// A chunk that does not fit is logged and skipped, but videoLevel still advances by
			// len below.
			System.arraycopy(data, offset, repeaterBuffer, super.videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("",49*29)+getContextStr()+ ""+packetizerName+ Base64.getChars("",23*47)+e.toString());
		}
		
		super.videoLevel += len;
		
		int type = -1;
		try
		{
			// Decodes only once the whole message has arrived.
			if (super.videoLevel >= size && repeaterBuffer != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();
				ILiveStreamPacketizer packetizerObj = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizerObj != null && packetizerObj instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizerObj;
					
					// Each complete message records the current time on the packetizer.
					liveStreamPacketizer.touch(System.currentTimeMillis());

					SmoothStreamingRepeaterHolder repeaterBufferHolder = SmoothStreamingRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					
					if (repeaterBufferHolder != null)
					{
						type = repeaterBufferHolder.getRepeaterType();
						
						// getRepeaterType selects the action; getType, checked in the later
						// branches, selects the video or audio track for fragment actions.
						if (type == SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							String repeaterMessage = repeaterBufferHolder.getRepeaterMessage();
							// This control message recreates the packetizer under the lock, the
							// same way resetRepeaterEdge does.
							if (repeaterMessage.equals(Base64.getChars("",16 - -10)))
							{
								synchronized(streamMap.getLiveStreamPacketizerLock())
								{
									streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer packetizerObj2 = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
									packetizerObj2.setRepeaterEdge(true);
									
									LiveStreamPacketizerSmoothStreaming liveStreamPacketizer2 = (LiveStreamPacketizerSmoothStreaming)packetizerObj2;
								}
							}
						}
						else if (type == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO)
						{
							PlayReadyKeyInfo playReadyKeyInfo = repeaterBufferHolder.getPlayReadyKeyInfo();
							liveStreamPacketizer.setPlayReadKeyInfo(playReadyKeyInfo);
						}	
						else if (repeaterBufferHolder.getType() == 9)
						{
							// video fragment packets
							switch(type)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									liveStreamPacketizer.startFragmentVideo(repeaterBufferHolder.getStartTime());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
									liveStreamPacketizer.addFragmentVideoMediaPacket(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getMediaPacket());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER:
									liveStreamPacketizer.setFragmentVideoHeader(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getFragmentHeader(), repeaterBufferHolder.getMediaInfoVideo());
									break;
									
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									liveStreamPacketizer.endFragmentVideo(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getEndTime());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									liveStreamPacketizer.clearFragmentVideo();
									break;
									
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("",27*51)+type+ ""+ getContextStr()+ ""+packetizerName+ "");
							}						
						}
						else if (repeaterBufferHolder.getType() == 8)
						{
							// audio fragment packets
							switch(type)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									liveStreamPacketizer.startFragmentAudio(repeaterBufferHolder.getStartTime());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
									liveStreamPacketizer.addFragmentAudioMediaPacket(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getMediaPacket());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_FRAGMENTHEADER:
									liveStreamPacketizer.setFragmentAudioHeader(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getFragmentHeader(), repeaterBufferHolder.getMediaInfoAudio());
									break;
									
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									liveStreamPacketizer.endFragmentAudio(repeaterBufferHolder.getStartTime(), repeaterBufferHolder.getEndTime());
									break;
	
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									liveStreamPacketizer.clearFragmentAudio();
									break;
									
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(279/81,"")+type+ ""+getContextStr()+ ""+packetizerName+ "");
							}						
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(799/164,"")+type+ ""+getContextStr()+ ""+packetizerName+ FileChunk.replace(11*41,"")+e.toString());
		}
		
		// The buffer is released after every complete message, whether or not dispatch worked, so
		// a bad message is dropped and the next chunk starts a fresh one.
		if (super.videoLevel >= size)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}
	}	
}
