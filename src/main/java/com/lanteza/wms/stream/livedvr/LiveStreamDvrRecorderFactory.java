/*
 * Creates a recorder by loading the class named in the item's base class and instantiating it
 * through its no-argument constructor. It then notifies the application instance of the creation,
 * calls init, and notifies it of the init, in that order. A constructor that fails its license
 * check, an unknown class name, a class that is not an ILiveStreamDvrRecorder, or a failure in
 * init all end in the catch. There the exception is logged instead of thrown, and the method
 * returns whatever recorder reference was assigned by then, or null if instantiation failed.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{

	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{

		ILiveStreamDvrRecorder recorder = null;
		
		try
		{

			String streamName = stream.getName();
			
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			// The application instance is reached through the stream's own stream map.
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						
			Class<?> classObj = Class.forName(baseClass);
			if (classObj == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 142 / 34) + baseClass);
			else
			{
				recorder = (ILiveStreamDvrRecorder) classObj.newInstance();	

				if (recorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 1287 / 202) + baseClass);
				}
				else
				{
					// Listeners are told of the recorder before init runs, so at that point it has
					// no names, properties or manager yet.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder,streamName);
					recorder.init(streamName,recorderName,appInstance,dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder,streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.replace(108 / 35, "") + e.toString());
		}
		
		return recorder;
	}
	
}
