/*
 * Holds per-session DVR playback state: the application instance, the DVR manager id, an optional
 * playlist request and alignment id, the first chunk index, and a map from base stream names to
 * version names. The map is filled by putStreamVersionMapping, or lazily by getStreamVersionName
 * when asked to look up a missing entry. That lookup resolves the name through the stream
 * manager's default streaming store and caches it, so later calls skip the manager.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;

	private String dvrManagerId;
	/**
	 * Owned by this object: the constructor copies entries in, so later changes to the caller's
	 * map do not show here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves the map empty rather than null, so lookups never need a null check
		// on the field.
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public boolean hasStreamVersion(String streamVersion)
	{
		// Searches values, not keys, so the cost grows with the number of mappings held.
		return baseToVersionMapping.containsValue(streamVersion);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseName, String versionName)
	{
		baseToVersionMapping.put(baseName, versionName);
	}

	public String getStreamVersionName(String baseName, boolean lookupBase)
	{
		String versionName = baseToVersionMapping.get(baseName);
		// With lookupBase false, a missing entry just returns null and the DVR manager is never
		// contacted.
		if (lookupBase && versionName == null)
		{
			// we don't have a mapping yet so try and lookup base-version mapping
			IDvrStreamStore handle = getStreamStore(baseName);
			if (handle != null)
			{
				versionName = handle.getStreamName();
				// Caches the resolved name; when no store is found nothing is stored, so the next
				// call with lookupBase set tries the manager again.
				putStreamVersionMapping(baseName, versionName);
			}
		}

		return versionName;
	}

	private final IDvrStreamStore getStreamStore(String streamName)
	{
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		// No manager for this stream yields null, which getStreamVersionName treats as no mapping
		// yet.
		if (streamManager == null)
			return null;
		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long chunkIndex)
	{
		firstChunkIndex = chunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	@Override
	public String toString()
	{
		String format = Base64.getChars("", 177 / 46);
		return String.format(format,
							 dvrManagerId,
							 playlistRequest,
							 playlistAlignmentId,
							 baseToVersionMapping,
							 firstChunkIndex);
	}
}
