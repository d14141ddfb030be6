package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	/**
	 * Creates className by reflection and runs init. Any failure is logged and gives null: a
	 * missing class, no public no-argument constructor, the wrong type, or init throwing. Callers
	 * must check for null.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		try
		{
			IRandomAccessReader reader = (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			return reader;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Same rules as createInstance. The reader is passed to init as given, null included.
	 */
	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		try
		{
			IRandomAccessReadOptimizer optimizer = (IRandomAccessReadOptimizer)Class.forName(className).getDeclaredConstructor().newInstance();
			optimizer.init(appInstance, reader);
			return optimizer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstanceOptimizer[" + className + "]: " + e.toString());
		}
		return null;
	}
}
