package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		// With no store or manifest there is no time map to convert through, so the result is null
		// rather than the request.
		if (store == null || store.getManifest() == null)
			return null;

		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// Requests already in DVR time, or with no time map, come back as the same object, not a
		// copy.
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		// A new request is built so the caller's request keeps its own time scale; only start and
		// end are carried over.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		// An unspecified end stays unspecified after conversion.
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return dvrRequest;
	}
}
