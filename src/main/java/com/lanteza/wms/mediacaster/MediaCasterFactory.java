/*
 * Creates a media caster from its definition. It loads the class named by the definition,
 * instantiates it with its no-argument constructor, and calls init with the given path,
 * definition, application instance, id and extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	/**
	 * Any exception is logged and printed, and null is returned. This covers an unknown class, a
	 * missing accessible constructor, a class that is not an IMediaCaster, or a failure inside
	 * init. Callers must handle null.
	 */
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem pathDef, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster ret = null;
		
		try
		{
			Class<?> c = Class.forName(mediaCasterDef.getBaseClass());
	
			if (c == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.replace(-11 - 32, "")+mediaCasterDef.getBaseClass());
			}
			else
			{
				ret = (IMediaCaster) c.newInstance();
				
				if (ret == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars("", 4 - -3)+mediaCasterDef.getBaseClass());
				}
				else
				{
					ret.init(pathDef, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.replace(54 - 32, "")+mediaCasterDef.getName()+FileChunk.replace(706 / 136, "")+e.toString());
			
			e.printStackTrace();
		}
		
	    return ret;
	}
}
