package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Asks the application's media list provider first. If it returns null, falls back to the
	 * reader configured for the lower-cased extension, read through a throwaway disconnected
	 * stream. Returns null when no reader matches; errors are logged and the list found so far is
	 * returned.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		try
		{
			IMediaListProvider mediaListProvider = appInstance.getMediaListProvider();
			if (mediaListProvider != null)
				mediaList = mediaListProvider.resolveMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList != null)
				return mediaList;

			// streamExt must not be null. A null throws here and is only logged.
			MediaReaderItem readerItem = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt.toLowerCase());
			if (readerItem == null)
				return null;

			String basePath = appInstance.getStreamStoragePath();
			// The configured class needs a no-argument constructor and must extend
			// MediaListReaderBase.
			MediaListReaderBase reader = (MediaListReaderBase)Class.forName(readerItem.getBaseClass()).newInstance();
			reader.setProperties(readerItem.getProperties());
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			reader.init(appInstance, stream, basePath, streamName, streamExt, httpSession);
			reader.open(basePath, streamName);
			mediaList = reader.getMediaList();
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + streamName + ": " + e.toString());
		}
		return mediaList;
	}
}
