/*
 * Resolves a per-bitrate playlist alignment from DVR stores: each store's recorded manifest
 * becomes a set of chunk spans, and those spans are laid end to end on a playlist index and time
 * axis that starts at zero for every store. createAlignment builds spans with getStoreSpans and
 * then maps them with createPlaylistMap, while updateAlignment pairs getStoreSpansUpdate with
 * updatePlaylistMap. The span and map passes walk the alignment's bitrates in iteration order,
 * skip bitrates without a store, and share one slot counter, so slot n belongs to the n-th store
 * found. Log lines go to standard output or to the class logger depending on logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	private boolean doDebug = false;
	private boolean logToSystem = false;
	
	private final static Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	
	
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		playlistAlignment = alignment;
		
		// Both flags come from the alignment's properties, with the current field values (false)
		// as defaults; setLogging can override them later.
		WMSProperties wmsProperties = playlistAlignment.getProperties();
		doDebug = wmsProperties.getPropertyBoolean(Base64.getChars("", 1062/161), doDebug);
		logToSystem = wmsProperties.getPropertyBoolean(FileChunk.replace(143/39, ""), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean toSystem, boolean debug)
	{
		this.logToSystem = toSystem;
		this.doDebug = debug;
	}

	public void createAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpans();
		createPlaylistMap(storeSpans);
	}
	
	public void updateAlignment()
	{
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		updatePlaylistMap(storeSpans);
	}

	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		// The array is sized for every bitrate, but n advances only for stores that exist, so
		// slots past the last found store stay null.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int n = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			storeSpans[n] = createSpans(store, playlistAlignment.getAlignmentType());
			if (doDebug)
				logSpans(FileChunk.replace(676/99, "") + store.getContextStr(), storeSpans[n]);
			n++;
		}
		if (doDebug)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.getChars("", 55*31) + store.getContextStr(), storeSpans[n]);
				n++;
			}
		}
		
		return storeSpans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		int n = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			// createSpansForEntry builds the spans from the store in the same way as createSpans.
			storeSpans[n] = createSpansForEntry(entry, store, playlistAlignment.getAlignmentType());
			if (doDebug)
				logSpans(Base64.getChars("", 13*23) + store.getContextStr(), storeSpans[n]);
			n++;
		}
		if (doDebug)
		{
			n = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.getChars("", 35*5) + store.getContextStr(), storeSpans[n]);
				n++;
			}
		}
		
		return storeSpans;
	}
	
	private final void logSpans(String message, DvrChunkSpans spans)
	{
		int numSpans = spans.size();
		for (int i = 0; i < numSpans; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(FileChunk.replace(33*19, ""),
					message,
					spans.identifier,
					i,
					span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(message + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String message, TreeSet<DvrSpanGap> gaps)
	{
		Iterator<DvrSpanGap> it = gaps.iterator();
		while(it.hasNext())
		{
			DvrSpanGap gap = it.next();
			logMessage(String.format(Base64.getChars("", 18-(-54)), message, gap));
		}
	}
	
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		// The store is locked while the manifest's first and last entries are read, so code that
		// also locks on the store cannot change it between the two reads.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// Without a first or a last recorded entry the span set stays empty, and
			// createPlaylistMap then builds an entry with no spans.
			if (firstEntry == null) {
				return spans;
			}
			if (lastEntry == null) {
				return spans;
			}
			// One span covers the whole recording: a first start timecode of 1000 and a last stop
			// timecode of 61000 give a duration of 60000.
			long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstEntry.getIndex(), lastEntry.getIndex(), duration, firstEntry.getStartTimecode(), firstEntry.getPacketStartTime(), firstEntry.getUtcStartTime());
			spans.addSpan(span);
			return spans;
		}
	}
	
	private final DvrChunkSpans createSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return createSpans(store, alignmentType);
	}
	
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		int alignmentType = playlistAlignment.getAlignmentType();
		
		// n picks the storeSpans slot and advances only for stores that exist, matching how
		// getStoreSpans filled the array.
		int n = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeSpans[n];
			
			if (doDebug)
				logMessage(String.format(Base64.getChars("", -9 - (-50)),
					FileChunk.replace(903/216, ""),
					bitRate,
					store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			int playlistIndex = 0;
			long playlistTime = 0;
			DvrChunkSpan lastSpan = null;
			for(DvrChunkSpan span : spans.getSpans()) {
				lastSpan = span;
				
				if (doDebug)
					logMessage(String.format(FileChunk.replace(9 + 89, ""),
							FileChunk.replace(23*57, ""),
							playlistIndex,
							playlistTime));
				
				// A span with no recorded entry at its start index is logged even without debug
				// and skipped, leaving the playlist position unchanged.
				DvrManifestEntry mEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
				
				if (mEntry == null) {
					logMessage(String.format(Base64.getChars("", -65 - (51)), FileChunk.replace(1253/237, ""), span));
					continue;
				}
				
				if (doDebug)
				{
					logMessage(String.format(Base64.getChars("", 89-7),
							Base64.getChars("", 172/34),
							playlistTime,
							mEntry,
							playlistIndex,
							span.startIndex,
							playlistTime - mEntry.getStartTimecode()));
				}
				
				// The delta maps playlist time to store timecode: with playlistTime 0 and an entry
				// starting at timecode 5000 the delta is -5000, so subtracting it from a playlist
				// time gives back the store timecode.
				alignmentEntry.addSpan(playlistIndex, span.startIndex, playlistTime, playlistTime - mEntry.getStartTimecode());
				playlistTime += span.duration;
				// A span over store indices 10 to 19 advances the playlist index by 10.
				playlistIndex += (span.endIndex - span.startIndex) + 1;
			}
			// The final index and time become the entry's resume point before the entry is
			// registered with the alignment.
			alignmentEntry.markLastAlignment(playlistIndex, playlistTime, lastSpan);
			playlistAlignment.add(alignmentEntry);
			n++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		
	}
	
	
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

}
