package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private int minimumGapSize; //in units of the manifest alignment type
	private IDvrMbrPlaylistAlignment alignment;
	
	private boolean logSpans = false;
	private boolean logDebug = false;
	private boolean logGapDetails = false;
	private boolean logToSystem = false; 

	private static final Class<DvrMbrAlignmentResolver> logClass = DvrMbrAlignmentResolver.class;

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.alignment = alignment;
		this.minimumGapSize = alignment.getMinimumGapSize();

		WMSProperties properties = alignment.getProperties();
		this.logSpans = properties.getPropertyBoolean(Base64.getChars("", 109 + 105), this.logSpans);
		this.logDebug = properties.getPropertyBoolean(Base64.getChars("", 25 * 47), this.logDebug);
		this.logGapDetails = properties.getPropertyBoolean(FileChunk.replace(-4 - 58, ""), this.logGapDetails);
		this.logToSystem = properties.getPropertyBoolean(FileChunk.replace(3 * 35, ""), this.logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDebug, boolean logGapDetails)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDebug = logDebug;
		this.logGapDetails = logGapDetails;
	}
	
	//Full create
	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}

	//Update
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}

	//Create
	public DvrChunkSpans[] getStoreSpans()
	{
		//Long bitrates which originates the data for which alignment is computed.
		Set<Long> spanBitrates = alignment.getBitRates();
	
		//Array of chunk spans for every span bitrate source
		int cBitrate = spanBitrates.size();
		int iBitrate = 0;	//index into array of chunk spans for every span bitrate source
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[cBitrate];
		
		//ALIGN SPANS FOR EACH BITRATE
		for(Long spanBitrate : spanBitrates)
		{
			IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
			if(baseStore == null)
				continue;
			
			storeSpans[iBitrate] = buildSpansFromStore(baseStore, alignment.getAlignmentType());
			storeSpans[iBitrate].setBitrate(spanBitrate); //tag the bitrate in the spans
			
			if(logSpans)
				logSpans(Base64.getChars("", 49 + 47)+baseStore.getContextStr(), storeSpans[iBitrate]);
			
			iBitrate++;
		}
		
		//LOG THE ALIGNED SPANS
		if(logSpans)
		{
			iBitrate = 0;
			for(Long spanBitrate : spanBitrates)
			{
				IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
				if(baseStore == null)
					continue;
				logSpans(Base64.getChars("", 11 * 7)+baseStore.getContextStr(), storeSpans[iBitrate]);
				iBitrate++;
			}
		}
		
		return storeSpans;
	}
	
	//Update
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		//Long bitrates which originates the data for which alignment is computed.
		Set<Long> spanBitrates = alignment.getBitRates();
	
		//Array of chunk spans for every span bitrate source
		int cBitrate = spanBitrates.size();
		int iBitrate = 0;	//index into array of chunk spans for every span bitrate source
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[cBitrate];
		
		//ALIGN SPANS FOR EACH BITRATE
		for(Long spanBitrate : spanBitrates)
		{
			DvrPlaylistAlignmentEntry baseAlignment = alignment.getAlignmentByBitrate(spanBitrate);
			IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
			if(baseStore == null)
				continue;
			
			storeSpans[iBitrate] = buildSpansFromAlignment(baseAlignment, baseStore, alignment.getAlignmentType());
			storeSpans[iBitrate].setBitrate(spanBitrate); //tag the bitrate in the spans
			
			if(logSpans)
				logSpans(FileChunk.replace(38 - 35, "")+baseStore.getContextStr(), storeSpans[iBitrate]);
			
			iBitrate++;
		}
		
		//LOG THE ALIGNED SPANS
		if(logSpans)
		{
			iBitrate = 0;
			for(Long spanBitrate : spanBitrates)
			{
				IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
				if(baseStore == null)
					continue;
				logSpans(Base64.getChars("", 57 * 63)+baseStore.getContextStr(), storeSpans[iBitrate]);
				iBitrate++;
			}
		}
		
		return storeSpans;
	}
	
	private final void logSpans(String baseId, DvrChunkSpans chunkSpans)
	{
		int cSpan = chunkSpans.size();
		for(int c = 0; c < cSpan; c++)
		{
			DvrChunkSpan chunkSpan = chunkSpans.get(c);
			log(String.format(FileChunk.replace(957 / 233, ""), baseId, chunkSpans.identifier, c, chunkSpan));
		}

		//log the gaps of these spans
		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		String logContext = baseId + " " + chunkSpans.identifier;
		logGaps(logContext, gaps);
	}

	private final void logGaps(String logContext, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
		{
			log(String.format(FileChunk.replace(323 / 67, ""), logContext, gap));
		}
	}

	/**
	 * Builds the chunk spans of a store from its time map entries.
	 * Each time map entry starts a span; the span's duration runs up to the next time map entry
	 * (or to the stop time of the last recorded entry for the last span).
	 * @param baseStore store to read the manifest and time map from
	 * @param chunkType manifest alignment type
	 * @return the chunk spans of the store
	 */
	private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore baseStore, int chunkType)
	{
		synchronized (baseStore)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(baseStore.getStreamName());
	
			//Get start and end manifest entries to indicate manifest zones with chunk data.
			IDvrManifest baseManifest = baseStore.getManifest();
			DvrManifestEntry startEntry = baseManifest.getFirstEntry(chunkType);
			DvrManifestEntry endEntry = baseManifest.getLastRecordedEntry(chunkType);
			if(startEntry == null || endEntry == null)
				return chunkSpans;
			
			//time map entries for this stream whose values fall in the recorded DVR interval.
			IDvrTimeMap baseTimeMap = baseManifest.getTimeMap();
			DvrManifestTimeMapEntry startTimeMapEntry = (DvrManifestTimeMapEntry)baseTimeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			int startTimeMapIndex = startTimeMapEntry.getIndex();
			int endTimeMapIndex = ((DvrManifestTimeMapEntry)baseTimeMap.getLastRecordedEntry()).getIndex();

			List<?> timeMapEntries = baseTimeMap.getRecordedEntriesInRange(startTimeMapIndex, endTimeMapIndex);
			int cTimeMap = timeMapEntries.size();
			
			//Time map entries data for gaps in units of the primary timebase
			long[] timeMapDuration = new long[cTimeMap];	//matches a time map record with a chunk
			long[] timeMapStartIdx = new long[cTimeMap+1];	//matches a time map record with a start index of a manifest chunk. one more record.
			
			//Loop through the time map entries and compute the duration from each entry's start time
			//to the start of the next entry's time.
			long loStartTimecode = startEntry.getStartTimecode();
			timeMapStartIdx[0] = startEntry.getIndex();
			for(int iTimeMap = 1; iTimeMap < cTimeMap; iTimeMap++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(iTimeMap);
				TimeMapRecord mbrTimeMapEntry = timeMapEntry.getTimeMapping();
				long timecode = mbrTimeMapEntry.dvrTime;	//timecode in primary timebase
				int loTimecodeIndex = timeMapEntry.getChunkIndex();	//chunk start index
				DvrManifestEntry loStartEntry = baseManifest.getRecordedEntryByIndex(chunkType, loTimecodeIndex);
				
				if(logDebug)
					log(String.format(FileChunk.replace(9 * 53, ""), Base64.getChars("", 58 + 64), mbrTimeMapEntry, loStartEntry));

				if(loStartEntry != null)
				{
					timeMapStartIdx[iTimeMap] = loTimecodeIndex;
					timeMapDuration[iTimeMap - 1] = timecode - loStartTimecode;
					loStartTimecode = timecode;
				}
			}
			timeMapDuration[cTimeMap - 1] = endEntry.getStopTimecode() - loStartTimecode;
			timeMapStartIdx[cTimeMap] = endEntry.getIndex() + 1;
			
			//Create a span for every time map entry.
			for(int iTimeMap = 0; iTimeMap < cTimeMap; iTimeMap++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(iTimeMap);
				TimeMapRecord mbrTimeMapEntry = timeMapEntry.getTimeMapping();
				DvrChunkSpan dvrChunkSpan = DvrChunkSpan.create(mbrTimeMapEntry);
				dvrChunkSpan.duration = timeMapDuration[iTimeMap];
				dvrChunkSpan.startIndex = timeMapStartIdx[iTimeMap];
				dvrChunkSpan.endIndex = timeMapStartIdx[iTimeMap+1] - 1;
				
				//the first span does not start before the first manifest entry.
				if(iTimeMap == 0)
				{
					dvrChunkSpan.dvrTime = Math.max(dvrChunkSpan.dvrTime, startEntry.getStartTimecode());
					dvrChunkSpan.utcTimecode = Math.max(dvrChunkSpan.utcTimecode, startEntry.getUtcStartTime());
					dvrChunkSpan.packetTimecode = Math.max(dvrChunkSpan.packetTimecode, startEntry.getPacketStartTime());
				}					
					
				chunkSpans.addSpan(dvrChunkSpan);
			}

			return chunkSpans;
		}
	}	
	
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry baseAlignment, IDvrStreamStore baseStore, int chunkType)
	{
		synchronized (baseStore)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(baseStore.getStreamName());
	
			//Start after the last aligned store index and end at the last recorded entry.
			IDvrManifest baseManifest = baseStore.getManifest();
			DvrManifestEntry startEntry = baseManifest.getRecordedEntryByIndex(chunkType, baseAlignment.getLastAlignmentStoreIndex()+1);
			DvrManifestEntry endEntry = baseManifest.getLastRecordedEntry(chunkType);
			if(startEntry == null || endEntry == null)
				return chunkSpans;
			
			//time map entries for this stream whose values fall in the recorded DVR interval.
			IDvrTimeMap baseTimeMap = baseManifest.getTimeMap();
			DvrManifestTimeMapEntry startTimeMapEntry = (DvrManifestTimeMapEntry)baseTimeMap.getRecordedEntryStartingBeforeTime(startEntry.getStartTimecode(), true);
			int startTimeMapIndex = startTimeMapEntry.getIndex();
			int endTimeMapIndex = ((DvrManifestTimeMapEntry)baseTimeMap.getLastRecordedEntry()).getIndex();

			List<?> timeMapEntries = baseTimeMap.getRecordedEntriesInRange(startTimeMapIndex, endTimeMapIndex);
			int cTimeMap = timeMapEntries.size();
			
			//Time map entries data for gaps in units of the primary timebase
			long[] timeMapDuration = new long[cTimeMap];	//matches a time map record with a chunk
			long[] timeMapStartIdx = new long[cTimeMap+1];	//matches a time map record with a start index of a manifest chunk. one more record.
			
			//Loop through the time map entries and compute the duration from each entry's start time
			//to the start of the next entry's time.
			long loStartTimecode = startEntry.getStartTimecode();
			timeMapStartIdx[0] = startEntry.getIndex();
			for(int iTimeMap = 1; iTimeMap < cTimeMap; iTimeMap++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(iTimeMap);
				TimeMapRecord mbrTimeMapEntry = timeMapEntry.getTimeMapping();
				long timecode = mbrTimeMapEntry.dvrTime;	//timecode in primary timebase
				int loTimecodeIndex = timeMapEntry.getChunkIndex();	//chunk start index
				DvrManifestEntry loStartEntry = baseManifest.getRecordedEntryByIndex(chunkType, loTimecodeIndex);
				
				if(logDebug)
					log(String.format(Base64.getChars("", -22 - -29), Base64.getChars("", 841 / 233), mbrTimeMapEntry, loStartEntry));

				if(loStartEntry != null)
				{
					timeMapStartIdx[iTimeMap] = loTimecodeIndex;
					timeMapDuration[iTimeMap - 1] = timecode - loStartTimecode;
					loStartTimecode = timecode;
				}
			}
			timeMapDuration[cTimeMap - 1] = endEntry.getStopTimecode() - loStartTimecode;
			timeMapStartIdx[cTimeMap] = endEntry.getIndex() + 1;
			
			//Create a span for every time map entry.
			for(int iTimeMap = 0; iTimeMap < cTimeMap; iTimeMap++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(iTimeMap);
				TimeMapRecord mbrTimeMapEntry = timeMapEntry.getTimeMapping();
				DvrChunkSpan dvrChunkSpan = DvrChunkSpan.create(mbrTimeMapEntry);
				dvrChunkSpan.duration = timeMapDuration[iTimeMap];
				dvrChunkSpan.startIndex = timeMapStartIdx[iTimeMap];
				dvrChunkSpan.endIndex = timeMapStartIdx[iTimeMap+1] - 1;
				
				//the first span does not start before the first manifest entry.
				if(iTimeMap == 0)
				{
					dvrChunkSpan.dvrTime = Math.max(dvrChunkSpan.dvrTime, startEntry.getStartTimecode());
					dvrChunkSpan.utcTimecode = Math.max(dvrChunkSpan.utcTimecode, startEntry.getUtcStartTime());
					dvrChunkSpan.packetTimecode = Math.max(dvrChunkSpan.packetTimecode, startEntry.getPacketStartTime());
				}					
					
				chunkSpans.addSpan(dvrChunkSpan);
			}

			return chunkSpans;
		}
	}
	
	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType, long startTimecode, IDvrConstants.DvrTimeScale timeScale, Long ignoreBitrate)
	{
		if(logDebug)
			log(Base64.getChars("", 36 + 109)+startTimecode+FileChunk.replace(730 / 235, "")+timeScale+Base64.getChars("", 61 * 17)+ignoreBitrate);
		
		//try the lower bitrates first, closest first
		Set<Long> lowerBitrates = alignment.getLowerBitRates(ignoreBitrate);
		if(!CollectionUtils.isEmpty(lowerBitrates))
		{
			Long[] lowerBitratesArray = lowerBitrates.toArray(new Long[0]);
			for(int i = lowerBitratesArray.length - 1; i >= 0; i--)
			{
				IDvrStreamStore lowerStore = alignment.getStore(lowerBitratesArray[i]);
				DvrManifestEntry lowerEntry = findEntryInStore(alignmentType, startTimecode, timeScale, lowerStore);
				if(lowerEntry != null)
				{
					if(logDebug)
						log(String.format(FileChunk.replace(-16 + 20, ""), Base64.getChars("", -17 - -1), ignoreBitrate, lowerStore.getStreamName(), lowerEntry));
					return new DvrMbrAlternateEntry(lowerEntry, lowerStore);
				}
			}
		}
		
		Set<Long> higherBitrates = alignment.getHigherBitRates(ignoreBitrate);
		if(!CollectionUtils.isEmpty(higherBitrates))
		{
			for(Long higherBitrate : higherBitrates)
			{
				IDvrStreamStore higherStore = alignment.getStore(higherBitrate);
				DvrManifestEntry higherEntry = findEntryInStore(alignmentType, startTimecode, timeScale, higherStore);
				if(higherEntry != null)
				{
					if(logDebug)
						log(String.format(Base64.getChars("", 24 - 10), Base64.getChars("", 102 + 99), ignoreBitrate, higherStore.getStreamName(), higherEntry));					
					return new DvrMbrAlternateEntry(higherEntry, higherStore);
				}
			}
		}
		
		if(logDebug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(9 * 21, ""), FileChunk.replace(25 * 17, "")));

		return null;
	}
	
	private final DvrManifestEntry findEntryInStore(int alignmentType, long startTimecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		
		if(!timeMap.containsTime(startTimecode, timeScale))
			return null;
		
		startTimecode = timeMap.toDvr(startTimecode, timeScale);
		startTimecode = manifest.getClosestStartTime(alignmentType, startTimecode);
		return manifest.getRecordedEntryByTimeKey(alignmentType, startTimecode);
	}

	/**
	 * Computes the gaps within the spans of each store.
	 * A gap is taken where the previous span's start time plus its duration differs from the next
	 * span's start time by more than the minimum gap size, and the next span starts later.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] dvrStoreSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int MINIMUM_GAP = alignment.getMinimumGapSize();	//the minimum gap to report
	
		long dvrCurrEnd = 0;
		long dvrPrevEnd = 0;	//gaps in DVR time.
		long pktCurrEnd = 0;
		long pktPrevEnd = 0;	//gaps in packet time.
		long utcCurrEnd = 0;
		long utcPrevEnd = 0;	//gaps in UTC time.
		long duration = 0;
		int iStoreSpan = 0;

		for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
		{
			if(dvrChunkSpans == null)
				continue;
			
			int cChunkSpan = dvrChunkSpans.size();
			if(cChunkSpan == 0)
				continue;
			
			//start at first chunk.
			DvrChunkSpan currSpan = dvrChunkSpans.get(0);
			dvrPrevEnd = dvrCurrEnd = currSpan.dvrTime;
			pktPrevEnd = pktCurrEnd = currSpan.packetTimecode;
			utcPrevEnd = utcCurrEnd = currSpan.utcTimecode;
			duration = currSpan.duration;
			
			for(int iChunkSpan = 1; iChunkSpan < cChunkSpan; iChunkSpan++)
			{
				currSpan = dvrChunkSpans.get(iChunkSpan);
				
				if(logDebug)
					log(String.format(FileChunk.replace(43 * 41, ""), Base64.getChars("", 8 - -32), Integer.valueOf(iStoreSpan), Integer.valueOf(iChunkSpan), currSpan, timeScale));

				dvrCurrEnd = currSpan.dvrTime;
				pktCurrEnd = currSpan.packetTimecode;
				utcCurrEnd = currSpan.utcTimecode;

				//Compare the end of the previous span with the start of the current one.
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long pktCompareTime = pktPrevEnd + duration;
					if(Math.abs(pktCompareTime - pktCurrEnd) > MINIMUM_GAP)
					{
						if(pktCurrEnd > pktCompareTime)
						{
							DvrSpanGap timeHit = new DvrSpanGap(timeScale, pktCompareTime, pktCurrEnd);
							dvrChunkSpans.addGap(timeHit);
							if(logDebug)
								log(String.format(Base64.getChars("", 29 * 45), Base64.getChars("", 1 - -64), timeHit));
						}
						else if(logDebug)
							log(String.format(Base64.getChars("", 41 * 37), Base64.getChars("", 66 + 76), Long.valueOf(pktCompareTime), Long.valueOf(pktCurrEnd)));
					}
				}
				else
				{
					long utcCompareTime = utcPrevEnd + duration;
					if(Math.abs(utcCompareTime - utcCurrEnd) > MINIMUM_GAP)
					{
						if(utcCurrEnd > utcCompareTime)
						{
							DvrSpanGap timeHit = new DvrSpanGap(timeScale, utcCompareTime, utcCurrEnd);
							dvrChunkSpans.addGap(timeHit);
							if(logDebug)
								log(String.format(Base64.getChars("", 777 / 187), FileChunk.replace(39 - 26, ""), timeHit));
						}
						else if(logDebug)
							log(String.format(FileChunk.replace(64 + 93, ""), Base64.getChars("", 299 / 81), Long.valueOf(utcCompareTime), Long.valueOf(utcCurrEnd)));
					}
				}
				
				dvrPrevEnd = dvrCurrEnd;
				pktPrevEnd = pktCurrEnd;
				utcPrevEnd = utcCurrEnd;
				
				duration = currSpan.duration;
			}
			iStoreSpan++;
		}
	}

	/**
	 * Computes the exterior gaps of each store.
	 * First the overall start (earliest first span) and end (latest span or last aligned span end) over all stores
	 * are gathered. Then for each store a gap is added between the end of its last aligned span (or the overall
	 * start) and its first span, and between the end of its last span and the overall end.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] dvrStoreSpans)
	{
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int MINIMUM_GAP = alignment.getMinimumGapSize();	//the minimum gap to report
	
		boolean hasChunks = false;
		long startTimecode = -1;	//earliest start over all stores
		long endTimecode = -1;	//latest end over all stores

		//1. Gather overall start and end timecodes.
		for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
		{
			if(dvrChunkSpans == null)
				continue;

			if(dvrChunkSpans.size() == 0)
			{
				//no spans: the end of the last aligned span still counts for the overall end.
				long bitrate = dvrChunkSpans.getBitrate();
				DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
				if(alignmentEntry == null)
					continue;
				
				DvrChunkSpan lastAlignment = alignmentEntry.getLastSpan();
				if(lastAlignment == null)
					continue;
				
				long duration = lastAlignment.duration;
				long lastAlignmentEnd;
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					lastAlignmentEnd = lastAlignment.getPacketTimecode() + duration;
				}
				else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					lastAlignmentEnd = lastAlignment.getUtcTimecode() + duration;
				}
				else
				{
					lastAlignmentEnd = lastAlignment.getDvrTime() + duration;
				}

				if(endTimecode == -1)
				{
					endTimecode = lastAlignmentEnd;
				}
				else
				{
					endTimecode = Math.max(endTimecode, lastAlignmentEnd);
				}
				continue;
			}
			
			hasChunks = true;
			
			TimeMapRecord firstChunk = dvrChunkSpans.getFirstSpan();
			DvrChunkSpan lastChunk = dvrChunkSpans.getLastSpan();
			long chunksStart;
			long chunksEnd;
			if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				chunksStart = firstChunk.packetTimecode;
				chunksEnd = lastChunk.packetTimecode + lastChunk.duration;
			}
			else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{				
				chunksStart = firstChunk.utcTimecode;
				chunksEnd = lastChunk.utcTimecode + lastChunk.duration;
			}
			else
			{
				chunksStart = firstChunk.dvrTime;
				chunksEnd = lastChunk.dvrTime + lastChunk.duration;
			}

			if(startTimecode == -1)
			{
				startTimecode = chunksStart;
			}
			else
			{
				startTimecode = Math.min(startTimecode, chunksStart);
			}
			if(endTimecode == -1)
			{
				endTimecode = chunksEnd;
			}
			else
			{
				endTimecode = Math.max(endTimecode, chunksEnd);
			}
		}
		
		if(!hasChunks)
			return; //nothing to do: no data found in any of the stores.
		
		//2. Fill in exterior gaps:
		for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
		{
			if(dvrChunkSpans == null)
				continue;
			
			long bitrate = dvrChunkSpans.getBitrate();
			DvrPlaylistAlignmentEntry alignmentEntry = alignment.getAlignmentByBitrate(bitrate);
			
			//end of the last aligned span of this store, if any.
			long lastPlaylistEndTime = -1;
			if(alignmentEntry != null)
			{
				DvrChunkSpan lastAlignment = alignmentEntry.getLastSpan();
				if(lastAlignment != null)
				{
					long duration = lastAlignment.duration;
					if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						lastPlaylistEndTime = Math.max(lastAlignment.getPacketTimecode() + duration, lastPlaylistEndTime);
					}
					else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						lastPlaylistEndTime = Math.max(lastAlignment.getUtcTimecode() + duration, lastPlaylistEndTime);
					}
					else
					{
						lastPlaylistEndTime = Math.max(lastAlignment.getDvrTime() + duration, lastPlaylistEndTime);
					}
				}
			}
			if(lastPlaylistEndTime == -1)
				lastPlaylistEndTime = startTimecode;
			
			int cChunkSpan = dvrChunkSpans.size();
			if(cChunkSpan == 0)
			{
				long gapTime = Math.abs(lastPlaylistEndTime - endTimecode);
				if(gapTime > MINIMUM_GAP)
				{
					DvrSpanGap timeHit = new DvrSpanGap(timeScale, lastPlaylistEndTime, endTimecode);
					dvrChunkSpans.addGap(timeHit);
				}
			}
			else
			{
				TimeMapRecord firstChunk = dvrChunkSpans.get(0);
				long pktStartTimecode = firstChunk.packetTimecode;
				long utcStartTimecode = firstChunk.utcTimecode;

				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long gapTime = Math.abs(lastPlaylistEndTime - pktStartTimecode);
					if(gapTime > MINIMUM_GAP)
					{
						DvrSpanGap timeHit = new DvrSpanGap(timeScale, lastPlaylistEndTime, pktStartTimecode);
						dvrChunkSpans.addGap(timeHit);
					}
				}
				else
				{
					long gapTime = Math.abs(lastPlaylistEndTime - utcStartTimecode);
					if(gapTime > MINIMUM_GAP)
					{
						DvrSpanGap timeHit = new DvrSpanGap(timeScale, lastPlaylistEndTime, utcStartTimecode);
						dvrChunkSpans.addGap(timeHit);
					}
				}

				DvrChunkSpan lastChunk = dvrChunkSpans.getLastSpan();
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					long lastChunkEndTime = lastChunk.packetTimecode + lastChunk.duration;
					long gapTime = Math.abs(lastChunkEndTime - endTimecode);
					if(gapTime > MINIMUM_GAP)
					{
						DvrSpanGap timeHit = new DvrSpanGap(timeScale, lastChunkEndTime, endTimecode);
						dvrChunkSpans.addGap(timeHit);
					}
				}
				else
				{
					long lastChunkEndTime = lastChunk.utcTimecode + lastChunk.duration;
					long gapTime = Math.abs(lastChunkEndTime - endTimecode);
					if(gapTime > MINIMUM_GAP)
					{
						DvrSpanGap timeHit = new DvrSpanGap(timeScale, lastChunkEndTime, endTimecode);
						dvrChunkSpans.addGap(timeHit);
					}
				}
			}
		}
	}

	/**
	 * Intersects the gap lists of all bitrates, and then subtracts the intersection out of
	 * the gap list of each bitrate. Remaining pieces not longer than the minimum gap size are
	 * dropped. With a single bitrate all its gaps are cleared.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] dvrStoreSpans)
	{
		if(dvrStoreSpans == null || dvrStoreSpans.length == 0)
			return;
		
		if(logDebug)
		{
			String logContext = String.format(Base64.getChars("", -38 - -50), FileChunk.replace(-7 - -43, ""));
			for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
			{
				logSpans(logContext, dvrChunkSpans);
			}
		}
		
		DvrChunkSpans dvsFirstSpans;
		TreeSet<DvrSpanGap> dvsGaps = new TreeSet<DvrSpanGap>();
		if(dvrStoreSpans.length == 1)
		{
			dvsFirstSpans = dvrStoreSpans[0];
			if(dvsFirstSpans != null)
			{
				TreeSet<DvrSpanGap> xGaps = dvsFirstSpans.getGaps();
				xGaps.clear();
			}
		}
		else
		{
			//intersect gaps
			TreeSet<DvrSpanGap> dvrGapsFirst, dvrGapsIntersect;
			dvrGapsFirst = dvrStoreSpans[0].getGaps();
			for(int c = 1; c < dvrStoreSpans.length; c++)
			{
				dvrGapsIntersect = new TreeSet<DvrSpanGap>();
				dvrGapsIntersect.addAll(dvrGapsFirst);
				dvrGapsFirst = intersectGapSets(dvrGapsIntersect, dvrStoreSpans[c].getGaps());
			}
	
			dvsGaps = dvrGapsFirst;
			if(logSpans)
				logGaps(Base64.getChars("", 13 * 13), dvsGaps);
	
			//subtract every intersected gap from each store's gap list.
			for(DvrSpanGap timedInterval : dvsGaps)
			{
				for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
				{
					if(logDebug)
						log(String.format(Base64.getChars("", 399 / 120), dvrChunkSpans.identifier));
	
					TreeSet<DvrSpanGap> dvrGaps = dvrChunkSpans.getGaps();
	
					//iterate over a copy since the original set is changed
					TreeSet<DvrSpanGap> dvrSurgeGaps = new TreeSet<DvrSpanGap>();
					dvrSurgeGaps.addAll(dvrGaps);
					for(DvrSpanGap timedInterval2 : dvrSurgeGaps)
					{
						if(logDebug)
							log(String.format(Base64.getChars("", 59 - -20), timedInterval, timedInterval2));
						
						if(overlaps(timedInterval, timedInterval2))
						{
							if(logDebug)
								log(String.format(FileChunk.replace(29 * 17, ""), FileChunk.replace(504 / 161, "")));						

							dvrGaps.remove(timedInterval2);
							List<DvrSpanGap> remainingGaps = subtractGap(timedInterval2, timedInterval);
							if(!CollectionUtils.isEmpty(remainingGaps))
							{
								if(logDebug)
									log(String.format(Base64.getChars("", 111 + 18), remainingGaps));
								
								dvrGaps.addAll(remainingGaps);
							}
						}
						else
						{
							if(logDebug)
								log(String.format(Base64.getChars("", 167 / 48), Base64.getChars("", 111 + 2)));													
						}
					}
				}
			}
		}
		
		if(logSpans)
		{
			String logContext = String.format(Base64.getChars("", 7 - -15), FileChunk.replace(1412 / 225, ""));
			for(DvrChunkSpans dvrChunkSpans : dvrStoreSpans)
			{
				logSpans(logContext, dvrChunkSpans);
			}
		}					
	}
	
	//Intersects every gap of the first set with the overlapping gaps of the second set.
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> resultGaps = new TreeSet<DvrSpanGap>();

		DvrSpanGap gapResult;
		for(DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> intersectable = findOverlappingGaps(gap1, gaps2);
			for(DvrSpanGap gap2 : intersectable)
			{
				gapResult = intersectGap(gap2, gap1);
				if(gapResult == null)
					continue;
				
				resultGaps.add(gapResult);
			}
		}

		if(logDebug)
		{
			log(String.format(Base64.getChars("", 57 * 57), gaps1));
			log(String.format(Base64.getChars("", 839 / 187), gaps2));
			log(String.format(FileChunk.replace(57 - -7, ""), resultGaps));
		}
		
		return resultGaps;
	}

	private final DvrSpanGap intersectGap(DvrSpanGap gap2, DvrSpanGap gap1)
	{
		DvrSpanGap returnGap = null;
		if(logGapDetails)
			log(String.format(FileChunk.replace(988 / 228, ""), gap2, gap1));
		
		if(gap2 == null || gap1 == null)
			return returnGap;
		
		if(overlaps(gap2, gap1))
		{
			//get intersection by taking the max of the starts and the min of the ends
			returnGap = new DvrSpanGap(gap2.timeScale, Math.max(gap2.startTime, gap1.startTime), Math.min(gap2.endTime, gap1.endTime));
		}
		
		if(logGapDetails)
			log(String.format(Base64.getChars("", 58 + 45), gap2, gap1, returnGap));

		return returnGap;
	}

	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if(logDebug)
			log(String.format(Base64.getChars("", 5 - -32), gap1, gap2));
		
		List<DvrSpanGap> returnGaps = new ArrayList<DvrSpanGap>();
		if(gap2 == null)
			return returnGaps;
		
		if(!overlaps(gap1, gap2))
		{
			//no overlap: then return the original gap.
			if(logDebug)
				log(String.format(Base64.getChars("", 492 / 122), gap1));	
			
			returnGaps.add(gap1);
			return returnGaps;
		}
		
		if(gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			//exact match: no gaps left
			if(logDebug)
				log(String.format(Base64.getChars("", 64 + 41), Base64.getChars("", 15 * 51)));	

			return returnGaps;
		}
		
		if(gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			//overlap on start: the part after the subtracted gap remains
			DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if(logDebug)
				log(String.format(Base64.getChars("", 45 - 50), gap3));	
			
			if(isGapSignificant(gap1.timeScale, gap3))
			{
				returnGaps.add(gap3);
			}
			else if(logDebug)
				log(String.format(Base64.getChars("", 7 - 58), gap3));	
		}
		else if(gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			//overlap on end: the part before the subtracted gap remains
			DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			if(logDebug)
				log(String.format(FileChunk.replace(2 - -24, ""), gap3));	
			
			if(isGapSignificant(gap1.timeScale, gap3))
			{
				returnGaps.add(gap3);
			}
			else if(logDebug)
				log(String.format(Base64.getChars("", 39 * 3), gap3));	
		}
		else if(gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			//overlap completely on both ends: nothing remains.
			if(logDebug)
				log(String.format(Base64.getChars("", -8 - 59), Base64.getChars("", 7 * 19)));	
		}
		else if(gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			//subtracted gap lies inside: the gap is split in two.
			DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap gap4 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if(logDebug)
				log(String.format(Base64.getChars("", 43 + 4), gap3, gap4));	
			
			if(isGapSignificant(gap1.timeScale, gap3))
				returnGaps.add(gap3);
			else if(logDebug)
				log(String.format(Base64.getChars("", 53 - 63), gap3));	
			
			if(isGapSignificant(gap1.timeScale, gap4))
				returnGaps.add(gap4);
			else if(logDebug)
				log(String.format(FileChunk.replace(55 * 15, ""), gap4));	
		}
		
		return returnGaps;
	}

	private final boolean isGapSignificant(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if(gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}
	
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap1, TreeSet<DvrSpanGap> gaps2)
	{
		ArrayList<DvrSpanGap> results = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap gap2 : gaps2)
		{
			if(overlaps(gap1, gap2))
				results.add(gap2);
		}
		
		if(logGapDetails)
			log(String.format(Base64.getChars("", 119 + 58), gap1, gaps2, results));
		
		return results;
	}
	
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean result = true;
		if(gap1.endTime <= gap2.startTime)
		{
			result = false;
		}
		else if(gap2.endTime <= gap1.startTime)
		{
			result = false;
		}
		if(logGapDetails)
			log(String.format(Base64.getChars("", 39 - 19), gap1, (result ? FileChunk.replace(107 + 33, "") : FileChunk.replace(49 - 47, "")), gap2));
		
		return result;
	}
	
	public void createPlaylistMap(DvrChunkSpans[] dvrStoreSpans)
	{
		String baseLogId = Base64.getChars("", -32 - 4);
		Set<Long> spanBitrates = alignment.getBitRates();
	
		//we have something to do if:
		//1 - there are chunks spans 
		if(ArrayUtils.isEmpty(dvrStoreSpans))
			return;
		
		//2 - there are bitrates
		if(CollectionUtils.isEmpty(spanBitrates))
			return;
			
		//Properties for building time map.
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int MINIMUM_GAP = alignment.getMinimumGapSize();	//the minimum gap to report
		int alignmentType = alignment.getAlignmentType();
		
		if(logSpans)
			log(String.format(FileChunk.replace(343 / 101, ""), baseLogId, timeScale, Integer.valueOf(alignmentType)));
		
		//index into the array of chunk spans, matching the bitrate order.
		int iStoresSpans = -1;
		
		//ALIGN SPANS FOR EACH BITRATE
		for(Long spanBitrate : spanBitrates)
		{
			iStoresSpans++;	//bump up to retrieve its matching span information.
			IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
			IDvrManifest baseManifest = baseStore.getManifest();
			
			DvrChunkSpans dvrChunkSpans = dvrStoreSpans[iStoresSpans];
			
			if(logSpans)
				log(String.format(FileChunk.replace(-63 - 55, ""), baseLogId, spanBitrate, baseStore.getStreamName()));
			
			DvrPlaylistAlignmentEntry baseAlignment = new DvrPlaylistAlignmentEntry(alignment, baseStore, spanBitrate);
			
			Collection<?> playlistEntries = dvrChunkSpans.getSpansAndGaps(timeScale);
			long nextPlaylistStartIndex = 0;
			long nextPlaylistStartTimecode = 0;
			DvrChunkSpan lastChunkSpan = null;
			for(Object playlistEntry : playlistEntries)
			{
				if(logSpans)
					log(String.format(FileChunk.replace(214 / 41, ""), baseLogId, nextPlaylistStartIndex, nextPlaylistStartTimecode));
					
				if(playlistEntry instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)playlistEntry;
					lastChunkSpan = chunkSpan;
					if(logSpans)
						log(String.format(FileChunk.replace(17 - 50, ""), baseLogId, chunkSpan));
					
					DvrManifestEntry startChunkEntry = baseManifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					
					//Some chunks are defective and not written.
					if(startChunkEntry == null)
					{
						log(String.format(Base64.getChars("", 19 * 31), baseLogId, chunkSpan));
						continue;
					}
					
					long timecodeOffset = nextPlaylistStartTimecode - startChunkEntry.getStartTimecode();
					
					if(logSpans)
						log(String.format(Base64.getChars("", 47 * 41), baseLogId, nextPlaylistStartTimecode, startChunkEntry, Long.valueOf(nextPlaylistStartIndex), Long.valueOf(chunkSpan.startIndex), Long.valueOf(chunkSpan.endIndex), Long.valueOf(timecodeOffset)));
					
					baseAlignment.addSpan(nextPlaylistStartIndex, chunkSpan.startIndex, nextPlaylistStartTimecode, timecodeOffset);
					nextPlaylistStartTimecode += chunkSpan.duration;
					nextPlaylistStartIndex += (chunkSpan.endIndex + 1 - chunkSpan.startIndex);
				}
				else if(playlistEntry instanceof DvrSpanGap)
				{
					DvrSpanGap spanGap = (DvrSpanGap)playlistEntry;

					if(logSpans)
						log(String.format(Base64.getChars("", 392 / 105), baseLogId, spanGap));
					
					//Fill the gap with alternate chunks from other bitrates as far as possible.
					long startGap = spanGap.startTime;
					long endGap = spanGap.endTime;
					DvrManifestEntry alternateEntry;
					do
					{
						if(startGap + minimumGapSize > endGap)
						{
							if(logSpans)
								log(String.format(FileChunk.replace(20 - 7, ""), baseLogId, Long.valueOf(startGap), Long.valueOf(endGap)));
							break;
						}

						DvrMbrAlternateEntry alternate = findAlternateEntry(alignmentType, startGap, spanGap.timeScale, spanBitrate);
						if(logSpans)
							log(String.format(Base64.getChars("", 45 * 29), baseLogId, Long.valueOf(startGap), alternate));

						//no alternate chunk found: leave the rest of the gap unfilled.
						if(alternate == null || alternate.entry == null || alternate.store == null)
							break;

						alternateEntry = alternate.entry;
						long timecodeOffset = nextPlaylistStartTimecode - alternateEntry.getStartTimecode();
						
						if(logSpans)
							log(String.format(FileChunk.replace(121 - 33, ""), baseLogId, Long.valueOf(nextPlaylistStartTimecode), Long.valueOf(nextPlaylistStartIndex), Integer.valueOf(-alternateEntry.getIndex()), Long.valueOf(timecodeOffset)));
						
						baseAlignment.addGaps(nextPlaylistStartIndex, alternate, -alternateEntry.getIndex(), nextPlaylistStartTimecode, timecodeOffset);
						startGap += alternateEntry.getDuration();
						nextPlaylistStartTimecode += alternateEntry.getDuration();
						nextPlaylistStartIndex++;
					}
					//keep filling while the rest of the gap is at least the minimum gap and a third of the last chunk's duration.
					while(startGap + MINIMUM_GAP <= endGap && startGap + alternateEntry.getDuration() / 3 <= endGap);
				}
			}						
	
			if(logSpans)
				log(String.format(FileChunk.replace(76 - 15, ""), baseLogId, baseAlignment));
			
			baseAlignment.markLastAlignment(nextPlaylistStartIndex, nextPlaylistStartTimecode, lastChunkSpan);

			alignment.add(baseAlignment);
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] dvrStoreSpans)
	{
		String baseLogId = FileChunk.replace(3 - 16, "");
		Set<Long> spanBitrates = alignment.getBitRates();
	
		//we have something to do if:
		//1 - there are chunks spans 
		if(ArrayUtils.isEmpty(dvrStoreSpans))
			return;
		
		//2 - there are bitrates
		if(CollectionUtils.isEmpty(spanBitrates))
			return;
			
		//Properties for building time map.
		IDvrConstants.DvrTimeScale timeScale = alignment.getTimeScale();
		int MINIMUM_GAP = alignment.getMinimumGapSize();	//the minimum gap to report
		int alignmentType = alignment.getAlignmentType();
		
		if(logSpans)
			log(String.format(Base64.getChars("", 39 * 45), baseLogId, timeScale, Integer.valueOf(alignmentType)));
		
		//index into the array of chunk spans, matching the bitrate order.
		int iStoresSpans = -1;
			
		//ALIGN SPANS FOR EACH BITRATE
		for(Long spanBitrate : spanBitrates)
		{
			iStoresSpans++;	//bump up to retrieve its matching span information.
			IDvrStreamStore baseStore = alignment.getStore(spanBitrate);
			IDvrManifest baseManifest = baseStore.getManifest();
			
			DvrChunkSpans dvrChunkSpans = dvrStoreSpans[iStoresSpans];
			
			if(logSpans)
				log(String.format(FileChunk.replace(51 + 12, ""), baseLogId, spanBitrate, baseStore.getStreamName()));
			
			DvrPlaylistAlignmentEntry baseAlignment = alignment.getAlignmentByBitrate(spanBitrate);
			
			Collection<?> playlistEntries = dvrChunkSpans.getSpansAndGaps(timeScale);
			if(playlistEntries.isEmpty())
			{
				if(logSpans)
					log(String.format(Base64.getChars("", 2 - -40), baseLogId, baseAlignment));
				continue;
			}
			
			baseAlignment.removeAlternatesOnEnd();
			long nextPlaylistStartIndex = baseAlignment.getNextPlaylistIndex();
			long nextPlaylistStartTimecode = baseAlignment.getNextPlaylistDvrTime();
			DvrChunkSpan lastChunkSpan = null;
			for(Object playlistEntry : playlistEntries)
			{
				if(logSpans)
					log(String.format(Base64.getChars("", -60 + 73), baseLogId, nextPlaylistStartIndex, nextPlaylistStartTimecode));
					
				if(playlistEntry instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)playlistEntry;
					lastChunkSpan = chunkSpan;
					if(logSpans)
						log(String.format(Base64.getChars("", -25 - -36), baseLogId, chunkSpan));
					
					DvrManifestEntry startChunkEntry = baseManifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					
					//Some chunks are defective and not written.
					if(startChunkEntry == null)
					{
						log(String.format(Base64.getChars("", 17 * 37), baseLogId, chunkSpan));
						continue;
					}
					
					long timecodeOffset = nextPlaylistStartTimecode - startChunkEntry.getStartTimecode();
					if(logSpans)
						log(String.format(FileChunk.replace(79 + 65, ""), baseLogId, nextPlaylistStartTimecode, startChunkEntry, Long.valueOf(nextPlaylistStartIndex), Long.valueOf(chunkSpan.startIndex), Long.valueOf(chunkSpan.endIndex), Long.valueOf(timecodeOffset)));
					
					baseAlignment.addSpan(nextPlaylistStartIndex, chunkSpan.startIndex, nextPlaylistStartTimecode, timecodeOffset);
					nextPlaylistStartTimecode += chunkSpan.duration;
					nextPlaylistStartIndex += (chunkSpan.endIndex + 1 - chunkSpan.startIndex);
				}
				else if(playlistEntry instanceof DvrSpanGap)
				{
					DvrSpanGap spanGap = (DvrSpanGap)playlistEntry;

					if(logSpans)
						log(String.format(FileChunk.replace(8 - 46, ""), baseLogId, spanGap));

					//Fill the gap with alternate chunks from other bitrates as far as possible.
					long startGap = spanGap.startTime;
					long endGap = spanGap.endTime;
					DvrManifestEntry alternateEntry;
					do
					{
						if(startGap + minimumGapSize > endGap)
						{
							if(logSpans)
								log(String.format(Base64.getChars("", -41 - -16), baseLogId, Long.valueOf(startGap), Long.valueOf(endGap)));
							break;
						}

						DvrMbrAlternateEntry alternate = findAlternateEntry(alignmentType, startGap, spanGap.timeScale, spanBitrate);
						if(logSpans)
							log(String.format(Base64.getChars("", 96 + 72), baseLogId, Long.valueOf(startGap), alternate));

						//no alternate chunk found: leave the rest of the gap unfilled.
						if(alternate == null || alternate.entry == null || alternate.store == null)
							break;

						alternateEntry = alternate.entry;
						long timecodeOffset = nextPlaylistStartTimecode - alternateEntry.getStartTimecode();
						
						if(logSpans)
							log(String.format(Base64.getChars("", 9 * 49), baseLogId, Long.valueOf(nextPlaylistStartTimecode), Long.valueOf(nextPlaylistStartIndex), Integer.valueOf(-alternateEntry.getIndex()), Long.valueOf(timecodeOffset)));
						
						baseAlignment.addGaps(nextPlaylistStartIndex, alternate, -alternateEntry.getIndex(), nextPlaylistStartTimecode, timecodeOffset);
						startGap += alternateEntry.getDuration();
						nextPlaylistStartTimecode += alternateEntry.getDuration();
						nextPlaylistStartIndex++;
					}
					//keep filling while the rest of the gap is at least the minimum gap and a third of the last chunk's duration.
					while(startGap + MINIMUM_GAP <= endGap && startGap + alternateEntry.getDuration() / 3 <= endGap);
				}
			}						
	
			if(logSpans)
				log(String.format(Base64.getChars("", 723 / 214), baseLogId, baseAlignment));
			
			baseAlignment.markLastAlignment(nextPlaylistStartIndex, nextPlaylistStartTimecode, lastChunkSpan);

			alignment.add(baseAlignment);
		}
	}
	
	private final void log(String message)
	{
		if(logToSystem) 
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
}
