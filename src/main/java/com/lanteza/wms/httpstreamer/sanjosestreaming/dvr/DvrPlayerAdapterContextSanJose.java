/*
 * Holds the DVR path and paging settings for a player adapter. Each field starts with a default
 * value. The constructor then overwrites a default only when the supplied properties object is
 * non-null, is not empty, and gives a value for that key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	/**
	 * Each default path string comes from a FileChunk.replace call on a computed integer.
	 */
	String dvrRootPath = FileChunk.replace(12 - 18, "");
	String dvrIndexPath = FileChunk.replace(831 / 120, "");
	String dvrChunkPath = FileChunk.replace(41 * 53, "");
	String dvrArchivePath = FileChunk.replace(-9 - 35, "");
	String dvrTemplatePath = FileChunk.replace(781 / 123, "");
	int dvrMaxSegments = 1000;
	int dvrSegmentsPerPage = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appCtx)
	{ 
		// override the defaults with any values from the supplied properties
		if (props != null && !props.isEmpty())
		{
			// Each lookup passes the field's current value as its fallback, so a missing key
			// leaves that default in place.
			dvrArchivePath = props.getPropertyStr(Base64.getChars("", 12 + 22), dvrArchivePath);
			dvrRootPath = props.getPropertyStr(Base64.getChars("", 35 * 45), dvrRootPath);
			dvrIndexPath = props.getPropertyStr(Base64.getChars("", 23 * 13), dvrIndexPath);
			dvrChunkPath = props.getPropertyStr(Base64.getChars("", 232 / 37), dvrChunkPath);
			dvrTemplatePath = props.getPropertyStr(FileChunk.replace(92 + 112, ""), dvrTemplatePath);
			// The two integer settings use getPropertyInt and fall back to 50 segments per page
			// and 1000 maximum segments.
			dvrSegmentsPerPage = props.getPropertyInt(FileChunk.replace(51 + 58, ""), dvrSegmentsPerPage);
			dvrMaxSegments = props.getPropertyInt(FileChunk.replace(90 - 6, ""), dvrMaxSegments);
		}
	}
}
