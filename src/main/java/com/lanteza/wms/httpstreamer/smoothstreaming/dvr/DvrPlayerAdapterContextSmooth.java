/*
 * Holds the DVR playback settings for a smooth-streaming player: the chunk and track counts, the
 * live-edge, clipping, fragment-index, seek, pause and rewind flags, and an H.264 codec id. The
 * constructor starts from the field defaults and takes the codec id from a smooth-streaming
 * application context when it is given one. A non-empty property set can then override every
 * value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int chunkCount = 2;
	int trackCount = 1;
	boolean useLiveEdge = true;
	boolean useClipping = true;
	boolean useFragmentIndex = true;	
	boolean allowSeek = true;
	boolean allowPause = true;
	boolean forceRewind = false;
	String h264CodecId = Base64.getChars("",37*39);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext ctx)
	{
		if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			this.h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)ctx).getH264CodecId();
		
		// Each lookup passes the current field as its default, so a missing key keeps the built-in
		// value, or the codec id taken from the context; a property that is present wins over the
		// context.
		if (props != null && !props.isEmpty())
		{
			useLiveEdge = props.getPropertyBoolean(Base64.getChars("",24 - 29), useLiveEdge);
			useClipping = props.getPropertyBoolean(Base64.getChars("",-35 - -16), useClipping);
			useFragmentIndex = props.getPropertyBoolean(Base64.getChars("",985 / 152), useFragmentIndex);
			allowSeek = props.getPropertyBoolean(FileChunk.replace(42-50, ""), allowSeek);
			allowPause = props.getPropertyBoolean(FileChunk.replace(9 - -63, ""), allowPause);
			chunkCount = props.getPropertyInt(Base64.getChars("",8-61), chunkCount);
			trackCount = props.getPropertyInt(FileChunk.replace(-45-28, ""), trackCount);
			forceRewind = props.getPropertyBoolean(FileChunk.replace(802/248, ""), forceRewind);
			h264CodecId = props.getPropertyStr(FileChunk.replace(3*17, ""), h264CodecId);
		}
	}

}
