/*
 * Live stream buffer for repeating an HTTP streamer feed, whose receiver is loaded at run time
 * from a packetizer definition. It installs a NullLiveReceiver before the superclass init runs.
 * When repeating starts, it follows the chain from the stream map to the application instance, the
 * virtual host and the packetizer list, looks up the named packetizer, and instantiates that
 * packetizer's live repeater receiver class by reflection. Only a successfully created receiver
 * replaces the current one, and that receiver is then initialized with this stream. Any missing
 * link or failure either returns silently or is logged, and the earlier receiver stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	
	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
	{
		// Assigned before super.init, so liveReceiver is already non-null while the superclass
		// initializes.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, streamId, properties);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
		// Superclass setup runs first and is not undone when any later step fails.
		super.initLiveStreamRepeating(streamName, packetizerName);
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance or virtual host returns without logging anything.
			if (appInstance == null)
				return;
			
			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			// A null packetizer list also skips receiver creation without a log entry.
			if (packetizerList != null)
			{

				LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.replace(1050 / 153, "")+packetizerName);
					return;
				}

				String liveReceiverClass = packetizerItem.getLiveRepeaterReceiverClass();
				if (liveReceiverClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.replace(63 * 29, "")+liveReceiverClass);
					return;
				}

				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.replace(1282 / 192, "")+liveReceiverClass);
				
				ILiveReceiver receiver = null;
				
				try
				{
					Class<?> receiverClass = Class.forName(liveReceiverClass);
				
					if(receiverClass == null)
					{
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.replace(895 / 247, "")+liveReceiverClass);
						return;
					}
				
					receiver = (ILiveReceiver)receiverClass.newInstance();	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.getChars("", 38 - -45) + e.toString());
				}
				
				if (receiver == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.getChars("", 114 + 17) + liveReceiverClass);
					return;
				}
				
				// The field is set before receiver.init runs; if init throws, the outer catch logs
				// the error and the new receiver stays assigned.
				liveReceiver = receiver;
				receiver.init(this);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.getChars("", 118 - 96) + e.toString());
		}
		
	}
	
}
