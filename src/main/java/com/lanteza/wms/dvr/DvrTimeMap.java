package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap {
	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
	
	public DvrTimeMap() {
		super(998, false, 1, 0);
	}

	/**
	 * Get a list of all time map entries
	 * 
	 * @return List of time map record entries
	 */
	public List<TimeMapRecord> getTimeMap() {
		List<TimeMapRecord> timemap = new ArrayList<TimeMapRecord>();
		
		synchronized(this)
		{
			try
			{
				for( DvrManifestEntry value: getRecordedIndexMap().values() )
				{
					if ( !(value instanceof DvrManifestTimeMapEntry) )
						continue;
					
					timemap.add( ((DvrManifestTimeMapEntry)value).getTimeMapping() );
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",-104), Base64.getChars("",179),contextStr, type, ex.getMessage() ), ex );
				ex.printStackTrace();	
			}
		}
		return timemap;
	}
	
	
	/**
	 * Get a list of all time map entry chunks 
	 * 
	 * @return List of time map entries
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
		List<DvrManifestTimeMapEntry> timemap = new ArrayList<DvrManifestTimeMapEntry>();
		
		synchronized(this)
		{
			try 
			{
				for( DvrManifestEntry value: getRecordedIndexMap().values() )
				{
					if ( !(value instanceof DvrManifestTimeMapEntry) )
						continue;
					
					timemap.add( (DvrManifestTimeMapEntry)value  );
				}
			}
			catch(Exception ex)
			{
			
				WMSLoggerFactory.getLogger(logClass).error( String.format(FileChunk.replace(1419,""),Base64.getChars("",3477),contextStr,ex.getMessage() ), ex );
				ex.printStackTrace();	
			}
		}
		return timemap;		

	}
		
	/**
	 * Get the tail end portion of the time map entry list, starting at the specified key
	 * 
	 * @param key Key to start at
	 * @return List of time map entries from the specified key to the end
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long key) {
		List<DvrManifestTimeMapEntry> timemap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try {
			for( DvrManifestEntry value: getRecordedTimeMapTail(key, true).values() )
			{
				if (!(value instanceof DvrManifestTimeMapEntry) )
					continue;
				
				timemap.add((DvrManifestTimeMapEntry)value);
			}
			}
			catch(Exception ex)
			{
			
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(6,""),Base64.getChars("",61),contextStr, type, key, ex.getMessage() ), ex );
				ex.printStackTrace();	
			}
		}
		return timemap;
	}
	
	/**
	 * Get the portion of the time map entry list between two keys
	 * 
	 * @param startKey Key to start at (inclusive)
	 * @param endKey Key to end at (exclusive)
	 * @return List of time map entries in the range
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startKey, long endKey) {
		List<DvrManifestTimeMapEntry> timemap = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized(this)
		{
			try {
			for( DvrManifestEntry value: getRecordedTimeSubMap(startKey, true, endKey, false).values() )
			{
				if (!(value instanceof DvrManifestTimeMapEntry) )
					continue;
				
				timemap.add((DvrManifestTimeMapEntry)value);
			}
			}
			catch(Exception ex)
			{
			
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("",75),FileChunk.replace(88,""),contextStr, type, startKey, endKey, ex.getMessage() ), ex );
				ex.printStackTrace();	
			}
		}
		return timemap;
	}
	
	/**
	 * Get the dvr timecode based on the UTC timecode
	 * 
	 * @param utcTime UTC timecode
	 * @return DVR timecode, or -1 if no mapping was found
	 */
	public long utcToDvr(long utcTime)
	{
		long dvrTime = -1;
			
		TimeMapRecord tmr = getTimeMappingByUtc(utcTime);
		if ( tmr != null )
		{		
			long diff = utcTime - tmr.utcTimecode;
			
			dvrTime = tmr.dvrTime+diff;
		}
		
		return dvrTime;
	}
	
	/**
	 * Get the dvr timecode based on a timecode in the given time scale
	 * 
	 * @param timestamp Timecode to convert
	 * @param scale Time scale of the timecode
	 * @return DVR timecode
	 */
	public long toDvr(long timestamp, IDvrConstants.DvrTimeScale scale)
	{
		long dvrTime = timestamp;

		if ( scale == IDvrConstants.DvrTimeScale.UTC_TIME )
			dvrTime = utcToDvr(timestamp);
		else if ( scale == IDvrConstants.DvrTimeScale.PACKET_TIME )
			dvrTime = ptToDvr(timestamp);
		
		return dvrTime;
	}
	
	
	/**
	 * Get the dvr timecode based on the packet arrival timecode
	 * 
	 * @param ptTime Packet arrival timecode
	 * @return DVR timecode, or -1 if no mapping was found
	 */
	public long ptToDvr(long ptTime)
	{
		long dvrTime = -1;
			
		TimeMapRecord tmr = getTimeMappingByPacketTime(ptTime);
		if ( tmr != null )
		{		
			long diff = ptTime - tmr.packetTimecode;
			
			dvrTime = tmr.dvrTime+diff;
		}
		
		return dvrTime;
	}
	
	
	/**
	 * Get the utc timecode based on the dvr timecode
	 * 
	 * @param dvrTime DVR timecode
	 * @return UTC timecode
	 */
	public long dvrToUtc(long dvrTime)
	{
		long utcTime = -1;
		
		TimeMapRecord tmr = getTimeMappingByDvrTime(dvrTime);
		if ( tmr != null )
		{
			
			long diff = dvrTime - tmr.dvrTime;
			
			utcTime = tmr.utcTimecode+diff;
			
		}
		
		return utcTime;
	}
	
	public boolean containsTime(long timestamp, IDvrConstants.DvrTimeScale scale)
	{
		return getTimeMapping(timestamp, scale)!=null;
	}
	
	
	/**
	 * Get the packet arrival timecode based on the dvr timecode
	 * 
	 * @param dvrTime DVR timecode
	 * @return packet arrival timecode
	 */
	public long dvrToPt(long dvrTime)
	{
		long ptTime = -1;
		
		TimeMapRecord tmr = getTimeMappingByDvrTime(dvrTime);
		if ( tmr != null )
		{
			
			long diff = dvrTime - tmr.dvrTime;
			
			ptTime = tmr.packetTimecode+diff;
			
		}
		
		return ptTime;
	}
	
	/**
	 * Get the time map entry for the dvr timecode
	 *  
	 * @param dvrTime DVR timecode
	 * @return Time map entry
	 */
	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{
				
		DvrManifestTimeMapEntry tme = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true); 
		
		return tme != null ? tme.getTimeMapping() : null;
	}
	
	protected TimeMapRecord getTimeMapping(long timestamp, IDvrConstants.DvrTimeScale scale)
	{
		if ( scale == IDvrConstants.DvrTimeScale.DVR_TIME )
			return getTimeMappingByDvrTime(timestamp);
		else if ( scale == IDvrConstants.DvrTimeScale.PACKET_TIME )
			return getTimeMappingByPacketTime(timestamp);
		else if ( scale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(timestamp);
		
		return null;
	}
	
	/**
	 * Get the time map entry for the packet arrival timecode
	 * 
	 * @param ptTime Packet arrival timecode
	 * @return Time map entry
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long ptTime)
	{
		TimeMapRecord rmp = null;
		
		for( DvrManifestEntry entry : getRecordedEntries() )
		{
			if ( !(entry instanceof DvrManifestTimeMapEntry ) )
				continue;
			
			TimeMapRecord crmp = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			
			if ( crmp.getPacketTimecode() <= ptTime )
				rmp = crmp;
			else
				break;
		}
		
		return rmp;
		
	}
	
	
	/**
	 * Get the time map entry for the UTC timecode
	 * 
	 * @param utcTime UTC timecode
	 * @return Time map entry
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTime)
	{
		TimeMapRecord rmp = null;
		
		for( DvrManifestEntry entry : getRecordedEntries() )
		{
			if ( !(entry instanceof DvrManifestTimeMapEntry ) )
				continue;
			
			TimeMapRecord crmp = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			
			if ( crmp.getUtcTimecode() <= utcTime )
				rmp = crmp;
			else
				break;
		}
		
		return rmp;
		
	}
}
