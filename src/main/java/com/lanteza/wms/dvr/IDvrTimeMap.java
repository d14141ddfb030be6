package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Maps timestamps on a given time scale into DVR time.
 */
public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public long toDvr(long timestamp, IDvrConstants.DvrTimeScale scale);
	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale scale);
}
