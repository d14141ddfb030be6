package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	/**
	 * Builds a stream from the vhost's definition for streamType. It returns null, after logging,
	 * when there is no vhost, the type is unknown, or loading or init fails.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		IVHost vhost = streams.getVHost();
		StreamItem streamItem = vhost == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("stream type not found: " + streamType);
			return null;
		}

		MediaStream stream = null;
		try
		{
			// The configured class needs a public no-argument constructor.
			stream = (MediaStream)Class.forName(streamItem.getBaseClass()).newInstance();
			stream.setStreamType(streamType);
			stream.init(streams, src, streamItem.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("stream type " + streamType + ": " + e.toString());
			stream = null;
		}
		return stream;
	}
}
