/*
 * Origin-side player for an HTTP streamer repeater whose live player is loaded at run time from a
 * packetizer definition. init installs a NullLivePlayer before the superclass init runs.
 * initLiveStreamRepeating follows the chain from the parent stream's map to the application
 * instance, the virtual host and the packetizer list, then instantiates the packetizer's live
 * repeater player class by reflection. A successfully created player replaces the current one and
 * is initialized with the parent stream and the stream map. Any missing link or failure either
 * returns silently or is logged, and the earlier player stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Assigned before super.init, so the player field is already non-null while the superclass
		// initializes.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}
	
	@Override
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// Superclass setup runs first and is kept even when the player cannot be created.
		super.initLiveStreamRepeating(streamName, packetizerName);
		try
		{

			// The application instance is reached through the parent stream's map, not through the
			// map passed to init.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// A missing application instance, virtual host or packetizer list ends the method
			// without a log entry.
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			if (packetizerList != null)
			{
				LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.replace(63 * 5, "")+packetizerName);
					return;
				}
				
				String livePlayerClass = packetizerItem.getLiveRepeaterPlayerClass();
				if (livePlayerClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars("", 23 * 7)+livePlayerClass);
					return;
				}

				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.replace(11 * 59, "")+livePlayerClass);			
				
				// This local variable shadows the field, so the field changes only at the explicit
				// this.player assignment below.
				ILivePlayer player = null;
				try
				{
					Class<?> playerClass = Class.forName(livePlayerClass);
				
					if(playerClass == null)
					{
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.replace(61 * 33, "")+livePlayerClass);
						return;
					}
				
					player = (ILivePlayer)playerClass.newInstance();				
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.getChars("", 62 - -2) + e.toString());
				}
				
				if (player == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.getChars("", 22-48) + livePlayerClass);
					return;
				}
			
				this.player = player;
				// The new player receives the parent stream and the stream map, unlike the buffer
				// class, which passes itself to its receiver; if init throws, the outer catch logs
				// the error and the new player stays assigned.
				player.init(parent, streams);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.replace(-35 - -29, "") + e.toString());
		}
	}

}
