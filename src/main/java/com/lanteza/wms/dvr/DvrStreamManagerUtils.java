/*
 * Static helpers that locate the DVR stream manager for a stream name and read stores from it. A
 * versioned name is first reduced to its base. The application's stream map is then asked for that
 * base's live packetizer, which counts as a manager only if it implements IDvrStreamManager. The
 * parse methods split names of the form base, dot, version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;

	private final static Object PROP_NAME = FileChunk.replace(40 - -8, "");

	/**
	 * Never creates a manager; returns null when none exists for the name.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String suppliedStreamName, String streamName)
	{
		IDvrStreamManager dvrmgr = DvrStreamManagerUtils.getStreamManager(appInstance, suppliedStreamName, streamName, false);
		if (dvrmgr == null)
			return null;

		return dvrmgr.getStreamStore(streamName);
	}

	/**
	 * A name with no parseable version suffix is used as the base unchanged.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String suppliedStreamName, String streamName, boolean createIfNeeded)
	{
		IDvrStreamStore streamStore = null;

		// locate correct dvrstreammgr
		MediaStreamMap streamMap = appInstance.getStreams();
		String baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
		if (baseName == null)
			baseName = streamName;

		IDvrStreamManager dvrmgr = getDvrManagerByStreamName(streamMap, suppliedStreamName, baseName, createIfNeeded);
		if (dvrmgr == null)
			return null;
		
		return dvrmgr;
	}

	/**
	 * Returns null for a null name, and also when the packetizer is missing or does not implement
	 * IDvrStreamManager.
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String suppliedStreamName, String streamName, boolean createIfNeeded)
	{
		IDvrStreamManager dvrStreamManager = null;
		if (streamName != null)
		{
			ILiveStreamPacketizer liveStreamHandler = streamMap.getLiveStreamPacketizer(streamName, suppliedStreamName, createIfNeeded);
			if (liveStreamHandler instanceof IDvrStreamManager)
				dvrStreamManager = (IDvrStreamManager)liveStreamHandler;
		}

		return dvrStreamManager;
	}

	/**
	 * Unlike getDvrStore, this asks the stream map to create the packetizer if needed. It returns
	 * null when the stream map or the manager is missing.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String suppliedStreamName, String streamName)
	{
		IDvrStreamStore dvrStore = null;

		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap == null)
			return dvrStore;

		IDvrStreamManager dvrmgr = DvrStreamManagerUtils.getStreamManager(appInstance, suppliedStreamName, streamName, true);
		if (dvrmgr == null || streamName == null)
			return null;

		return dvrmgr.getDefaultStreamingStore();
	}

	/**
	 * Returns the text before the last dot. It returns null if there is no dot, nothing follows
	 * the dot (for example "cam."), or the suffix fails the pattern.
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int idx =  streamName.lastIndexOf('.');
		if (idx == -1)
			return null;

		// make sure something follows the dot
		if (streamName.length() <= idx + 1)
			return null;

		if (!streamName.substring(idx + 1).matches(FileChunk.replace(541 / 104, "")))
			return null;

		return streamName.substring(0, idx);
	}

	/**
	 * Parses the text after the last dot as an int, for example "cam.12" gives 12. A name without
	 * a dot, or a suffix that is not an integer such as "cam.x", gives -1. A negative suffix such
	 * as "cam.-3" gives -3, which callers also treat as invalid.
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int latestVersion = -1;
		int idx =  streamName.lastIndexOf('.');
		if (idx != -1)
		{
			String verStr = streamName.substring(idx + 1);
			try
			{
				latestVersion = Integer.parseInt(verStr);
			}
			catch(Exception e)
			{
				latestVersion = -1;
			}
		}
		
		return latestVersion;
	}
}
