package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Builds DVR playlist requests whose start is the earliest point every given store can serve.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, Map<String, String> requestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> stores, Map<String, String> requestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores);
	}

	// the playlist starts at the first recorded entry of the store
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		// A null store or manifest leaves the request at its constructed default start.
		if (store == null || store.getManifest() == null)
			return request;

		// Which first entry is used depends on whether the store has video.
		DvrManifestEntry firstEntry = store.getManifest().getFirstEntry(store.hasVideo() ? 9 : 8);
		if (firstEntry != null)
		{
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				request.setPlaylistStart(firstEntry.getPacketStartTime());
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				request.setPlaylistStart(firstEntry.getUtcStartTime());
			else
				request.setPlaylistStart(firstEntry.getStartTimecode());
		}
		return request;
	}

	// the playlist of several stores starts where all of them have content
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (stores == null)
			return request;

		for (IDvrStreamStore store : stores)
		{
			// The latest start wins, so the playlist begins where every store has content: stores
			// starting at 1000 and 1500 give 1500.
			long start = getDefaultPlaylistRequest(timeScale, store).getPlaylistStart();
			if (start > request.getPlaylistStart())
				request.setPlaylistStart(start);
		}
		return request;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appCtx)
	{
		IApplicationInstance appInstance = appCtx == null ? null : appCtx.getAppInstance();
		WMSProperties dvrProps = appInstance == null ? null : appInstance.getDvrProperties();
		// Never returns null; an empty property set stands in when the context, instance or DVR
		// properties are missing.
		return dvrProps == null ? new WMSProperties() : dvrProps;
	}
}
