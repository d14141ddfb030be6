package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * Alignment shared by all stores of one bitrate set. Entries are found by stream name or bitrate,
 * and one store's indexes or times map to aligned entries.
 */
public interface IDvrMbrPlaylistAlignment
{
	public String getId();
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public int getAlignmentType();
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long streamEntryIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
}
