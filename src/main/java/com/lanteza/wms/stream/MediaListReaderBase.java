package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Base for readers that build a MediaList. init only stores its arguments; subclasses do the
 * opening and reading.
 */
public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpSession = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected Object lock = new Object();

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.httpSession = httpSession;
	}

	public abstract void setProperties(WMSProperties properties);
	/**
	 * Takes its own base path and name, which need not match the ones given to init.
	 */
	public abstract void open(String basePath, String mediaName);
	public abstract MediaList getMediaList();
	public abstract void close();
}
