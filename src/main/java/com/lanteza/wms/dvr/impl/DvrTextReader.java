package com.lanteza.wms.dvr.impl;

import com.lanteza.io.DirectTextFileReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Adapts the DVR file system to the base reader by passing on only its base path.
 */
public class DvrTextReader extends DirectTextFileReader implements IDvrTextReader
{
	/**
	 * Only fileSystem.getBasePath() reaches the base init; no other setting of the file system is
	 * used.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName)
	{
		init(appInstance, stream, fileSystem.getBasePath(), mediaName);
	}
}
