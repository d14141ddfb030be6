package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListProvider
{
	/**
	 * Takes both the application instance and the HTTP streamer session, so a media list can be
	 * resolved per session.
	 */
	public MediaList resolveMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession);
}
