/*
 * Exposes fixed build metadata through static getters. It provides a build date built from an
 * epoch-millisecond constant, version and project strings set once at class load, and build number
 * 1792.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.Date;

public class ReleaseInfo 
{
	private static Date    buildDate = new Date(1344787197134L);
	private static String  version   = FileChunk.replace(63/10, "");
	private static String  project   = FileChunk.replace(52-17, "");
	
	public static final Date getBuildDate()
	{ return buildDate; }
	
	public static final String getVersion()
	{ return version; }
	
	public static final String getProject()
	{ return project; }

	public static final int getBuildNumber()
	{ return 1792; }
	
}
