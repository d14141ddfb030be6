package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private final static Class<DvrPlayerAdapterBase> ownerClass = DvrPlayerAdapterBase.class;
	private final static Object warnMessageArg = Base64.getChars("", 90 + 9);
	
	// debug vars
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	
	/**
	 * @param appCtx the request http context
	 * @return true if debug logging is enabled for this request; false otherwise
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx) {

		boolean isDebug = this.debug;
		if (appCtx != null) {
			isDebug = appCtx.getProperties().getPropertyBoolean(FileChunk.replace(77 + 103, ""), isDebug);
			IApplicationInstance appInstance = appCtx.getAppInstance();
			isDebug = appInstance.getDvrProperties().getPropertyBoolean(Base64.getChars("", 943 / 182), isDebug);
		}
		
		return isDebug;
	}
	
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appCtx) {

		boolean isDebug = this.debugDvrShifted;
		if (appCtx != null) {
			isDebug = appCtx.getProperties().getPropertyBoolean(Base64.getChars("", 200 / 45), isDebug);
			IApplicationInstance appInstance = appCtx.getAppInstance();
			isDebug = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.replace(1523 / 226, ""), isDebug);
		}
		
		return isDebug;
	}
	
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appCtx) {

		boolean isDebug = this.debugDvrDetailsOnRecordDNE;
		if (appCtx != null) {
			isDebug = appCtx.getProperties().getPropertyBoolean(Base64.getChars("", -11 - 45), isDebug);
			IApplicationInstance appInstance = appCtx.getAppInstance();
			isDebug = appInstance.getDvrProperties().getPropertyBoolean(Base64.getChars("", 15 * 9), isDebug);
		}
		
		return isDebug;
	}
	

	/*
	 * 
	 * IDvrPlayerAdapter Impl
	 * 
	*/
	
		/**
		 * 
		 * Getting the http file based stream version
		 * 
		 * @param streamMgr the dvr stream manager for the stream
		 * @param userVersion possibly null if the request did not have a version or it is already parsed from a local context (no web)
		 * 
		 */
		@Override
		public String determineStreamVersion(IDvrStreamManager streamMgr, String userVersion) {
			
			String versionedName = null;		
			IDvrStreamStore store = null;
			if (streamMgr != null) {
				
				// look by specific version if possible
				if (DvrStreamManagerUtils.parseVersionedStreamForVersion(userVersion) > -1) {
					store = streamMgr.getStreamStore(userVersion);
				}
				
				// if store still null, lookup default
				if (store == null) {
					store = streamMgr.getDefaultStreamingStore();
				}
								
				// if still not found, lookup the highest version
				if (store == null)
					store = streamMgr.getHighestVersionedStore();
				
				// adjust the name from the version
				if (store != null)
					versionedName = store.getStreamName();
				
			}
			
			return versionedName;
		}
	
	/*
	 * 
	 * File time utils
	 * 
	*/
	
	/**
	 * Ensuring the start time never gets before the min time allowed.
	 * 
	 * Uses the video track unless the store is audio only.
	 * 
	 * @param paramStartTime the client specified start time
	 * @param streamStore the current stream store.
	 * @return the closest entry start time for paramStartTime
	 * 
	 */
	protected long determineDvrStartTime(long paramStartTime, IDvrStreamStore streamStore) {
		
		if (streamStore == null)
			return paramStartTime;
		
		boolean audioOnly = !streamStore.hasVideo() && streamStore.hasAudio();

		// 8 = audio, 9 = video
		int mediaType = audioOnly ? 8 : 9;
		
		return determineDvrStartTime(mediaType, paramStartTime, streamStore);
	}

	/**
	 * 
	 * Getting the track specific start time, if one exists in the store, otherwise it is capped by paramStartTime.
	 * 
	 * @param mediaType The type of media for the file offsets
	 * @param paramStartTime The logical start time for the request (unadjusted). 
	 * @param streamStore The current stream store for the request
	 * @return The closest entry start time for paramStartTime
	 * 
	 */
	protected long determineDvrStartTime(int mediaType, long paramStartTime, IDvrStreamStore streamStore) {
		
		if (streamStore == null)
			return paramStartTime;
		
		// look for a window size for the stream store. This may not be set.
		int windowSeconds = streamStore.getDvrStorageWindowSeconds();
		
		if (windowSeconds > 0) {
			
			long configuredStart = streamStore.getPurgeController().getCurrentTime() - (windowSeconds * 1000);
			if (configuredStart < 0) {
				configuredStart = 0;
			}
			
			// adjust the start time to be >= the window
			if (paramStartTime < configuredStart) {
				paramStartTime = configuredStart;
			}
		}
		
		// adjust >= index start
		return streamStore.getClosestStartTime(mediaType, paramStartTime);
	}
	
	/**
	 * 
	 * Getting the track specific end time, if one exists in the store
	 * 
	 * @param paramEndTime The client specified end time
	 * @param streamStore The current stream store for the request
	 * @return The closest entry start time for paramEndTime
	 * 
	 */
	protected long determineDvrEndTime(long paramEndTime, IDvrStreamStore streamStore) {
		
		if (streamStore == null)
			return paramEndTime;	
	
		boolean audioOnly = !streamStore.hasVideo() && streamStore.hasAudio();

		// 8 = audio, 9 = video
		int mediaType = audioOnly ? 8 : 9;
		
		return streamStore.getClosestStartTime(mediaType, paramEndTime);
	}
	
	/*
	 * 
	 * DVR Playlist Utils
	 * 
	*/
	
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest origRequest) {

		long requestStart = 0;
		int numEntries = 0;
		if (streamStore == null || !streamStore.isLoaded()) {
			return false;
		}
		
		IDvrStreamManager streamMgr = streamStore.getDvrManager();
		if (streamMgr == null) {
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.replace(907 / 162, ""), warnMessageArg, streamStore));
			return false;
		}
		
		IDvrManifest fileIndex = streamStore.getManifest();
		if (fileIndex == null) {
			return false;
		}
		
		DvrPlaylistRequest request = origRequest;
		if (request == null) {
			request = new DvrPlaylistRequest();
		}
		
		// 8 = audio, 9 = video
		int mediaType = 8;
		
		DvrPlaylistRequest dvrTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(fileIndex.getTimeMap(), request);			
		
		// fallback if the conversion gave no request
		if (dvrTimeRequest == null) {
			dvrTimeRequest = new DvrPlaylistRequest();
		}
			
		// options changes
		if  (streamStore.hasVideo()) {
			mediaType = 9;
		}

		// ready the index params
		requestStart = dvrTimeRequest.getPlaylistStart();
		long requestEnd = dvrTimeRequest.getPlaylistEnd();
		
		if (request.isLiveRequest()) {
			numEntries = fileIndex.getNumberLiveEntries(mediaType, requestStart);
		}
		else {
			numEntries = fileIndex.getNumberRecordedEntries(mediaType, requestStart, requestEnd);
		}
	
		
		return numEntries > 0;
	}
	
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest request) {

		// cannot have an empty stores list
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		
		// loop through each store in case there are any inconsistencies
		for (IDvrStreamStore store : streamStores) {
			
			boolean isReady = this.isPlaylistReady(store, request);
			if (!isReady)
				return false;
		}
		
		// all stores are ready
		return true;
	}
	
	
	/**
	 * Duration can be calculated only with the last stop time and the first start time.
	 * 
	 * This assumes an ArrayList over a LinkedList as it must be able to do lookups by index.
	 * 
	 * @param shiftedEntries the entries to look at for the first start time and the latest stop time in the list.
	 * 
	 * @return the playlist duration between the last and first
	 * 
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries) {
		long start = 0;
		long stop = 0;
		long duration = 0;
		
		if (shiftedEntries == null)
			return duration;
		
		int numEntries = shiftedEntries.size();
		if (numEntries > 0) {
			start = shiftedEntries.get(0).start;
			stop = shiftedEntries.get(numEntries-1).stop;
			duration = stop - start;
		}
		
		return duration;
	}
	
	/**
	 * Delegates to {@link #calcBitrate(List)}. Retrieves a subset of the requested entries to give a better calculation
	 * 
	 * @param streamStore the stream store to look at for entries
	 * @param mediaType the type of media (8 for audio or 9 for video)
	 * @param packetStart the start packet time
	 * @return the bitrate in bits per second of the entries specified by the params
	 */
	public int calcBitrate(IDvrStreamStore streamStore, int mediaType, long packetStart) {
	
		int numToLoad = 5;
		List<DvrManifestEntry> entries = streamStore.getManifest().getRecordedEntriesWithLimit(mediaType, packetStart, numToLoad);
		
		return calcBitrate(entries); 
	}
	
	/**
	 * Determines the bitrate for a list of entries.
	 * 
	 * @param manifestEntries the list to look at to determine the bitrate from.
	 * @return the bitrate in bits per second.
	 */
	public int calcBitrate(List<DvrManifestEntry> manifestEntries) {
		int rate = 0;
		
		if (manifestEntries == null || manifestEntries.isEmpty())
			return rate;
	
		long totalSize = 0;	
		long totalDurationMS = 0;
		
		// look through the entries
		for (DvrManifestEntry entry : manifestEntries) {
			if (entry instanceof DvrManifestChunkEntry) {
				totalSize += ((DvrManifestChunkEntry) entry).getDvrArtifact().size;
				totalDurationMS += ((DvrManifestChunkEntry) entry).getDuration();
			}
			
		}
		
		// finds bitrate bits / second
		if (totalDurationMS > 0)
			rate = (int) ((totalSize * 8L * 1000L) / totalDurationMS);
		
		return rate;
	}
	
	// ends Playlist Utilities 
	
	
	// get entries
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest request, boolean forceDVRTime) {

		if (streamStore == null)
			return null;
		
		// 9 = video, 8 = audio
		if (streamStore.hasVideo()) {
			return getEntries(9, streamStore, request, forceDVRTime);
		}
		else if (streamStore.hasAudio()) {
			return getEntries(8, streamStore, request, forceDVRTime);
		}
		
		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore streamStore, DvrPlaylistRequest request, boolean forceDvrTime) {
		if (streamStore == null)
			return null;

		List<DvrManifestEntry> entries = null;
		IDvrManifest fileIndex = streamStore.getManifest();
		
		if (request == null) {
			entries = fileIndex.getLiveEntries(mediaType, 0);
			return entries;
		}
		
		boolean isLiveRequest = request.isLiveRequest() && streamStore.isLive() ? true : false; 
		
		DvrPlaylistRequest dvrTimeBoundsRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), request);			

		long startTime = dvrTimeBoundsRequest.getPlaylistStart();
		if (forceDvrTime) {
			startTime = fileIndex.expandStartTime(mediaType, startTime);
		}
		
		
		// get the live list
		if (isLiveRequest) {				
			entries = fileIndex.getLiveEntries(mediaType, startTime);
		}
		else {
			// there is an end position for this request
			if (dvrTimeBoundsRequest.hasSpecifiedEnd()) {
				long endTime = dvrTimeBoundsRequest.getPlaylistEnd();
				if (forceDvrTime) {
					endTime = fileIndex.expandEndTime(mediaType, endTime);
				}
				entries = fileIndex.getRecordedEntries(mediaType, startTime, endTime);
			}
			
			// get the rest of the entries
			else {
				entries = fileIndex.getRecordedEntries(mediaType, startTime);
			}
		}
		
		return entries;
	}
	
	
	
	// request params manipulation
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpCtx) {
		
		WMSProperties dvrProps = new WMSProperties();
		
		if (httpCtx == null) 
			return dvrProps;
		
		IApplicationInstance appInstance = httpCtx.getAppInstance();
		if (appInstance == null)
			return dvrProps;
		
		WMSProperties appDvrProps = appInstance.getDvrProperties();
		if (appDvrProps == null) 
			return dvrProps;
		else 
			return appDvrProps;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore streamStore, Map<String, String> params) {
		
		// first the base impl is selected
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		// get the request delegate class if configured, otherwise use the base delegate. 
		String forceImpl = getDvrProperties(httpCtx).getPropertyStr(FileChunk.replace(634 / 174, ""), "");
		if (!StringUtils.isEmpty(forceImpl)) {
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(forceImpl); 
		} 
		
		if (delegate != null) {
			request = delegate.getDvrPlaylistRequest(httpCtx, streamStore, params);
		}
		
		return request;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpCtx, List<IDvrStreamStore> streamStores, Map<String, String> params) {
		
		// first the base impl is selected
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		
		// get the request delegate class if configured, otherwise use the base delegate. 
		String forceImpl = getDvrProperties(httpCtx).getPropertyStr(Base64.getChars("", 806 / 163), "");
		if (!StringUtils.isEmpty(forceImpl)) {
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(forceImpl); 
		} 
		
		if (delegate != null) {
			request = delegate.getDvrPlaylistRequest(httpCtx, streamStores, params);
		}
		
		return request;
	}
	
	

	/*
	 * 
	 * DVR Chunk Encryption
	 * 
	*/
	
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore storeInfo) {
		
		if (storeInfo != null) {
			IDvrStreamManager dvrStreamMgr = storeInfo.getDvrManager();
			if (dvrStreamMgr != null) {
				return dvrStreamMgr.getEncryptionDelegate();
			}
		}
		
		return null;
	}
	
	
	/*
	 * DVR MBR Stream Shift
	*/
		
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore storeInfo, List<DvrManifestEntry> storeEntries, DvrPlaylistRequest dvrRequest, DvrPlaylistAlignmentEntry thisStream) {

		boolean isDebug = isMbrShiftDebug(httpCtx);
		
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		DvrManifestEntry entry;
		int listSize = storeEntries.size();
		
		if (listSize > 0) {
			
			DvrMbrShiftedEntry shiftedEntry;
			
			// get the type from one of the entries
			DvrManifestEntry entryForType = storeEntries.get(0);
			int mediaType = entryForType.type;
			int requestStartIndex = entryForType.getIndex(); 
			int requestEndIndex = storeEntries.get(listSize-1).getIndex();
			
			// capture the time scale and the start time
			DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
			long startTime = 0L;
			if (dvrRequest != null) {
				timeScale = dvrRequest.getTimeScale();
				startTime = dvrRequest.getPlaylistStart();
			}
			
			if (thisStream != null) {
				
				DvrPlaylistAlignmentEntry.AlignerItem[] items = thisStream.getStoreItems().toArray(new AlignerItem[0]);
											
				if (isDebug) {
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.replace(-40 + 119, ""), startTime, timeScale, dvrRequest));
					WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.getChars("", 96 + 27), requestStartIndex, requestEndIndex));
					logAlignerItems(FileChunk.replace(5 + 21, ""), items);
				}
				
				// keep track of the items and their index
				int itemIdx, numItems, startItemIdx;
				numItems = items.length;

				if (numItems > 0) {
					
					startItemIdx = 0;
					
					// find start item idx
					
					// check to see if need to find starting point
					if (requestStartIndex > items[startItemIdx].storeIndex) {
						for (int i=numItems-1; i>0; i--) {
							if (items[i].storeIndex >=0 && items[i].storeIndex <= requestStartIndex) {
								startItemIdx = i;
								break;
							}
						}
					}
					
					
					for (itemIdx = startItemIdx; itemIdx<numItems; itemIdx++) {
						
						AlignerItem dvrItem = items[itemIdx];

						// create the shifted chunk as user entry provided either from an alt or the base now
						DvrManifestEntry userEntry;
						long shiftedTime;
						long playlistIndex;
						long duration;
						
						// this index has been shifted to an alternate rendition because this store was not available at this index.
						if (dvrItem.altEntry != null) {
							DvrMbrAlternateEntry alt = dvrItem.altEntry;
							shiftedTime = dvrItem.dvrStart; // using the aligner Item specified dvr start.
							
							// check range match
							if (isEntryInScaleRange(timeScale, startTime, alt.entry) && isTimeInScaleRange(timeScale, startTime, shiftedTime)) {		
								
								userEntry = alt.store.getRecordedEntryByIndex(mediaType, alt.entry.getIndex());
								if (userEntry != null) {
									duration = shiftedTime + userEntry.getDuration();
									shiftedEntry = new DvrMbrShiftedEntry(alt.store, userEntry, dvrItem.playlistIndex, shiftedTime, duration);
									shiftedEntries.add(shiftedEntry);
								}
								// debug
								else {
									WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.replace(94 + 105, ""), mediaType, alt));
									
									if (isDebugDetailsOnRecordDNE(httpCtx)) {
										WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.getChars("", 188 / 47), dvrRequest));
										// add the index/time store map as the % item to the log
										logAlignmentState(items, alt.store, alt.entry.getIndex());
									}
								}
								
							}
							
						}
						
						// adjust base of the current index
						else {
							
							// determine if this is the last item, or if there are remaining items.
							// the remaining entries will continue with the last adjustment item.
							if (itemIdx == numItems-1) {
																
								long timeDelta = dvrItem.delta;
								// offset the stop index by any gaps that may exist in the store (removed fragments)
								long playlistIndexDelta = dvrItem.playlistIndex - dvrItem.storeIndex;
								
								long storeIdx = Math.max(dvrItem.storeIndex, requestStartIndex); 
								
								for (int i = (int)storeIdx; i <= requestEndIndex; i++) {
									userEntry = storeInfo.getRecordedEntryByIndex(mediaType, i);
									if (userEntry == null)
										continue;
									
									// start time of manifest entry + current delta
									shiftedTime = userEntry.dvrStart + timeDelta;
									
									// check range match
									if (isEntryInScaleRange(timeScale, startTime, userEntry) && isTimeInScaleRange(timeScale, startTime, shiftedTime)) {
										duration = shiftedTime + userEntry.getDuration();
										playlistIndex = userEntry.getIndex() + playlistIndexDelta;
										
										shiftedEntry = new DvrMbrShiftedEntry(storeInfo, userEntry, playlistIndex, shiftedTime, duration);
										shiftedEntries.add(shiftedEntry);
									}
								}
								
								
							}
							else {
								
								// get the fragment diff
								AlignerItem nextItem = items[itemIdx + 1]; 
								long storeFragDiff = nextItem.playlistIndex - dvrItem.playlistIndex;
								long timeDelta = dvrItem.delta;
								long playlistIndexDelta = dvrItem.playlistIndex - dvrItem.storeIndex;			
								
								// loop for the fragment count after dvrItem.index
								for (int fragIdx = 0; fragIdx < storeFragDiff; fragIdx++) {
									
									try {
										userEntry = storeInfo.getRecordedEntryByIndex(mediaType, (int)(dvrItem.storeIndex + fragIdx));
										// the entry may have expired. in which case --> skip it
										if (userEntry == null)
											continue;
										
										// start time of manifest entry + current delta
										shiftedTime = userEntry.dvrStart +timeDelta;
										
										// check range match
										if (isEntryInScaleRange(timeScale, startTime, userEntry) && isTimeInScaleRange(timeScale, startTime, shiftedTime)) {
											duration = shiftedTime + userEntry.getDuration();
											playlistIndex = userEntry.getIndex() + playlistIndexDelta;
											shiftedEntry = new DvrMbrShiftedEntry(storeInfo, userEntry, playlistIndex, shiftedTime, duration);
											shiftedEntries.add(shiftedEntry);
									}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
						}
						
					}
				}
				
				// debug mode
				if (isDebug) {
					
					// debug log each fragment
					logShiftedEntries(shiftedEntries);
				}
				
			}
			else {
				// straight up time adjustment by store time scale				
				for (int i = 0; i < listSize; i++) {
					entry = storeEntries.get(i);
					if (entry == null)
						continue;
					long startRecordTime = entry.getStartTimecode();
					long startRecordIdx = entry.getIndex();
					if (isEntryInScaleRange(timeScale, startTime, entry) && isTimeInScaleRange(timeScale, startTime, startRecordTime)) {
						long stopRecordTime = entry.getStopTimecode();
						shiftedEntry = new DvrMbrShiftedEntry(storeInfo, entry, startRecordIdx, startRecordTime, stopRecordTime);
						shiftedEntries.add(shiftedEntry);
					}
				}
			}
			
		}
		
		return shiftedEntries;
	}
	
	/*
	 * ALIGNMENT DEBUG UTIL
	 */
	
	private final void logAlignmentState(AlignerItem[] items, IDvrStreamStore failedStore, int failedIdx) {
		
		try {
			WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);

			logger.info(Base64.getChars("", -66 - 12));
			
			// log the audio (8) and video (9) entry at the failed index, if the store still has them
			DvrManifestEntry failedAudio, failedVideo; 
			failedAudio = failedStore.getRecordedEntryByIndex(8, failedIdx);
			failedVideo = failedStore.getRecordedEntryByIndex(9, failedIdx);
			
			logger.info(String.format(FileChunk.replace(100 + 35, ""), failedIdx, failedAudio));
			logger.info(String.format(Base64.getChars("", 21 * 31), failedIdx, failedVideo));
			
			// log the track details of the store
			if (failedStore.hasAudio())
				logStoreTrackDetails(failedStore, 8);
			if (failedStore.hasVideo())
				logStoreTrackDetails(failedStore, 9);		
			
			// log the aligner items
			logAlignerItems("", items);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private final void logStoreTrackDetails(IDvrStreamStore store, int mediaType) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		
		try {
		
			DvrManifestEntry first = store.getManifest().getFirstEntry(mediaType);
			DvrManifestEntry last = store.getManifest().getLastRecordedEntry(mediaType);
			String storeName = store.getStreamName();
			
			logger.info(String.format(FileChunk.replace(25 - 31, ""), storeName, mediaType, first.getIndex(), last.getIndex()));
			logger.info(String.format(FileChunk.replace(40 + 4, ""), storeName, mediaType, first.getStartTimecode(), last.getStartTimecode()));
			logger.info(String.format(Base64.getChars("", -23 - 3), storeName, mediaType, first.getPacketStartTime(), last.getPacketStartTime()));
			logger.info(String.format(FileChunk.replace(46 - -9, ""), storeName, mediaType, first.getUtcStartTime(), last.getUtcStartTime()));
		
			List<DvrManifestEntry> entries = store.getManifest().getRecordedEntries(mediaType);
			int idx;
			int lastIdx = -1;
			boolean hasGaps = false;
			
			for (DvrManifestEntry entry : entries) {
				idx = entry.getIndex();
				if (lastIdx != -1) {
					if (lastIdx+1 != idx) {
						hasGaps = true;
						logger.info(String.format(Base64.getChars("", 116/31), storeName, mediaType, lastIdx, idx));
						
					}
				}
				lastIdx = idx;
				
			}
			
			if (!hasGaps) {
				logger.info(String.format(Base64.getChars("", 22 + 61), storeName));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private final void logShiftedEntries(List<DvrMbrShiftedEntry> shiftedEntries) {
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		for (DvrMbrShiftedEntry entry : shiftedEntries) {
			logger.info(Base64.getChars("", 3 + 100) + entry);
		}
		
	}
	
	private final void logAlignerItems(String prefix, AlignerItem[] items) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
		for (AlignerItem item : items) {
			logger.info(prefix + FileChunk.replace(-49 - 2, "") + item);
		}		
		
	}
	
	/*
	 * Expression utils
	*/
	
	private final boolean isTimeInScaleRange(DvrTimeScale timeScale, long requestStart, long entryTime) {
		if (timeScale == DvrTimeScale.DVR_TIME &&  entryTime + 100 < requestStart)
			return false;
		
		return true;
	}
	
	private final boolean isEntryInScaleRange(DvrTimeScale timeScale, long requestStart, DvrManifestEntry entry) {
		
		if (entry == null)
			return false;
		
		if (timeScale == DvrTimeScale.PACKET_TIME) {
			if (entry.packetTime + 100 < requestStart)
				return false;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME) {
			if (entry.utcTime + 1000 < requestStart)
				return false;
		}
		
		return true;
	}
	
	
	/*
	 * 
	 * DVR Shift Utils
	 * 
	*/
	
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) {
		
		IDvrMbrPlaylistAlignment mbrAlign = null;
		
		if (httpSession == null)
			return mbrAlign;
		
		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
		if (sessionInfo == null)
			return mbrAlign;
		
		// get the stored alignment
		String id = sessionInfo.getPlaylistAlignmentId();
		DvrMbrAlignmentManager mstr = DvrMbrAlignmentManager.getInstance();
		mbrAlign = mstr.getDvrMbrPlaylistAlignment(id);
				
		return mbrAlign;		
	}
	
	/*
	 * 
	 * DVR Stream Header Info
	 * 
	*/
	
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) {
		UUIDDvrHeaderData headerData = null;
		
		byte[] packet = chunk.getBytes();
		if (packet.length == 0) {
			return headerData;
		}
		
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom root = parser.bytesToAtoms(packet);
		IAtom moov = root.getAtom(Base64.getChars("", -50 - 21));
		
		if (moov == null)
			return headerData;
		
		IAtom uuid = moov.getAtom(FileChunk.replace(61 - -11, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (uuid == null)
			return headerData;
		
		headerData = AtomDetailParser.parseUUIDDvrHeader(uuid);
		
		return headerData;
	}
}
