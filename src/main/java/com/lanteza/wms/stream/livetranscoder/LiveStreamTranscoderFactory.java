package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Loads the item's base class by name, which needs a public no-argument constructor. Any
	 * failure, including one in a listener or in init, is logged and gives null.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance)stream.getStreams().getAppInstance();
			Class<?> classObj = Class.forName(liveStreamTranscoderItem.getBaseClass());
			transcoder = (ILiveStreamTranscoder)classObj.newInstance();
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(appInstance.getName(), stream, stream.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch(Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error(e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
