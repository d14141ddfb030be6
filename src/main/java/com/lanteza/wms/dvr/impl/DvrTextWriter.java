package com.lanteza.wms.dvr.impl;

import com.lanteza.io.DirectTextFileWriter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Adapts the DVR file system to the base writer by passing on only its base path.
 */
public class DvrTextWriter extends DirectTextFileWriter implements IDvrTextWriter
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
