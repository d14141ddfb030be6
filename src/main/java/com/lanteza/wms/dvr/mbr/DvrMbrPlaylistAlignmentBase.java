/*
 * Maps an index or time requested on one bit-rate rendition of a multi-bit-rate DVR recording onto
 * an entry in that store or in a neighboring rendition. The constructor orders the stores by bit
 * rate, registers this object as a recording listener on each store, and loads gap, debug and
 * time-scale settings from the application's DVR properties. Subclasses implement
 * recalculateAlignment and fill streamMap and sortedMap through add. The resolution methods read
 * those entries. They trigger a recalculation when an entry falls out of range or the stores drift
 * apart, and they fall back to other bit rates when the requested store cannot serve the entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase
  implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
  private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
  /* Minimum expected packet gap before it can be considered a blackout.*/
  protected int minimumPacketTimeGapSize  = 100;
  /* Minimum expected UTC gap before it can be considered a blackout.*/
  protected int minimumUtcTimeGapSize     = 750;
  /* map of alignment entries by stream name*/
  protected final HashMap<String,DvrPlaylistAlignmentEntry> streamMap = new HashMap<String,DvrPlaylistAlignmentEntry>();
  /* sorted map of alignment entries sorted by store bitrate*/
  protected final TreeMap<Long,DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long,DvrPlaylistAlignmentEntry>();
  /**
   * Stores keyed by bit rate in ascending order. The constructor fills it once, and the bit-rate
   * set queries read it.
   */
  protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
  /* Manifest channel type used for alignment.*/
  protected int alignmentType = 9;
  /* Timescale to use for multi bit rate alignment data.*/
  protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
  /* ID that can be used to distinguish between different alignments.*/
  protected String id;
  /* Property for enabling more alignment debugging details.*/
  protected boolean doDebug = false;
  /* Property for enabling limited alignment debugging details.*/
  protected boolean doAlignmentResolutionDebug = false;
  /**
   * Receives the application's DVR properties in the constructor. It stays empty if no store has
   * an application instance, and then every setting keeps its field default.
   */
  protected WMSProperties properties = new WMSProperties();
  

  /**
   * bitRates and stores are parallel lists: the store at each position belongs to the bit rate at
   * the same position. stores must be at least as long as bitRates, and a repeated bit rate keeps
   * only the last store paired with it.
   */
  public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
  {   
    // Normalize the bit rates by putting them in order.
    int count = 0;
    for(Long b:bitRates)
      orderedStores.put(b, stores.get(count++));
    
    // The id is computed from the stores in bit-rate order, so passing the same stores in any list
    // order gives determineId the same input.
    id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
    
    // Registering on each store's DVR manager is what delivers timeReset calls to this object.
    for(IDvrStreamStore store:stores)
      store.getDvrManager().addDvrRecordingListener(this);
    
    IApplicationInstance appInstance = null;
    // Only the first store with an application instance supplies the properties. Any store without
    // video switches alignmentType to 8 for all stores.
    for(IDvrStreamStore store:stores)
    {
      if(appInstance == null)
        appInstance = store.getAppInstance();
      
      if(!store.hasVideo())
        alignmentType = 8;
    }
    
    if(appInstance != null)
    {
      WMSProperties dvrProperties = appInstance.getDvrProperties();
      properties.putAll(dvrProperties);
    }
    
    // Configured values override the field defaults; when a property is absent, the current
    // default is kept.
    minimumPacketTimeGapSize = properties.getPropertyInt(Base64.getChars("", 268 / 45), minimumPacketTimeGapSize);
    minimumUtcTimeGapSize = properties.getPropertyInt(Base64.getChars("", 13 * 49), minimumUtcTimeGapSize);
    doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.getChars("", 29 + 78),doDebug);
    doDebug = properties.getPropertyBoolean(FileChunk.replace(17 - -1, ""), doDebug);
    
    // See if we are forcing UTC time scale.
    if(properties.getPropertyBoolean(Base64.getChars("", 55 * 57), false))
      timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
    else
      timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
  }
  
  public WMSProperties getProperties()
  {
    return properties;
  }
  
  /**
   * Registers an entry under both its stream name and its bit rate. An entry that shares either
   * key with an earlier one replaces it in that map only.
   */
  public void add(DvrPlaylistAlignmentEntry entry)
  {
    streamMap.put(entry.getStreamName(), entry);
    sortedMap.put(entry.getBitRate(), entry);
  }
  
  public DvrPlaylistAlignmentEntry get(String streamName)
  {
    return streamMap.get(streamName);
  }
  
  public int size()
  {
    return streamMap.size();
  }
  
  /**
   * Walks entries in ascending bit-rate order and stops at the store's own entry, so the result
   * holds the lower bit rates, lowest first. If the store has no entry, every entry is returned.
   */
  public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
  {
    List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
    for(DvrPlaylistAlignmentEntry align:sortedMap.values())
    {
      if(align.getStreamName().equals(store.getStreamName()))
        break;
      entries.add(align);
    }
    
    return entries;
  }
  
  /**
   * Collects the entries that follow the store's own entry in ascending bit-rate order. If the
   * store has no entry, nothing matches and the list is empty.
   */
  public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
  {
    boolean match = false;
    List<DvrPlaylistAlignmentEntry> entries = new ArrayList<DvrPlaylistAlignmentEntry>();
    for(DvrPlaylistAlignmentEntry align:sortedMap.values())
    {
      if(align.getStreamName().equals(store.getStreamName()))
        match = true;
      else if (match)
        entries.add(align);
    }
    
    return entries;
  }
  
  /* Returns the playlist index for the given store index.*/
  public synchronized long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
  {
   if(doDebug)
   {
     WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(11 * 57, ""), store.getStreamName(),storeIndex));
     for(DvrPlaylistAlignmentEntry align:sortedMap.values())
     {
       logManifestDetails(align.getStore());
       WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 623 / 132)+align);
     }
   }
    
   // Throws NullPointerException if no entry was added for this stream name, because the map
   // lookup returns null.
   return get(store.getStreamName()).getPlaylistIndex(storeIndex);
  }
  
  /* Resolves the aligned entry for the given playlist index.*/
  public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long streamEntryIndex)
  {
    // These are the unresolved defaults: no output store and delta 0. outIndex keeps the requested
    // index only when the stream has no alignment entry at all.
    IDvrStreamStore outStore = null;
    long delta = 0;
    long outIndex = streamEntryIndex; 

    if(doDebug)
    {
      WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(620 / 192, ""), store.getStreamName(),streamEntryIndex));
      for(DvrPlaylistAlignmentEntry align:sortedMap.values())
      {
        logManifestDetails(align.getStore());
        WMSLoggerFactory.getLogger(logClass).info(Base64.getChars("", 21 * 11)+align);
      }
    }
    
    // Recalculation runs before the stream's entry is read, so the lookups below see the refreshed
    // alignment.
    recalculateIfOutOfRange(streamEntryIndex);
    
    DvrPlaylistAlignmentEntry alignEntry = get(store.getStreamName());
    if(alignEntry != null)
    {
      // When the entry reports that another store serves this index, the requested store is
      // skipped and only the neighbor search runs.
      boolean findCorrectStore = alignEntry.hasAlternative(streamEntryIndex);
      
      if(!findCorrectStore)
      {
        /* First, resolve the index within the requested store.*/
        long outStoreIndex = alignEntry.getStoreIndex(streamEntryIndex);
        delta = alignEntry.getStoreDelta(streamEntryIndex);
        
        DvrManifestEntry outEntry = null;
        outStore = store;
        outIndex = outStoreIndex;
        
        // Validation runs only for non-negative store indexes, and the int cast assumes the index
        // fits in an int.
        if(outStoreIndex >= 0)
        {
          // Make sure the output index is valid or we need to fix the alignment.
          outEntry = outStore.getRecordedEntryByIndex(alignmentType, (int)outStoreIndex);
          // A missing manifest entry means the alignment is stale. It is recalculated, the result
          // is reset to unresolved, and the request falls through to the neighbor search.
          if(outEntry == null)
          {
            if(doDebug)
              WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(1249 / 239, ""),streamEntryIndex,store.getStreamName(),outStoreIndex));
            
            findCorrectStore = true;
            recalculateAlignment();
            delta = 0;
            outStore = null;
            outIndex = -1;
          }
        }
      }

      if (findCorrectStore)
      {
        // The neighbor is searched after any recalculation above, using the playlist index rather
        // than the requested store's index.
        DvrPlaylistAlignmentEntry otherAlignEntry = findNeighborEntry(store,streamEntryIndex);
        if(otherAlignEntry != null)
        {
          // Resolve the index and delta within the neighboring store.
          outStore = otherAlignEntry.getStore();
          
          long outStoreIndex = otherAlignEntry.getStoreIndex(streamEntryIndex);
          delta = otherAlignEntry.getStoreDelta(streamEntryIndex);
          
          DvrManifestEntry outEntry = outStore.getRecordedEntryByIndex(alignmentType, (int)outStoreIndex);
          if(doDebug)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(17 + 88, ""),streamEntryIndex,outStore,outStoreIndex,delta,outEntry));
          
          // If the neighbor has no recorded entry either, the result reverts to unresolved: null
          // store, index -1 and delta 0.
          if(outEntry == null)
          {
            outStore = null;
            outIndex = -1;
            delta = 0;
          }
          else
            outIndex = outStoreIndex;
        }
        else
        {
          if(doDebug)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(54 + 12, ""),store,streamEntryIndex));
        }
      }
    }
      
    // The result pairs the request (store and playlist index) with the resolved store, store index
    // and delta.
    DvrMbrAlignedEntry aligned = new DvrMbrAlignedEntry(store,streamEntryIndex,outStore,outIndex,delta);
    if(doAlignmentResolutionDebug || doDebug)
      WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(120 - 11, ""),store.getStreamName(),streamEntryIndex,aligned));

    return aligned;
  }

  /* Resolves the aligned entry for the given time.*/
  public synchronized DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
  {
    // The result's delta is time minus adjustedTime, so it is 0 whenever no entry adjusts the
    // time.
    long adjustedTime = time;
    IDvrStreamStore outStore = null;
    int findIndex = -1; 

    if(doDebug)
    {
      WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 1538 / 242), store.getStreamName(),time));
      for(DvrPlaylistAlignmentEntry align:sortedMap.values())
      {
        logManifestDetails(align.getStore());
        WMSLoggerFactory.getLogger(logClass).info(FileChunk.replace(7 * 29, "")+align);
      }
    }
    
    // Unlike the index lookup, this path checks drift between the stores rather than whether the
    // index is out of range.
    recalculateIfNeeded();
    
    DvrPlaylistAlignmentEntry alignEntry = get(store.getStreamName());
    if(alignEntry != null)
    {
      boolean findCorrectStore = alignEntry.hasAlternativeByTime(time);
      if(!findCorrectStore)
      {
        // Check the requested store first.
        adjustedTime = alignEntry.getStoreAdjustedTime(time);
        DvrManifestEntry findEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
        // If no entry was found, try the closest start time.
        if(findEntry == null)
        {
          long nearestTime = store.getClosestStartTime(alignmentType, adjustedTime);
          // The closest start is accepted only within 500 time units. For example, an adjusted
          // time of 9800 with a closest start of 10100 differs by 300 and is used, while 10400
          // would be rejected.
          if(Math.abs(nearestTime - adjustedTime) < 500)
            findEntry = store.getRecordedEntryByTime(alignmentType, nearestTime);
        }
        if(findEntry != null)
        {
          findIndex = findEntry.getIndex();
          outStore = store;
        }
        else
        {
          if(doDebug)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(25 + 90, ""),time,store.getStreamName(),adjustedTime));
          // After recalculating, the neighbor search below starts again from the original time and
          // applies the neighbor's own adjustment.
          findCorrectStore = true;
          recalculateAlignment();
          outStore = null;
        }
      }

      if(findCorrectStore)
      {
        DvrPlaylistAlignmentEntry otherAlignEntry = findNeighborEntryByTime(store,time);
        if(otherAlignEntry != null)
        {
          adjustedTime = otherAlignEntry.getStoreAdjustedTime(time);
          outStore = otherAlignEntry.getStore();
          DvrManifestEntry findEntry = outStore.getRecordedEntryByTime(alignmentType, adjustedTime);
          if(findEntry == null)
          {
            outStore = null;
            findIndex = -1;
          }
          else
            findIndex = findEntry.getIndex();
          
          if(doDebug)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 27 + 10),time,outStore,adjustedTime,findEntry));
        }
        else
        {
          if(doDebug)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 15 + 19),store,time));
        }
      }
    }

    // For example, a time of 10000 adjusted to 9800 in the chosen store gives a delta of 200.
    DvrMbrAlignedEntry aligned = new DvrMbrAlignedEntry(store,time,outStore,findIndex,time - adjustedTime);
    if(doAlignmentResolutionDebug || doDebug)
      WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 604 / 171),store.getStreamName(),time,aligned));

    return aligned;
  }
  
  /**
   * Logs the first and last entries of the store's manifest channel 9, and does so only when
   * doDebug is set.
   */
  private final void logManifestDetails(IDvrStreamStore store)
  {
    if(doDebug)
    {
      DvrChannelManifest events = store.getManifest().getManifestChannel(9);
      DvrManifestEntry first = events.getFirstEntry();
      DvrManifestEntry last = events.getLastRecordedEntry();
      WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(488 / 111, ""),store.getStreamName(),first.getIndex(),last.getIndex(),first,last));
    }
  }
  
  /**
   * With fewer than two entries there is nothing to align, so no recalculation happens. Otherwise,
   * a single entry whose last playlist index is below currentIndex, and which does not hold that
   * index, is enough to rebuild the whole alignment.
   */
  private final void recalculateIfOutOfRange(long currentIndex)
  {
    // See if the new target entry is out of range of the current alignment.
    boolean updateAlignment = false;
    DvrPlaylistAlignmentEntry[] alignEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
    if(alignEntries.length > 1)
    {
      for(DvrPlaylistAlignmentEntry align:alignEntries)
      {
        if(currentIndex > align.getLastPlaylistIndex() && !align.hasEntry(currentIndex))
        {
          updateAlignment = true;
          break;
        }
      }
    }
    if(updateAlignment)
      recalculateAlignment();
  }
  
  private final void recalculateIfNeeded()
  {
    if(needsRecalculated())
      recalculateAlignment();
  }

  /**
   * Subclasses rebuild the entries in streamMap and sortedMap. It is called by the resolution
   * methods and, through recalculateIfNeeded, by timeReset.
   */
  public abstract void recalculateAlignment();
  
  /**
   * Compares each entry's delta since the last alignment with that of the lowest bit rate. For
   * example, deltas of 40 and 180 differ by 140, which exceeds 100 and returns true. Fewer than
   * two entries never need recalculation.
   */
  public boolean needsRecalculated()
  {
    DvrPlaylistAlignmentEntry[] alignEntries = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
    if(alignEntries.length <= 1)
      return false;

    long initialDelta = alignEntries[0].getDeltaSinceLastAlignment(alignmentType);
    for(int i=1;i<alignEntries.length;i++)
    {
      long storeDelta = alignEntries[i].getDeltaSinceLastAlignment(alignmentType);
      if(Math.abs(storeDelta - initialDelta) > 100L)
        return true;
    }

    return false;
  }

  /**
   * With bit rates 400, 800, 1200 and 1600 and a request on 1200, the candidates are checked in
   * the order 800, 400, then 1600.
   */
  private final DvrPlaylistAlignmentEntry findNeighborEntry(IDvrStreamStore store, long streamEntryIndex)
  {
    DvrPlaylistAlignmentEntry newEntry = null;

    /* Search the lower bit rates first, nearest first, then the higher ones.*/
    List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
    if(!before.isEmpty())
    {
      Collections.reverse(before);
      newEntry = findEntryByIndex(streamEntryIndex, before);
    }

    if(newEntry == null)
    {
      List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
      if(!after.isEmpty())
        newEntry = findEntryByIndex(streamEntryIndex, after);
    }

    return newEntry;
  }
  
  /**
   * Uses the same search order as findNeighborEntry but matches entries by time.
   */
  private final DvrPlaylistAlignmentEntry findNeighborEntryByTime(IDvrStreamStore store, long time)
  {
    DvrPlaylistAlignmentEntry newEntry = null;
    
    /* Search the lower bit rates first, nearest first, then the higher ones.*/
    List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
    if(!before.isEmpty())
    {
      Collections.reverse(before);
      newEntry = findEntryByTime(time,before);
    }
    
    if(newEntry == null)
    {
      List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
      if(!after.isEmpty())
        newEntry = findEntryByTime(time, after);
    }
    
    return newEntry;
  }
  
  private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> entries)
  {
    DvrPlaylistAlignmentEntry matchEntry = null;
    for(DvrPlaylistAlignmentEntry align:entries)
    {
      if(align.hasEntryByTime(time))
      {
        matchEntry = align;
        break;
      }
    }
    return matchEntry;
  }
  
  /**
   * Returns the first entry in list order that holds the index, or null when none does.
   */
  private final DvrPlaylistAlignmentEntry findEntryByIndex(long streamEntryIndex, List<DvrPlaylistAlignmentEntry> entries)
  {
    DvrPlaylistAlignmentEntry matchEntry = null;
    for(DvrPlaylistAlignmentEntry align:entries)
    {
      if(align.hasEntry(streamEntryIndex))
      {
        matchEntry = align;
        break;
      }
    }
    return matchEntry;
  }
  
  public String getId()
  {
    return id;
  }
  
  public int getAlignmentType()
  {
    return alignmentType;
  }
  
  /**
   * Returns the live key view of orderedStores in ascending order.
   */
  public Set<Long> getBitRates()
  {
    return orderedStores.keySet();
  }
  
  /**
   * headMap excludes bitRate, and copying into a new TreeSet gives callers a set that is detached
   * from orderedStores.
   */
  public Set<Long> getLowerBitRates(Long bitRate)
  {    
    Set<Long> lowerBitRates = orderedStores.headMap(bitRate).keySet();
    TreeSet<Long> orderedBitRates = new TreeSet<Long>();
    orderedBitRates.addAll(lowerBitRates);
    return orderedBitRates;
  }
  
  /**
   * tailMap includes bitRate, so it is removed from the copy. For example, rates 400, 800 and 1200
   * queried with 800 give {1200}.
   */
  public Set<Long> getHigherBitRates(Long bitRate)
  {
    Set<Long> higherBitRates = orderedStores.tailMap(bitRate).keySet();
    TreeSet<Long> orderedBitRates = new TreeSet<Long>();
    orderedBitRates.addAll(higherBitRates);
    orderedBitRates.remove(bitRate);
    return orderedBitRates;
  }

  public IDvrStreamStore getStore(Long bitRate)
  {
    return orderedStores.get(bitRate);
  }
  
  public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
  {
    return sortedMap.get(bitrate);
  }
  
  public IDvrConstants.DvrTimeScale getTimeScale()
  {
    return timeScale;
  }
  
  public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
  {
    this.timeScale = timeScale;
  }
  
  /**
   * Uses the UTC gap threshold only under the UTC time scale; every other scale uses the
   * packet-time threshold.
   */
  public int getMinimumGapSize()
  {
    int gapSize = minimumPacketTimeGapSize;
    if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
      gapSize = minimumUtcTimeGapSize;
    return gapSize;
  }
  
  /**
   * Pause, resume, start, stop and reset events leave the alignment untouched.
   */
  @Override
  public void recordingPaused(IDvrStreamStore store)
  {
  }
  @Override
  public void recordingResumed(IDvrStreamStore store)
  {
  }
  @Override
  public void recordingStarted(IDvrStreamStore store)
  {
  }
  @Override
  public void recordingStopped(IDvrStreamStore store)
  {
  }
  @Override
  public void recordingReset(IDvrStreamStore store)
  {
  }
  /**
   * A time reset can shift one store's timeline, so drift between the stores is checked and the
   * alignment is rebuilt if it exceeds the threshold.
   */
  @Override
  public void timeReset(IDvrStreamStore store, long timecode, long timecodeIndex, TimeMapRecord timeRecord)
  {
    recalculateIfNeeded();
  }

}
