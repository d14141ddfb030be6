package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String appInstanceName = null;
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Merged into by init; calling init again puts new values on top of the earlier ones.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * appInstance must not be null; liveStreamTranscoderItem may be.
	 */
	public void init(String appInstanceName, IMediaStream stream, String streamName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.appInstanceName = appInstanceName;
		this.streamName = streamName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		// Application transcoder properties go in first, so item properties put in next replace
		// any key that both define.
		properties.putAll(appInstance.getTranscoderProperties());
		if (liveStreamTranscoderItem != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
