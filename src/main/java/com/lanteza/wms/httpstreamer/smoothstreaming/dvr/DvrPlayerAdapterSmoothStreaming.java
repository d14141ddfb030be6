/*
 * Builds Smooth Streaming client manifests and media fragments from DVR-recorded streams. The
 * manifest methods get video entries (track type 9) and audio entries (track type 8) through the
 * base adapter and shift them into playlist time. They then append text sections from format
 * templates: a stream header that differs for live and non-live output, audio and video stream
 * sections with quality levels and chunk timelines, and an optional PlayReady protection section.
 * The fragment methods find a stored chunk by playlist index (through an MBR alignment) or by
 * time, optionally encrypt its packets with PlayReady, and may rewrite its atom tree before
 * returning the bytes as one fragment. Stored entry times are treated as milliseconds and
 * multiplied by 10000 to reach the 100-nanosecond ticks of the 10000000 timescale.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of the log messages in this class.
	 */
	private static final Object logPrefix = Base64.getChars("", 693 / 127);

	// encryption errors are only logged this many times
	private static final int MAX_ENCRYPTION_ERROR_COUNT = 8;
	/**
	 * Static, so it is shared by every instance. Each encryption failure path increments it, and
	 * once it reaches MAX_ENCRYPTION_ERROR_COUNT later failures are still handled but no longer
	 * logged.
	 */
	private static int encryptionErrorCount = 0;

	/**
	 * Tolerance passed to getDvrChunkNearTime when a fragment is requested by time, in the same
	 * units as the requested timecode.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor held while an encryptor is created and while a chunk's packets are encrypted in the
	 * two fragment methods.
	 */
	private Object encryptorLock = new Object();

	/**
	 * Starts from the base adapter's debug flag and lets a boolean property of the streamer
	 * context override it. With a null context the base value stands.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		boolean isDebug = super.isDebug(httpStreamerCtx);
		if (httpStreamerCtx != null)
		{
			isDebug = httpStreamerCtx.getProperties().getPropertyBoolean(Base64.getChars("", 39 * 37), isDebug);
		}
		return isDebug;
	}
	
	/**
	 * Returns the manifest bytes for a single DVR stream store. The result is null when the store
	 * is null, has no video, yields no entries or shifted entries, or when building throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		byte[] manifestBytes = null;
		
		if (dvrStreamStore == null)
			return manifestBytes;
		
		boolean isDebug = isDebug(httpStreamerCtx);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(60 + 99, ""), logPrefix, dvrPlaylistRequest, dvrStreamStore.getContextStr()));

		DvrPlayerAdapterContextSmooth smoothCtx = createSmoothContext(httpStreamerCtx);

		try
		{
	
			// liveEdge becomes the request's playlist start converted to the store's DVR
			// timescale. It stays 0 without a request and is used only to pick the codec entry in
			// effect at that time.
			long liveEdge = 0;
			
			// Without a request the output counts as live, so it then depends only on the store's
			// own live state.
			boolean isLiveRequest = true;
	
			if (dvrPlaylistRequest != null)
			{
				DvrPlaylistRequest sourcePlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				
				if (sourcePlaylistRequest != null)
					liveEdge = sourcePlaylistRequest.getPlaylistStart();
				
				isLiveRequest = dvrPlaylistRequest.isLiveRequest();
			}
			
			// live playlist only when the request is live and the store is live
			boolean isLive = isLiveRequest && dvrStreamStore.isLive();
			
			// Written into the live header as lookBehindChunks - 1; for example, a minimum of 3
			// available chunks writes 2.
			int lookBehindChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
			
			StringBuffer manifest = new StringBuffer();
			
			// The opening text comes first, and the header, stream sections, protection section
			// and closing text follow in that order.
			manifest.append(Base64.getChars("", 61 + 68)).append("\n");
			
			// Checked after the opening text is appended; returning null simply discards the
			// buffer.
			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 61 * 47), logPrefix, dvrStreamStore));
				return null;
			}
			
			// The video entries drive the total duration, the bitrate average and the video
			// section.
			List<DvrManifestEntry> manifestEntries = getEntries(9, dvrStreamStore, dvrPlaylistRequest, true);
			
			if (manifestEntries == null || manifestEntries.isEmpty())
				return null;
			
			DvrManifestCodecEntry rootVideoCodecEntry = null;
		
			IDvrManifest rootVideoManifest = dvrStreamStore.getManifest();
			// The codec entry in effect at liveEdge supplies the display size, AVC config and
			// audio codec info for both sections. The builders dereference it, so a null entry
			// ends in the catch block and returns null.
			DvrManifestCodecEntry manifestCodecEntry = rootVideoManifest.getCodecEntryForTime(liveEdge);
			if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
				rootVideoCodecEntry = manifestCodecEntry;
	
			
			// Shifting maps stored entries into playlist time using the request; no alignment
			// entry is passed for a single store.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStreamStore, manifestEntries, dvrPlaylistRequest, null);
	
			if (CollectionUtils.isEmpty(shiftedEntries))
				return null;
			
			// Both values are milliseconds here and become ticks below; for example, 30000 ms of
			// chunks gives 300000000, and a 120 second window gives 1200000000.
			long totalDurationMS = calculateDuration(shiftedEntries);
			long dvrWindowMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());

			// 10000000 ticks per second, so one millisecond is 10000 ticks.
			long timeScale = 10000000L;
			long totalDurationHNS = totalDurationMS * 10000;
			long dvrWindowHNS = dvrWindowMS * 10000;
			
			// The live header receives lookBehindChunks - 1 and the DVR window. The non-live
			// header receives the total duration, or 0 when the context does not allow pause.
			if (isLive)
			{
				// stream header for live streams
				
				String useLiveEdge = smoothCtx.useLiveEdge ? FileChunk.replace(24 - -27, "") : FileChunk.replace(748 / 120, "");
				String useClipping = smoothCtx.useClipping ? Base64.getChars("", -6) : FileChunk.replace(36 - -26, "");

				// Formats the chunk count, track count and timescale from the smooth context, plus
				// the two flag strings picked just above.
				manifest.append(String.format(FileChunk.replace(-21  -  8, ""), smoothCtx.chunkCount, smoothCtx.trackCount, timeScale, useLiveEdge, useClipping));

				manifest.append(String.format(Base64.getChars("", 59 + 2), (lookBehindChunks - 1), dvrWindowHNS));
			}
			else
			{
				// stream header for nonlive streams

				String useFragmentIndex = smoothCtx.useFragmentIndex ? Base64.getChars("", -25 - -54) : Base64.getChars("", 90 + 59);
				String allowSeek = smoothCtx.allowSeek ? Base64.getChars("", 59 + 89) : FileChunk.replace(408 / 117, "");

				manifest.append(String.format(Base64.getChars("", 88 -  65), smoothCtx.chunkCount, smoothCtx.trackCount, timeScale, useFragmentIndex, allowSeek));
						
				manifest.append(String.format(Base64.getChars("", 243 / 66), smoothCtx.allowPause ? totalDurationHNS : 0));
			}
			
			manifest.append("\n");
			
			// video quality info
			
			int averageBitrate = calcBitrate(manifestEntries);
			// A non-positive calculated average falls back to 400000 for video, and to 12500 for
			// audio below.
			if (averageBitrate <= 0)
				averageBitrate = 400000;
			// The video section must be built before manifestEntries and shiftedEntries are reused
			// for audio.
			manifest.append(buildVideoStreamSection(dvrStreamStore, smoothCtx, shiftedEntries, rootVideoCodecEntry, averageBitrate, null));
			
			// audio quality info
			
			if (dvrStreamStore.hasAudio())
			{
				// The audio lists replace the video ones. The protection header below is therefore
				// built from audio entries when the store has audio, and from video entries
				// otherwise.
				manifestEntries = getEntries(8, dvrStreamStore, dvrPlaylistRequest, true);
				shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStreamStore, manifestEntries, dvrPlaylistRequest, null);
	
				averageBitrate = calcBitrate(manifestEntries);
				if (averageBitrate <= 0)
					averageBitrate = 12500;
				
				// Audio quality info is read from the same codec entry that was chosen at liveEdge
				// for video.
				manifest.append(buildAudioStreamSection(dvrStreamStore, smoothCtx, shiftedEntries, rootVideoCodecEntry, averageBitrate, null));
			}
	
			// Empty unless an encryption delegate exists and returns PlayReady key info for the
			// first entry.
			String protectionData = buildProtectionHeader(httpStreamerCtx, dvrStreamStore, shiftedEntries);
			
			if (!StringUtils.isEmpty(protectionData))
				manifest.append(protectionData);
	
			// Closing text of the manifest.
			manifest.append(FileChunk.replace(21 * 29, ""));
			
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", -43 - -59), logPrefix, dvrStreamStore.getContextStr(), manifest.toString()));
			
			// Encodes the text with the platform default charset.
			manifestBytes = manifest.toString().getBytes();
		}
		catch (Exception e)
		{
			// Any failure while building returns null, never a partial manifest.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 112 -  90), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			manifestBytes = null;
		}
		
		return manifestBytes;

	}


	// Builds the PlayReady protection section from the key info of the first entry
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Returns an empty string unless a delegate exists, the list is non-empty and the delegate
		// returns PlayReady key info for the first shifted entry.
		StringBuffer sb = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionResolver = getChunkEncryptionDelegate(dvrStreamStore);

		if (encryptionResolver != null && !shiftedEntries.isEmpty())
		{
			DvrManifestEntry chunkEntryForFrame = shiftedEntries.get(0).entry;
			// The entry's index is narrowed to int and passed as the offset for the key lookup.
			long offsetTime = chunkEntryForFrame.getIndex();
			int encryptionType = 2;
			IDvrEncryptionInfo keysForGOP = encryptionResolver.getEncryptionInfo(encryptionType, (int)offsetTime, chunkEntryForFrame, httpStreamerCtx, dvrStreamStore);
			
			if (keysForGOP != null)
			{
				if (keysForGOP instanceof PlayReadyKeyInfo)
				{		
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)keysForGOP;
	
					String encodedHeaderData = "";
					
					try
					{
						// When the key info has no header bytes, the section is still written with
						// an empty encoded value between the fixed strings.
						byte[] headerData = playReadyKeyInfo.getProtectionHeaderBytes();
						if (headerData != null)
							encodedHeaderData = Base64.encodeBytes(headerData, 8);

						sb.append(Base64.getChars("", -40 - -58));
						// The encoded header sits between two fixed strings and ends with a
						// newline, followed by the algorithm text.
						String base64Header = FileChunk.replace(11 * 19, "") + encodedHeaderData + FileChunk.replace(963 / 152, "") + "\n";
						sb.append(base64Header);
						String encryptionAlgorithm = Base64.getChars("", 61 * 43);
						sb.append(encryptionAlgorithm);
					}
					catch (Exception e)
					{
						// Only the first MAX_ENCRYPTION_ERROR_COUNT failures across the class are
						// logged. Whatever was appended before the failure is still returned.
						if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
						{
							String msg = Base64.getChars("", 103 + 46);
							WMSLoggerFactory.getLogger(logClass).error(String.format(msg, logPrefix, dvrStreamStore.getContextStr(), offsetTime, keysForGOP, e.getMessage(), chunkEntryForFrame), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Key info of any other type is logged, and the section stays empty.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 61 * 33), logPrefix, keysForGOP));
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Converts the DVR storage window from seconds to milliseconds; 0 when no window is set.
	 */
	protected long determineDvrWindowDuration(int dvrWindowStorageSeconds)
	{
		long duration = 0;

		// Zero or negative seconds give 0; for example, 120 seconds gives 120000.
		if (dvrWindowStorageSeconds > 0)
			duration = (dvrWindowStorageSeconds * 1000);
		
		return duration;
	}

	/**
	 * Builds the manifest text for the bitrates of a live playlist, each backed by its own DVR
	 * stream store, and returns an empty string on any failure.
	 */
	public String getMultibitratePlaylist(
			IHTTPStreamerApplicationContext httpStreamerCtx, 
			Map<String, String> params, 
			IApplicationInstance appInstance, 
			DvrSessionInfo dvrSessionInfo,
			String streamName, 
			boolean calculateBitrate, 
			SmoothStreamingLivePlaylist livePlaylist, 
			DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer manifest = new StringBuffer();
			boolean isDebug = isDebug(httpStreamerCtx);
		
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(263 / 81, ""), logPrefix, playlistRequest, appInstance.getName(), dvrSessionInfo, streamName));
			
			// Every stream manager lookup below uses the session's DVR manager id.
			String dvrManagerId = dvrSessionInfo.getDvrManagerId();
			
			IDvrStreamStore fullQualityStreamStore = null;
			
			int lookBehindChunks = -1;
			
			DvrPlayerAdapterContextSmooth smoothCtx = createSmoothContext(httpStreamerCtx);
	
			// The first bitrate with a stream name becomes the default. A later stream whose name
			// matches the playlist's audio stream name replaces it, but bestBitrate keeps the
			// first stream's bitrate in both cases.
			String bestStreamNameFound = null;
			String bestStreamName = null;
			int bestBitrate = 12500;
			String audioTrackStreamName = livePlaylist.getAudioStreamName();
			
			List<String> bitRates = livePlaylist.getBitrates();
			for(String bitRateName : bitRates)
			{
				// Bitrate names must parse as integers, or the whole method falls into the catch
				// block.
				int bitRate = Integer.parseInt(bitRateName);
				
				SmoothStreamingLivePlaylistEntry smoothLiveEntry = livePlaylist.get(bitRateName);
				String thisStreamName = smoothLiveEntry.getStreamName();
				
				if (thisStreamName == null)
					continue;
				
				if (bestStreamNameFound == null)
				{
					bestStreamNameFound = thisStreamName;
					bestStreamName = thisStreamName;
					bestBitrate = bitRate;
				}

				if (thisStreamName.equals(audioTrackStreamName))
					bestStreamName = thisStreamName;
			}
		
			if (bestStreamName == null)
				bestStreamName = bestStreamNameFound;
			
			// This store supplies the audio section when it resolves. Otherwise the first mapped
			// store with audio is used.
			IDvrStreamManager dvrStreamMngr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, bestStreamName, true);
			if (dvrStreamMngr != null)
			{
				String streamVersion = determineStreamVersion(dvrStreamMngr, bestStreamName);
				fullQualityStreamStore = dvrStreamMngr.getStreamStore(streamVersion);
				if (fullQualityStreamStore == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 1 + 111), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bestStreamName, streamVersion));
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 39 * 61), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bestStreamName));
			
			// Map each bitrate of the live playlist to its DVR stream store
			Map<String, IDvrStreamStore> streamStoreMap = new HashMap<String, IDvrStreamStore>();
			boolean isLive = true;
			// Bitrates whose stream manager or store cannot be found are skipped and never enter
			// the map.
			for(String bitRateName : bitRates)
			{
				SmoothStreamingLivePlaylistEntry smoothLiveEntry = livePlaylist.get(bitRateName);
				
				String thisStreamName = null;
				thisStreamName = smoothLiveEntry.getStreamName();

				IDvrStreamManager streamMngr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, thisStreamName, true);
				if (streamMngr == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 7 * 27), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), thisStreamName));
					continue;
				}
				else
				{
					String streamVersion = determineStreamVersion(streamMngr, thisStreamName);
					IDvrStreamStore streamStore = streamMngr.getStreamStore(streamVersion);
					if (streamStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 59 + 78), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), thisStreamName, streamVersion));
						continue;
					}
					
					streamStoreMap.put(bitRateName, streamStore);
					
					// A single non-live store makes the whole manifest non-live.
					if (!streamStore.isLive())
						isLive = false;
		
					// Fallback audio source: the first store, in bitrate order, that has audio.
					if (fullQualityStreamStore == null && streamStore.hasAudio())
						fullQualityStreamStore = streamStore;
				}
			}
			
			// Without a request, the live state comes from the stores alone.
			if (playlistRequest != null)
				isLive = isLive && playlistRequest.isLiveRequest();
			
			long timeScale = 10000000L;
			long totalDurationHNS = 0;
			long dvrWindowHNS = 0;
			long dvrWindowMS = 0;
			long totalDurationMS = 0;
			String audioStreamSection = "";

			// build audio track section
			if (fullQualityStreamStore != null && fullQualityStreamStore.hasAudio())
			{

				// The request is converted to this store's own timescale before its entries and
				// codec entry are looked up.
				IDvrManifest rootManifest = fullQualityStreamStore.getManifest();
				DvrPlaylistRequest sourceRequest = DvrTimeScaleUtils.convertToDvrTimeScale(rootManifest.getTimeMap(), playlistRequest);

				DvrManifestCodecEntry manifestCodecEntry = rootManifest.getCodecEntryForTime(sourceRequest.getPlaylistStart());
				DvrManifestCodecEntry rootVideoCodecEntry = null;
				if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
					rootVideoCodecEntry = manifestCodecEntry;
				
				// lookBehindChunks is taken from the first store that is read, whether audio here
				// or video below.
				if (lookBehindChunks == -1)
					lookBehindChunks = fullQualityStreamStore.getDvrManager().getMinimumAvailableChunks();
				List<DvrManifestEntry> audioManifestEntries = getEntries(8, fullQualityStreamStore, sourceRequest, false);
				
				if (audioManifestEntries != null && !audioManifestEntries.isEmpty())
				{
		
					// With calculateBitrate false, the audio bitrate is the playlist's positive
					// audio entry bitrate, else its parsed audio bitrate string, else the first
					// stream's bitrate.
					if (!calculateBitrate)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							bestBitrate = livePlaylist.getEntryBitrateAudio();
						else
						{
							if (livePlaylist.getAudioBitrate() != null)
								bestBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
						}
					}
					
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					
					// When an alignment is supplied, this stream's alignment entry is passed to
					// the shift so that its times follow that alignment.
					if (playlistAlignment != null)
						alignmentEntry = playlistAlignment.get(fullQualityStreamStore.getStreamName());
		
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, fullQualityStreamStore, audioManifestEntries, playlistRequest, alignmentEntry);
					
					int averageBitrate = bestBitrate;
					// With calculateBitrate true, the average of the audio entries is used,
					// falling back to bestBitrate when it is not positive.
					if (calculateBitrate)
					{
						averageBitrate = calcBitrate(audioManifestEntries);
						if (averageBitrate <= 0)
							averageBitrate = bestBitrate;
					}
	
					audioStreamSection = buildAudioStreamSection(fullQualityStreamStore, smoothCtx, shiftedEntries, rootVideoCodecEntry, averageBitrate, alignmentEntry);
				}
				else
				{
					// With no audio entries the audio section stays empty, but the video tracks
					// are still written.
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(717 / 199, ""), logPrefix, fullQualityStreamStore.getContextStr()));
				}
			}
			
			
			
			// create the other tracks

			String protectionSection = "";

			// Collects the video stream header, one quality level per bitrate with entries, and
			// the shared timeline, in that order.
			StringBuffer qualityLevels = new StringBuffer();
			
			String tcStart = "";
			
			boolean seenFirstEntry = false;
			
			// Indexes are consecutive over the bitrates that produced entries, so a skipped
			// bitrate leaves no gap.
			int qualityLevelIndex = 0;
			
			// Stays -1 until the first non-empty shifted list sets it; it is then stored on the
			// session only once.
			long firstChunkDvrIndex = -1;
			for(String bitRateName : bitRates)
			{
				int bitRate = Integer.parseInt(bitRateName);
				
				IDvrStreamStore dvrStreamStore = streamStoreMap.get(bitRateName);
				// Bitrates missing from the map were already logged in the mapping loop; this logs
				// the bitrate again and skips it.
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 207 / 60), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitRateName));
					continue;
				}

				if (lookBehindChunks == -1)
					lookBehindChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest rootManifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest sourceRequest = DvrTimeScaleUtils.convertToDvrTimeScale(rootManifest.getTimeMap(), playlistRequest);
	
				List<DvrManifestEntry> videoManifestEntries = getEntries(9, dvrStreamStore, sourceRequest, false);

				DvrManifestCodecEntry manifestCodecEntry = rootManifest.getCodecEntryForTime(sourceRequest.getPlaylistStart());
				DvrManifestCodecEntry rootVideoCodecEntry = null;
				if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
					rootVideoCodecEntry = manifestCodecEntry;
				
				// Bitrates with no video entries add no quality level.
				if (videoManifestEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry alignmentEntry = null;
					
					if (playlistAlignment != null)
						alignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
					
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStreamStore, videoManifestEntries, playlistRequest, alignmentEntry);
		
					if (firstChunkDvrIndex == -1)
					{
						if (!CollectionUtils.isEmpty(shiftedEntries))
						{
							firstChunkDvrIndex = getFirstChunkIndex(shiftedEntries);
							dvrSessionInfo.setFirstChunkIndex(firstChunkDvrIndex);
						}
					}
					
					
					// The first bitrate with entries supplies the protection section, the stream
					// header, the total duration, the DVR window and the chunk timeline. The
					// header counts every mapped store, even those without entries. Later bitrates
					// only add quality levels.
					if (!seenFirstEntry)
					{
						protectionSection = buildProtectionHeader(httpStreamerCtx, dvrStreamStore, shiftedEntries);
						qualityLevels.append(buildVideoStreamHeader(dvrStreamStore, streamStoreMap.size(), shiftedEntries, rootVideoCodecEntry));
						qualityLevels.append("\n");
						totalDurationMS = calculateDuration(shiftedEntries);
						dvrWindowMS = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds());
						tcStart = buildChunkTimeline(smoothCtx, shiftedEntries);
						seenFirstEntry = true;
					}
		
					// Each quality level takes its bitrate name as the bitrate and uses its own
					// store's codec entry.
					qualityLevels.append(buildVideoQualityLevel(smoothCtx, qualityLevelIndex, shiftedEntries, rootVideoCodecEntry, bitRate));
					qualityLevels.append("\n");
					
					qualityLevelIndex++;
				}
			}


			// Milliseconds become ticks; both values stay 0 when no bitrate had entries.
			totalDurationHNS = totalDurationMS * 10000;
			dvrWindowHNS = dvrWindowMS * 10000;
			
			// The timeline and its closing text come after all quality levels, and only when a
			// timeline was built.
			if (!StringUtils.isEmpty(tcStart))
			{
				qualityLevels.append(tcStart);
				qualityLevels.append(FileChunk.replace(11 + 14, ""));
				qualityLevels.append("\n");
			}
			
			if (isLive)
			{
		
				String useLiveEdge = smoothCtx.useLiveEdge ? Base64.getChars("", 69) : FileChunk.replace(243 / 75, "");
				String useClipping = smoothCtx.useClipping ? FileChunk.replace(11 * 39, "") : Base64.getChars("", -21 - -35);
	
				manifest.append(String.format(Base64.getChars("", 222 / 52), smoothCtx.chunkCount, smoothCtx.trackCount, timeScale, useLiveEdge, useClipping));
	
				manifest.append(String.format(FileChunk.replace(49 * 55, ""), (lookBehindChunks - 1), dvrWindowHNS));
				
			}
			else
			{
				
				String useFragmentIndex = smoothCtx.useFragmentIndex ? FileChunk.replace(-60 - -45, "") : FileChunk.replace(16 + 95, "");
				String allowSeek = smoothCtx.allowSeek ? Base64.getChars("", -33 - -12) : Base64.getChars("", -38 - 62);

				manifest.append(String.format(FileChunk.replace(57 * 11, ""), smoothCtx.chunkCount, smoothCtx.trackCount, timeScale, useFragmentIndex, allowSeek));
						
				manifest.append(String.format(Base64.getChars("", 77 - 76), smoothCtx.allowPause ? totalDurationHNS : 0));
				
			}
			
			manifest.append("\n");

			// Final order: header, audio section, video header with levels and timeline,
			// protection section, closing text.
			manifest.append(audioStreamSection);
			manifest.append(qualityLevels);
	
			if (!StringUtils.isEmpty(protectionSection))
				manifest.append(protectionSection);
	
			manifest.append(Base64.getChars("", 5 + 29));
			
			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 3 * 11), logPrefix, manifest.toString()));

			
			return manifest.toString();
		}
		catch (Exception e)
		{
			// Any failure returns an empty string instead of a partial manifest.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(116 + 83, ""), logPrefix, streamName), e);
			e.printStackTrace();
		}
		
		return "";
	}

	/**
	 * Returns an empty string for an empty list. Otherwise it writes a header with the chunk
	 * count, a stream count of 1 and shortSessionId, then one audio quality level at index 0, the
	 * chunk timeline and the closing text.
	 */
	private final String buildAudioStreamSection(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rootCodecEntry, int averageBitrate,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer sb = new StringBuffer();
		
		int entryCount = shiftedEntries.size();
		
		// A null store gives an empty random string; shortSessionId wraps the string between two
		// fixed strings.
		String randomString = getStoreRandomString(dvrStreamStore);

		if (entryCount > 0)
		{
			int chunkCount = entryCount;
			int streamCount = 1;
			String shortSessionId = Base64.getChars("", 19 - -53) + randomString + Base64.getChars("", -40 - 59);
			sb.append(String.format(FileChunk.replace(103 + 16, ""), chunkCount, streamCount, shortSessionId)).append("\n");

			sb.append(buildAudioQualityLevel(smoothCtx, 0, shiftedEntries, rootCodecEntry, averageBitrate));

			sb.append("\n");
			
			sb.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			sb.append(FileChunk.replace(25 * 39, "")).append("\n");
		}
		
		return sb.toString();
	}

	/**
	 * Callers check that the list is non-empty before reading its first index.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		return shiftedEntries.get(0).index;
	}

	// Builds the audio quality level entry from the audio codec info
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int qualityLevelIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rootCodecEntry, int averageBitrate)
	{
		String levelData = "";
		
		// rootCodecEntry must not be null. Its audio codec supplies the codec id, sample rate,
		// channel count and the hex-encoded codec config.
		MediaCodecInfoAudio audioCodec = rootCodecEntry.getAudioCodec();
		
		int codecID = audioCodec.getCodecId();
		
		int audioHz = audioCodec.getAudioSampleFrequency();
		
		String codecConfig = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		
		String mediaFourCC = FileChunk.replace(61 * 7, "");
		String mediaAudioTag = Base64.getChars("", 5 * 51);
		
		// Codec ids 10 and 2 each select their own fourCC and tag strings; any other id keeps the
		// defaults set above.
		if (codecID == 10)
		{
			mediaFourCC = Base64.getChars("", 21 * 13);
			mediaAudioTag = Base64.getChars("", 24 - 44);
		}
		else if (codecID == 2)
		{
			mediaFourCC = Base64.getChars("", 56 + 30);
			mediaAudioTag = Base64.getChars("", 32 - 6);
		}
		
		String levelTemplate = FileChunk.replace(43 * 5, "");
		
		// Template arguments in order: index, bitrate, fourCC, sample rate, channels, tag, codec
		// config hex.
		levelData = String.format(levelTemplate, qualityLevelIndex, averageBitrate, mediaFourCC, audioHz, audioCodec.getAudioChannels(), mediaAudioTag, codecConfig);
		levelData += Base64.getChars("", 29 - -38);
		
		return levelData;
	}

	/**
	 * Returns an empty string for an empty list. Otherwise it writes a header with the entry
	 * count, stream count 1, display width and height (each pair written twice) and codec private
	 * data built around the store's random string. One quality level at index 0, the timeline and
	 * the closing text follow.
	 */
	private final String buildVideoStreamSection(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rootCodecEntry, int averageBitrate,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer sb = new StringBuffer();

		int entryCount = shiftedEntries.size();
		
		String randomString = getStoreRandomString(dvrStreamStore);

		if (entryCount > 0)
		{
			
			MediaCodecInfoVideo videoCodec = rootCodecEntry.getVideoCodec();

			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();
			
			String type = Base64.getChars("", 35 - -23);
			String codecPrivData = type + randomString + FileChunk.replace(-37 + 50, "");
			sb.append(String.format(Base64.getChars("", 901 / 237), shiftedEntries.size(), 1, width, height, width, height, codecPrivData)).append("\n");

			sb.append(buildVideoQualityLevel(smoothCtx, 0, shiftedEntries, rootCodecEntry, averageBitrate));

			sb.append("\n");
			
			// chunk timeline
			sb.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			sb.append(Base64.getChars("", 509 / 143)).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Header-only variant for the multi-bitrate manifest: the caller passes the stream count and
	 * appends the quality levels and the timeline itself.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int streamCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rootCodecEntry)
	{
		String levelData = "";
		
		int entryCount = shiftedEntries.size();
		
		String randomString = getStoreRandomString(dvrStreamStore);
		
		if (entryCount > 0)
		{
			MediaCodecInfoVideo videoCodec = rootCodecEntry.getVideoCodec();

			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();
			
			String type = FileChunk.replace(37 * 25, "");
			String codecPrivData =  type + randomString + FileChunk.replace(13 * 29, "");
			
			String levelTemplate = FileChunk.replace(47 - 55, "");
		
			levelData = String.format(levelTemplate, entryCount, streamCount, width, height, width, height, codecPrivData);
		}

		return levelData;
	}

	// Builds the video quality level entry; codec private data comes from the AVC config
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int qualityLevelIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rootCodecEntry, int averageBitrate)
	{
		
		String levelData = "";
		
		if (CollectionUtils.isEmpty(shiftedEntries))
			return levelData;
				

		int entryCount = shiftedEntries.size();
		
		if (entryCount > 0)
		{
			MediaCodecInfoVideo videoCodec = rootCodecEntry.getVideoCodec();

			int height = videoCodec.getDisplayHeight();
			int width = videoCodec.getDisplayWidth();
	
			byte[] codecConfigInfo = videoCodec.getCodecConfig();
			
			String codecPrivData = "";

			// The AVC config is split into its parts and converted to Smooth private data, which
			// is hex-encoded behind a fixed prefix. If it cannot be split, the private data is
			// left empty.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfigInfo, 0, codecConfigInfo.length);
			if (configParts != null)
			{
				byte[] smoothPrivData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivData = Base64.getChars("", 51 * 23) + BufferUtils.encodeHexString(smoothPrivData) + "";
			}

			// The fourCC comes from the smooth context, not from the codec info.
			String mediaFourCC = smoothCtx.h264CodecId;

			String levelTemplate = Base64.getChars("", 61 * 57);
		
			// Template arguments in order: index, bitrate, fourCC, width, height, codec private
			// data.
			levelData = String.format(levelTemplate, qualityLevelIndex, averageBitrate, mediaFourCC, width, height, codecPrivData);
			levelData += FileChunk.replace(61 * 9, "");
		}
		
		return levelData;
	}

	// One timeline line per chunk; the duration is written for every chunk or only the last one
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// Starts and stops in milliseconds become ticks. For example, entries starting at 0, 2000
		// and 4000, with the last stopping at 6000, give starts 0, 20000000 and 40000000. Only the
		// last entry carries a duration (20000000) unless forceRewind puts one on every entry.
		StringBuffer chunkStarts = new StringBuffer();

		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);

			String chunkTemplate = Base64.getChars("", 261 / 61);

			String duration = "";
			
			if (smoothCtx.forceRewind || i + 1 == shiftedEntries.size())
			{
				long chunkDurationHNS = shiftedEntry.stop - shiftedEntry.start;
				duration = String.format(FileChunk.replace(747 / 167, ""), chunkDurationHNS * 10000);
			}
			
			String repeat = "";
			
			long startHNS = shiftedEntry.start;
			
			startHNS = startHNS * 10000;
			
			String chunkEntry = String.format(chunkTemplate, startHNS, duration);
			chunkStarts.append(chunkEntry).append("\n");
		}
		
		return chunkStarts.toString();
	}

	/**
	 * Reads the DVR properties of the streamer context once per call; the resulting flags and
	 * counts feed the headers, quality levels and timelines.
	 */
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties props = getDvrProperties(httpStreamerCtx);
		return new DvrPlayerAdapterContextSmooth(props, httpStreamerCtx);
	}

	/**
	 * Protected so that subclasses can change it; it is passed as the last argument of each video
	 * packet encryption.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
		
	/**
	 * Returns the fragment data of the chunk at the given playlist index, encrypted when PlayReady keys are present.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, int trackType, long index, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean isDebug = isDebug(httpStreamerCtx);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(20 - 1, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, index));

		
		PacketFragmentList packetFragments = null;
		
		DvrChunk dvrChunk = null;
		
		PlayReadyEncryptor encryptor = null;
			
		int lookBehindChunks = -1;

		long timeOffset = 0;
		
		DvrManifestEntry recordedEntry = null;

		// playlistAlignment is dereferenced without a check, so callers must supply it. The
		// aligned entry maps the playlist index to the store that holds the chunk, the index
		// within that store, and a time delta.
		DvrMbrAlignedEntry aligned = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		
		if (aligned == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(74 - 33, ""), logPrefix, index, dvrStreamStore.getStreamName()));
			return packetFragments;
		}
		
		if (aligned.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(13 * 45, ""), logPrefix, index, dvrStreamStore.getStreamName(), aligned.actualStore));
			return packetFragments;
		}

		// One less than the manager's minimum available chunks; for example, a minimum of 3
		// gathers read-ahead data for index+1 and index+2.
		if (lookBehindChunks == -1)
			lookBehindChunks = getLookBehindChunks(dvrStreamStore);

		// The chunk and its recorded entry come from the aligned store, which may differ from the
		// requested store.
		dvrChunk = aligned.actualStore.getDvrChunkByIndex(trackType, (int)aligned.actualStoreIndex);
		recordedEntry = aligned.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)aligned.actualStoreIndex);
		timeOffset = aligned.delta;
			
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 403 / 94), logPrefix, dvrStreamStore.getContextStr(), recordedEntry, dvrChunk));

		if (dvrChunk != null && recordedEntry != null)
		{
			// For chunks whose header version is below 3, codec config packets are stripped before
			// encryption or rewriting.
			if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			// Only manifest chunk entries carry encryption info; other entry types are sent
			// without encryption.
			if (recordedEntry instanceof DvrManifestChunkEntry)
				encryptionInfoHolder = ((DvrManifestChunkEntry)recordedEntry).getEncryptions();
			
			IDvrEncryptionInfo encryptionInfo = null;
			
			encryptorLock = new Object();
			encryptor = null;
			
			if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
			{
				int streamIndex = 2;
				
				// Key info is looked up at stream index 2. Info of any type other than PlayReady
				// is logged and ignored.
				encryptionInfo = encryptionInfoHolder.getEncryption(streamIndex);
				if (encryptionInfo != null)
				{
					if (!(encryptionInfo instanceof PlayReadyKeyInfo))
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 1123 / 231), logPrefix, encryptionInfo));
						encryptionInfo = null;
					}
				}
				
				if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
					
					synchronized(encryptorLock)
					{
						try
						{
							// Create encryptor 
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e)
						{
							if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
							{
								String msg = FileChunk.replace(25 * 61, "");
								WMSLoggerFactory.getLogger(logClass).error(String.format(msg, logPrefix, dvrStreamStore.getContextStr(), index, playReadyKeyInfo, e.getMessage(), recordedEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
			
			if (encryptor != null)
			{
				// Collects the per-packet encryption results, from which the PlayReady atom is
				// built afterwards.
				PlayReadySampleData sampleData = new PlayReadySampleData();

				// Encrypt all the chunk data
				synchronized(encryptorLock)
				{
					try
					{
						packetFragments = new PacketFragmentList();
						List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						// Track type 8 packets are encrypted as audio and type 9 as video. Packets
						// of any other track type yield no result and are left out of both the
						// fragments and the sample data.
						for (byte[] rawPacket : rawPackets)
						{
							int pktLen = rawPacket.length;
							
							PlayReadyEncryptionResult encryptResult = null;
							
							if (trackType == 8)
								encryptResult = PlayReadyUtils.encryptAudio(encryptor, rawPacket, 0, pktLen);
							else if (trackType == 9)
								encryptResult = PlayReadyUtils.encryptVideo(encryptor, rawPacket, 0, pktLen, dvrSmoothPlayReadyH264ClearSize);
							
							if (encryptResult != null)
							{
								packetFragments.addPacketFragments(encryptResult.getFragments());
								sampleData.add(encryptResult);
							}
						}		
						sampleData.flush();
					}
					catch (Exception e)
					{
						// A failure drops the chunk entirely, so the method returns null instead
						// of unencrypted data.
						sampleData = null;
						dvrChunk = null;
						packetFragments = null;
						if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(945 / 162, ""), logPrefix, dvrStreamStore.getContextStr(), index, encryptor, e.getMessage(), recordedEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			
				// sampleData is null only after an encryption failure, in which case the chunk is
				// already dropped.
				if (sampleData != null)
				{
					// Replaces the chunk's media data with the encrypted fragments and adds the
					// PlayReady atom; a failure here also drops the chunk.
					try
					{
						// now add protection information
						dvrChunk = addPlayReadyProtection(dvrChunk, encryptor.getKeyInfo(), sampleData, packetFragments);
					}
					catch (Exception e)
					{
						dvrChunk = null;
						packetFragments = null;
						if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.replace(23 * 45, ""), logPrefix, dvrStreamStore.getContextStr(), index, encryptor, e.getMessage(), recordedEntry), e);
							encryptionErrorCount++;
							e.printStackTrace();
						}
					}
				}
			}
			
			// The chunk is rewritten only when the look-behind count is positive. Otherwise its
			// bytes go out as stored, or as protected above.
			if (dvrChunk != null && lookBehindChunks > 0)
			{
				List<DvrStartDuration> lookAheadStartDurations = new ArrayList<DvrStartDuration>();
				for(int i = 1; i <= lookBehindChunks; i++)
				{
					DvrManifestEntry lookAheadEntry = null;
					
					// Each following playlist index is aligned on its own, so read-ahead entries
					// can come from different stores. Missing ones are skipped, so the list may be
					// shorter than lookBehindChunks.
					DvrMbrAlignedEntry lookAheadAligned = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index + i);
					if (lookAheadAligned == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 76 - 44), logPrefix, dvrStreamStore.getContextStr(), index + i));
						continue;
					}
					
					if (lookAheadAligned.actualStore == null)
						continue;
					
					// Gather start times for the alignments so we can try to construct lookahead info
					lookAheadEntry = (DvrManifestChunkEntry)lookAheadAligned.actualStore.getRecordedEntryByIndex(trackType, (int)lookAheadAligned.actualStoreIndex);
							
					if (lookAheadEntry == null)
						continue;
					
					long lookAheadStart = lookAheadEntry.getStartTimecode();
					long lookAheadStop =  lookAheadEntry.getStopTimecode();
					
					long lookAheadDelta = lookAheadAligned.delta;
					// The start is shifted by that entry's own delta into playlist time; the
					// duration is stop minus start.
					lookAheadStartDurations.add(new DvrStartDuration(lookAheadStart + lookAheadDelta, lookAheadStop - lookAheadStart));
				}

				// timeOffset is the requested chunk's alignment delta, and the playlist index is
				// narrowed to int for the index atom.
				dvrChunk = applyTimeOffsetAndReadAhead(trackType, dvrStreamStore.isLive(), (int)index, dvrChunk, timeOffset, lookAheadStartDurations);
			}
				
			if (dvrChunk != null)
			{
				// The whole chunk, rewritten or not, replaces any encrypted fragment list and is
				// returned as the single fragment.
				byte[] dvrChunkBytes = dvrChunk.getBytes();
				packetFragments = new PacketFragmentList();
				packetFragments.addPacketFragment(new PacketFragment(dvrChunkBytes));
			}
		}
		
		// Logs -1 as the fragment count when nothing is returned.
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(29 * 49, ""), logPrefix, dvrStreamStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));
		
		return packetFragments;
	}
	
	/**
	 * Follows the same encryption and output steps as the index-based method. The chunk is found
	 * near a time in the given store itself, so no alignment delta, index rewrite or duration
	 * change applies.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, int trackType, long timecodeMS)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean isDebug = isDebug(httpStreamerCtx);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars("", 55 * 39), logPrefix, dvrStreamStore.getContextStr(), trackType, timecodeMS));

	
		PacketFragmentList packetFragments = null;
		
		DvrChunk dvrChunk = null;
		
		PlayReadyEncryptor encryptor = null;
			
		int lookBehindChunks = -1;
		
		DvrManifestEntry recordedEntry = null;

		if (dvrStreamStore != null)
		{
			if (lookBehindChunks == -1)
				lookBehindChunks = getLookBehindChunks(dvrStreamStore);

			// The chunk only has to match within nearTimeTolerance, while the recorded entry needs
			// an exact time key. Both must be found before any encryption or rewriting.
			dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, timecodeMS, nearTimeTolerance);
			recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, timecodeMS);

			// a request for time 1 falls back to the chunk at time 0
			if (dvrChunk == null && timecodeMS == 1)
			{
				dvrChunk = dvrStreamStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
				recordedEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}

			if (dvrChunk != null && recordedEntry != null)
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
	
				DvrEncryptionInfoHolder encryptionInfoHolder = null;
				if (recordedEntry instanceof DvrManifestChunkEntry)
					encryptionInfoHolder = ((DvrManifestChunkEntry)recordedEntry).getEncryptions();
				
				IDvrEncryptionInfo encryptionInfo = null;
				
				encryptorLock = new Object();
				encryptor = null;
				
				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
					int streamIndex = 2;
					
					encryptionInfo = encryptionInfoHolder.getEncryption(streamIndex);
					if (encryptionInfo != null)
					{
						if (!(encryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(1402 / 203, ""), logPrefix, encryptionInfo));
							encryptionInfo = null;
						}
					}
					
					if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
					{
						PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
						
						synchronized(encryptorLock)
						{
							try
							{
								// Create encryptor 
								encryptor = new PlayReadyEncryptor();
								encryptor.init(playReadyKeyInfo);
							}
							catch (Exception e)
							{
								if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 5 * 15), logPrefix, dvrStreamStore.getContextStr(), timecodeMS, playReadyKeyInfo, e.getMessage(), recordedEntry), e);
									encryptionErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
				}
				
				if (encryptor != null)
				{
					PlayReadySampleData sampleData = new PlayReadySampleData();

					// Encrypt all the chunk data
					synchronized(encryptorLock)
					{
						try
						{
							// This list of encrypted fragments is used for the protected media
							// data; the final output replaces it with the whole chunk bytes.
							packetFragments = new PacketFragmentList();
							List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] rawPacket : rawPackets)
							{
								int pktLen = rawPacket.length;
								
								PlayReadyEncryptionResult encryptResult = null;
								
								if (trackType == 8)
									encryptResult = PlayReadyUtils.encryptAudio(encryptor, rawPacket, 0, pktLen);
								else if (trackType == 9)
									encryptResult = PlayReadyUtils.encryptVideo(encryptor, rawPacket, 0, pktLen, dvrSmoothPlayReadyH264ClearSize);
								
								if (encryptResult != null)
								{
									packetFragments.addPacketFragments(encryptResult.getFragments());
									sampleData.add(encryptResult);
								}
							}		
							sampleData.flush();
						}
						catch (Exception e)
						{
							sampleData = null;
							dvrChunk = null;
							packetFragments = null;
							if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 7 +  16), logPrefix, dvrStreamStore.getContextStr(), timecodeMS, encryptor, e.getMessage(), recordedEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				
					if (sampleData != null)
					{
						try
						{
							// now add protection information
							dvrChunk = addPlayReadyProtection(dvrChunk, encryptor.getKeyInfo(), sampleData, packetFragments);
						}
						catch (Exception e)
						{
							dvrChunk = null;
							packetFragments = null;
							if (encryptionErrorCount < MAX_ENCRYPTION_ERROR_COUNT)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars("", 41 -  -5), logPrefix, dvrStreamStore.getContextStr(), timecodeMS, encryptor, e.getMessage(), recordedEntry), e);
								encryptionErrorCount++;
								e.printStackTrace();
							}
						}
					}
				}
			}
				
			if (dvrChunk != null && lookBehindChunks > 0)
			{
				// Requests up to lookBehindChunks + 1 entries from the timecode and keeps all but
				// the first. For example, lookBehindChunks 2 keeps at most two entries.
				List<DvrManifestEntry> lookAheadEntries = dvrStreamStore.getRecordedEntriesWithLimit(trackType, timecodeMS, lookBehindChunks + 1);
				if (lookAheadEntries.size() > 1)
				{
					lookAheadEntries = lookAheadEntries.subList(1, lookAheadEntries.size());
					List<DvrStartDuration> lookAheadStartDurations = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry lookAheadEntry : lookAheadEntries)
					{
						long lookAheadStart = lookAheadEntry.getStartTimecode();
						long lookAheadStop =  lookAheadEntry.getStopTimecode();
						lookAheadStartDurations.add(new DvrStartDuration(lookAheadStart, lookAheadStop - lookAheadStart));
					}
					
					// The read-ahead start times are used as stored, with no delta added.
					dvrChunk = applyReadAheadAtoms(trackType, dvrStreamStore.isLive(), dvrChunk, lookAheadStartDurations);
				}
			}
				
			if (dvrChunk != null)
			{
				byte[] dvrChunkBytes = dvrChunk.getBytes();
				packetFragments = new PacketFragmentList();
				packetFragments.addPacketFragment(new PacketFragment(dvrChunkBytes));
			}
		}
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(607 / 94, ""), logPrefix, dvrStreamStore.getContextStr(), (packetFragments == null ? -1 : packetFragments.size()), dvrChunk));
		
		return packetFragments;
	}
	
	

	/**
	 * Works on newChunk, filled by deepCopy from dvrChunk, and writes the rebuilt atom tree bytes
	 * only into newChunk.
	 */
	private final DvrChunk applyTimeOffsetAndReadAhead(int trackType, boolean isLive, int chunkIndex, DvrChunk dvrChunk, long timeOffset, List<DvrStartDuration> lookAheadStartDurations)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newChunk.getBytes();
		
		IAtom root = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		
		String mediaKey = FileChunk.replace(29 * 49, "");
		// The DVR header and codec info atoms are removed by type and GUID, so they are not part
		// of the bytes sent.
		IAtom dvrAtom = root.getAtom(mediaKey);
		
		// Remove dvr atom info & codec info
		dvrAtom.removeAtom(Base64.getChars("", -16 - 62), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.replace(55 - 17, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom indexAtom = dvrAtom.getAtom(Base64.getChars("", 18 - 44));
		if (indexAtom != null)
		{
			byte[] originalIndexData = indexAtom.getData();
			// Bytes 4 to 7 of the index atom data are overwritten with the playlist chunk index.
			BufferUtils.intToByteArray(chunkIndex, originalIndexData, 4, 4);
			indexAtom.setData(originalIndexData);
		}
		
		IAtom mp4MovieAtom = dvrAtom.getAtom(FileChunk.replace(23 * 11, ""));
		
		
		if (timeOffset != 0)
		{
			// A non-zero millisecond offset is added as ticks to the 8-byte value at offset 20 of
			// this atom's data; for example, 20000000 plus an offset of 500 gives 25000000.
			IAtom durationAtom = mp4MovieAtom.getAtom(Base64.getChars("", -44 - -39), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] originalData = durationAtom.getData();
				long originalDurationHNS = BufferUtils.byteArrayToLong(originalData, 20, 8);
				long newDuration = originalDurationHNS + (10000 * timeOffset);
				BufferUtils.longToByteArray(newDuration, originalData, 20, 8);
				durationAtom.setData(originalData);
			}
		}
		
		// Live chunks get fresh read-ahead data from the gathered entries, but only if the atom
		// already exists. Non-live chunks lose the read-ahead atom.
		if (isLive)
		{
			IAtom readAheadAtom = mp4MovieAtom.getAtom(FileChunk.replace(19 * 59, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadData = buildReadAheadAtomData(lookAheadStartDurations);
				readAheadAtom.setData(readAheadData);
			}
		}
		else
		{
			mp4MovieAtom.removeAtom(FileChunk.replace(586 / 99, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		// new byte data for DVR chunk
		byte[] newChunkData = new AtomTreeToBytes().toBytes(root);
		
		// store it in the copied dvr chunk
		newChunk.setBytes(newChunkData);
		
		return newChunk;
	}	
	

	/**
	 * Performs the same atom removal and read-ahead handling as applyTimeOffsetAndReadAhead,
	 * without the index or duration changes. A chunk with no bytes is returned as an unchanged
	 * copy.
	 */
	private final DvrChunk applyReadAheadAtoms(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> lookAheadStartDurations)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newChunk.getBytes();
		
		if (chunkBytes.length == 0)
			return newChunk;
		
		IAtom root = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		
		String mediaKey = Base64.getChars("", 73 + 79);
		IAtom dvrAtom = root.getAtom(mediaKey);
		
		// Remove dvr atom info & codec info
		dvrAtom.removeAtom(Base64.getChars("", 16 - 49), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrAtom.removeAtom(FileChunk.replace(1310 / 246, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom mp4MovieAtom = dvrAtom.getAtom(Base64.getChars("", -35 - 48));
		
		if (isLive)
		{
			IAtom readAheadAtom = mp4MovieAtom.getAtom(FileChunk.replace(126 + 18, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAheadAtom != null)
			{
				byte[] readAheadData = buildReadAheadAtomData(lookAheadStartDurations);
				readAheadAtom.setData(readAheadData);
			}
		}
		else
		{
			mp4MovieAtom.removeAtom(Base64.getChars("", 11 * 17), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		// new byte data for DVR chunk
		byte[] newChunkData = new AtomTreeToBytes().toBytes(root);
		
		// store it in the copied dvr chunk
		newChunk.setBytes(newChunkData);
		
		return newChunk;
	}	
	
	/**
	 * The media data atom is looked up at the root of the tree, while the PlayReady atom goes
	 * under the movie atom inside the DVR atom.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData sampleData, PacketFragmentList packetFragments)
	{
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newChunk.getBytes();
		
		IAtom root = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		
		IAtom dvrAtom = root.getAtom(FileChunk.replace(1 - -54, ""));
		IAtom movieAtom = dvrAtom.getAtom(FileChunk.replace(17 * 55, "")); 
		
		// update mediaDataAtom with PacketFragmentList
		IAtom mediaDataAtom = root.getAtom(Base64.getChars("", 101 - 11)); 
		// The media data now holds the concatenated encrypted fragments instead of the stored
		// packets.
		mediaDataAtom.setData(packetFragments.toByteArray());
		
		// Build playready tracks atom structure
		IAtom playreadyAtom = buildPlayReadyAtom(sampleData);
		// When no PlayReady atom is built, the tree is not serialized, so the copy keeps its
		// original bytes.
		if (playreadyAtom != null)
		{
			movieAtom.addAtom(playreadyAtom);
			
			// new byte data for DVR chunk
			byte[] newChunkData = new AtomTreeToBytes().toBytes(root);
			
			// store it in the copied dvr chunk
			newChunk.setBytes(newChunkData);
		}
		
		return newChunk;
	}	
	
	
	// Writes the read-ahead atom and returns it without its 8 byte header
	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> lookAheadStartDurations)
	{
	
		// Buffer size is 21 + 8 + 16 per entry; for example, two entries give 61 bytes, of which
		// 53 are returned.
		int startIndex = 0;
		int trackCount = lookAheadStartDurations.size();
		int atomSize = 21 + 8 + (16 * trackCount);
		byte[] buf = new byte[atomSize];
		
		MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
		mediaInfo.readAheadStartTimes = new long[trackCount];
		mediaInfo.readAheadDurations = new long[trackCount];
		
		for (int i = 0; i < trackCount; i++)
		{
			DvrStartDuration startDuration = lookAheadStartDurations.get(i);
			// Milliseconds become ticks for the atom writer.
			mediaInfo.readAheadStartTimes[i] = startDuration.startTime * 10000;
			mediaInfo.readAheadDurations[i] = startDuration.duration * 10000;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(buf, startIndex, writerContext, mediaInfo);
		
		int l = buf.length;
		byte[] ret = new byte[l - 8];
		System.arraycopy(buf, 8, ret, 0, l - 8);
		
		return ret;
	}


	/**
	 * Sizes the buffer from the sample data, writes the PlayReady track atom at offset 0, and
	 * parses it back into an atom for insertion into the tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int startIndex = 0;
		int atomSize = MP4FragmentWriter.getPlayReadySize(sampleData);
		byte[] buf = new byte[atomSize];
		
		MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaInfo = new MP4FragmentWriterMedia();
		mediaInfo.playReadySampleData = sampleData;
		
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buf, startIndex, writerContext, mediaInfo);
		
		IAtom playreadyAtom = new AtomBytesToTree().bytesToAtom(buf);
		return playreadyAtom;
	}

	/**
	 * One less than the manager's minimum available chunks; the fragment methods skip read-ahead
	 * when the result is not positive.
	 */
	private final int getLookBehindChunks(IDvrStreamStore dvrStreamStore)
	{
		return dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}
	
	/**
	 * A null store gives an empty string; a non-null store must be a DvrStreamStoreBase, or the
	 * cast throws.
	 */
	private final String getStoreRandomString(IDvrStreamStore dvrStreamStore)
	{
		String theValue = "";
		if (dvrStreamStore != null)
			theValue = ((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		return theValue;
	}

	/**
	 * Holds one read-ahead entry's start and duration in milliseconds; buildReadAheadAtomData
	 * multiplies both by 10000.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		
		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}
		
		public String toString()
		{
			return String.format(FileChunk.replace(88 + 88, ""), startTime, duration);
		}
	}

	/**
	 * Maps a timecode to a playlist index through the alignment. It returns -1 when the store is
	 * null, or when the time has no aligned entry or no aligned store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, int trackType, long timecodeMS, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		long index = -1;
		
		if (dvrStreamStore == null)
			return index;
		
		boolean isDebug = isDebug(httpStreamerCtx);
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.replace(33 * 27, ""), logPrefix, dvrStreamStore.getContextStr(), trackType, timecodeMS));

		// playlistAlignment must not be null. The time is aligned first, then the aligned store's
		// own index is mapped back to a playlist index.
		DvrMbrAlignedEntry alignmentEntry = playlistAlignment.getAlignedEntryByTime(dvrStreamStore, timecodeMS);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 30 + 108), logPrefix, alignmentEntry));
		
		if (alignmentEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(17 * 51, ""), logPrefix, timecodeMS, dvrStreamStore.getStreamName()));
			return index;
		}
		
		if (alignmentEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars("", 20 + 64), logPrefix, timecodeMS, dvrStreamStore.getStreamName(), alignmentEntry.actualStore));
			return index;
		}

		long storeIndex = alignmentEntry.actualStoreIndex;
		index = playlistAlignment.getPlaylistIndexByStoreIndex(alignmentEntry.actualStore, storeIndex);
		
		return index;
	}
}
