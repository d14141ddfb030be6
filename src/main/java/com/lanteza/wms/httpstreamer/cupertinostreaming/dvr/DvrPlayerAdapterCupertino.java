/*
 * Serves recorded DVR streams to Cupertino clients in two ways: it builds segment playlists, and
 * it turns stored audio and video chunks into packetized media chunks. A playlist request is
 * converted to the store's DVR time scale and resolved to manifest entries. The list overload of
 * getAbsolutePlaylist shifts those entries, writes the header lines and lets buildPlaylistEntries
 * add one duration line and one segment URL per entry. convertDvrChunks parses chunk data into
 * time-ordered AMF packets and maps them to holders. It passes them through convertPacketHolder
 * and the packetizer, then through the one-slot queue in queueHolder, which encrypts and appends
 * blocks. The packetizer, pending holder, encryptor and lock are per-instance fields reused by
 * every chunk conversion.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Inherits entry lookup, shifting and encryption-delegate access from DvrPlayerAdapterBase; this
 * class adds Cupertino playlist text and TS or raw-audio chunk assembly.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Built once when the class loads and passed as the first format argument of every log message
	 * in this class.
	 */
	private static final Object logPrefix;
	static {
		logPrefix = Base64.getChars("", 11*5);
	}
	
	/**
	 * Keeps its continuity counters across chunks; buildChunkHeader resets them only when the
	 * adapter context asks for it.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * One-holder lookahead used by queueHolder, so a block is written only once the next one, or
	 * the end of the chunk, is known.
	 */
	private CupertinoTSHolder pendingHolder = null;
	/**
	 * Replaced with a new object at the start of every convertDvrChunks call, together with
	 * clearing the encryptor.
	 */
	private Object encryptLock = new Object();
	private ICupertinoEncryptor encryptor;
	/**
	 * Static, so the cap of eight logged encryption failures applies across all instances, not per
	 * chunk.
	 */
	private static int encryptErrorCount = 0;
	
	/**
	 * Starts from the base class flag and lets a boolean application property override it, using
	 * the base value as the default when the property is absent.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		boolean isDebug = super.isDebug(appCtx);
		if (appCtx != null)
		{
			isDebug = appCtx.getProperties().getPropertyBoolean(Base64.getChars("", 57+124), isDebug);
		}		
		return isDebug;
	}
	
	/**
	 * Returns null when the store or request is null, when no entries match, or on any exception;
	 * callers cannot tell these cases apart.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean audioOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(51*13, ""), logPrefix, dvrStreamStore));
			return null;
		}
		
		if(isDebug(appCtx))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 1134/210), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));

		if (playlistRequest == null)
			return null;

		// Entries are looked up with the request converted to the manifest's time scale, but the
		// original request is passed on, so shifting and codec lookup below work from the caller's
		// values.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			List<DvrManifestEntry> entries = null;
			// Uses the all-types lookup with true as its last argument; the multibitrate variant
			// passes false.
			entries = getEntries(dvrStreamStore, dvrPlaylistRequest, true);			
			
			if (entries == null || entries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appCtx, dvrStreamStore, audioOnly, entries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			// The failure is logged with the stream context and swallowed; the method returns null
			// instead of propagating.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 37*33), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same flow as getAbsolutePlaylist, except that audio-only requests restrict the entry lookup
	 * to type 8, the code this class uses for audio packets.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean audioOnly, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if(isDebug(appCtx))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(675/183, ""), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(51*45, ""), logPrefix, dvrStreamStore));
			return null;
		}
		
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);

		try
		{
			if (audioOnly)
			{
				List<DvrManifestEntry> entries = getEntries(8, dvrStreamStore, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(appCtx, dvrStreamStore, audioOnly, entries, playlistRequest, mbrPlaylistAlignment);
			}

			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrPlaylistRequest, false);
			if (entries == null || entries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(appCtx, dvrStreamStore, audioOnly, entries, playlistRequest, mbrPlaylistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(43*61, ""), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the playlist header from the shifted entries, then appends the segment lines; returns
	 * the text as bytes, or null for empty input or any failure.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean audioOnly, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{	
		try
		{
			DvrPlaylistAlignmentEntry alignmentEntry = null;
	
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(32+4, ""), logPrefix));
				return null;
			}
	
			if (playlistRequest == null)
				return null;
	
			// A request counts as live only if it asks for live and the store is still live; the
			// context flags below then override this, with forceLivePlaylist checked first.
			boolean isLiveRequest = playlistRequest.isLiveRequest();
			if (dvrStreamStore != null)
			{
				isLiveRequest = isLiveRequest && dvrStreamStore.isLive();
				if (mbrPlaylistAlignment != null)
				{
					// Multibitrate alignment is looked up by stream name and is null when none is
					// registered, so entries are shifted without alignment.
					alignmentEntry = mbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
				}
			}
			
			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(appCtx);
			if (dvrPlayerAdapterContext.forceLivePlaylist)
				isLiveRequest = true;
			else if (dvrPlayerAdapterContext.forceNonLivePlaylist)
				isLiveRequest = false;
			
			// Shifting may drop every entry, for example when none falls inside the requested
			// window after alignment; then no playlist is produced.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, entries, playlistRequest, alignmentEntry);
			if (CollectionUtils.isEmpty(shiftedEntries))
				return null;
	
			int index = 0;
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
			if (shiftedEntry != null)
			{
				// The media sequence number is the shifted index of the first entry, so
				// consecutive playlists of a growing live window continue the numbering.
				index = (int)shiftedEntry.index;
			}
			// The target duration is derived from the longest shifted segment and written as a
			// header line.
			int targetDuration = getTargetDurationSeconds(shiftedEntries);
	
			// Version 3 is the default for contexts that are not
			// HTTPStreamerApplicationContextCupertinoStreamer; a configured version of zero or
			// less suppresses the version line.
			int extXVersion = 3;
			if (appCtx != null && appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();
			}
			
			StringBuffer playlistBuf = new StringBuffer();
			playlistBuf.append(FileChunk.replace(15+110, ""));
			if (extXVersion>0)
				playlistBuf.append(FileChunk.replace(91-8, "").replace("", extXVersion+"")+"\n");
			// The caching line takes one of two values depending on the context's allowCaching
			// flag.
			playlistBuf.append(Base64.getChars("", 782/177) + (dvrPlayerAdapterContext.allowCaching?FileChunk.replace(220/48, ""):Base64.getChars("", -7- -20)) + "\n");
			playlistBuf.append(FileChunk.replace(52-5, "") + targetDuration + "\n");
			playlistBuf.append(Base64.getChars("", 26+64) + index + "\n");
			// This extra line is appended only for non-live playlists, so a live playlist stays
			// open for further segments.
			if (!isLiveRequest)
				playlistBuf.append(Base64.getChars("", 47+70));
			
			// The media type is placed in each segment URL; audio-only playlists switch it, and
			// switch it again when the codec entry at the playlist start has audio codec id 2, the
			// id this class treats as MP3.
			String playlistType = Base64.getChars("", 109+24);
			if(audioOnly)
			{
				playlistType = Base64.getChars("", 13-38);
				if (dvrStreamStore != null)
				{
					IDvrManifest dvrManifest = dvrStreamStore.getManifest();
					if (dvrManifest != null)
					{
						DvrManifestCodecEntry dvrManifestCodecEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
						{
							DvrManifestCodecEntry cEntry = dvrManifestCodecEntry;
							if (cEntry.getAudioCodec().getCodecId() == 2)
							{
								playlistType = Base64.getChars("", 21*39);
							}
						}
					}
				}
				playlistBuf.append(buildPlaylistEntries(playlistType, appCtx, dvrStreamStore, shiftedEntries, alignmentEntry));
			}
			else
			{
				playlistBuf.append(buildPlaylistEntries(playlistType, appCtx, dvrStreamStore, shiftedEntries, alignmentEntry));
			}
			
			if (isDebug(appCtx))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 797/239), logPrefix, (dvrStreamStore == null?FileChunk.replace(-41+104, ""):dvrStreamStore.getContextStr()), playlistBuf.toString()));
	
			// String.getBytes() without an argument encodes with the platform default charset.
			return playlistBuf.toString().getBytes();
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(3+63, ""), logPrefix, (dvrStreamStore == null?FileChunk.replace(37*53, ""):dvrStreamStore.getContextStr())), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the maximum chunk length rounded up to the next second.
	 * 
	 * @param shiftedEntries
	 * @return Max chunk duration rounded up to the second.
	 */
	private final int getTargetDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		// An empty list yields two seconds, since there is no segment to measure.
		if (shiftedEntries.isEmpty())
			return 2;
		
		long maxSegLen = 0;
		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			long segLen = shiftedEntry.stop - shiftedEntry.start;
			if (segLen > maxSegLen)
				maxSegLen = segLen;
		}
		
		// Lengths are treated as milliseconds, as the division by 1000 shows; Math.round of x +
		// 0.5 equals floor(x) + 1, so 3999 ms gives 4 and 4000 ms gives 5.
		return (int)Math.round((double)maxSegLen / 1000 + .5);
		
	}

	/**
	 * Audio blocks are encoded according to streamMode: 2 gives MP3 bytes, 3 gives AAC bytes, and
	 * any other mode gives TS packets. The result is wrapped in a TS holder that keeps the block's
	 * timecodes and source data length.
	 */
	private final void convertPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder ph, int streamMode)
	{
		CupertinoTSHolder holder = null;		
		if (ph.getType() == 8)
		{
			byte[] audio = null;
			if (streamMode == 2)
			{
				audio = packetizer.audioPacketsToMP3(ph.getHolders());
			}
			else if (streamMode == 3)
			{
				audio = packetizer.audioPacketsToAAC(ph.getHolders());
			}
			else
			{
				List<CupertinoPacketHolder> ts = ph.getHolders();
				audio = packetizer.audioPacketsToTS(ts);
			}

			if (audio != null)
			{
				holder = new CupertinoTSHolder(8, ph.getCodec(), audio, 0, audio.length, ph.getTimecode(), ph.getTimecode90());
				holder.setDataLen(ph.getDataLen());
			}
			// Queued even when the packetizer returned null, so the previously pending holder is
			// still flushed to the chunk.
			queueHolder(chunk, holder, false);
		}
		else if (ph.getType() == 9)
		{
			// Video codec configuration only primes the packetizer and produces no block; later
			// video packets are packetized with it.
			if (ph.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(ph.getPacket());
			}
			else
			{
				// Keyframe status is copied onto the holder so appendHolderToChunk can count key
				// frames.
				byte[] video = packetizer.videoPacketToTS(ph);
				if (video != null)
				{
					holder = new CupertinoTSHolder(9, ph.getCodec(), video, 0, video.length, ph.getTimecode(), ph.getTimecode90());
					holder.setDataLen(ph.getDataLen());
					holder.setKey(ph.isKey());
				}
				queueHolder(chunk, holder, false);
			}
		}
		else if (ph.getType() == 18)
		{
		}
	}

	/**
	 * Builds one duration line and one segment URL per shifted entry, with an encryption tag
	 * written before any entry whose key URL differs from the last one written.
	 */
	private final String buildPlaylistEntries(String mediaType, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer segsStr = new StringBuffer();
		// Starts empty, so the first entry with a non-empty key URL always writes a tag; later
		// entries repeat it only when the URL changes, compared case-insensitively.
		String lastEncUrl = "";
		int len = shiftedEntries.size();
		
		String streamName = getStoreMediaName(dvrStreamStore);
		int lastIndex = len-1;
		int startIndex = 0;
		DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (len > 0)
		{
			for (int i=startIndex; i<=lastIndex; i++)
			{
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				DvrManifestEntry e = shiftedEntry.entry;
				long shiftedLen = shiftedEntry.stop - shiftedEntry.start;
				String encUrl = null;
				long index = e.getIndex();

				if (encDelegate != null)
				{
					// Only chunk entries are asked for encryption info, and the delegate is asked
					// by the manifest entry's own index, not the shifted index.
					if (e instanceof DvrManifestChunkEntry)
					{
						IDvrEncryptionInfo encInfo = encDelegate.getEncryptionInfo(1, (int)index, e, appCtx, dvrStreamStore);
						if (encInfo != null)
						{
							if (encInfo instanceof CupertinoEncInfo)
							{
								CupertinoEncInfo cEncInfo = (CupertinoEncInfo)encInfo;
								if (cEncInfo.isValid())
								{
									encUrl = cEncInfo.getEncUrl();
								}
							}
							else
							{
								// Encryption info of any other type is logged and ignored, so that
								// segment is listed without a key tag.
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(17*25, ""), logPrefix, encInfo));
								encInfo = null;
							}
						}
					}
				}

				if (encUrl != null)
				{
					if (encUrl.length() > 0)
					{
						if (!lastEncUrl.equalsIgnoreCase(encUrl))
						{
							String encQuery = "";
							if (encUrl.indexOf("")>=0)
								encQuery = "";
							String tag = FileChunk.replace(69-17, "").replace("", FileChunk.replace(63*7, ""));
							tag = tag.replace(FileChunk.replace(55*59, ""), encUrl+encQuery+FileChunk.replace(21*63, ""));  
							segsStr.append(tag + "\n");
							lastEncUrl = encUrl;
						}
					}
				}

				// The duration line uses the shifted length, for example 4000 ms converted to
				// seconds by millisToSecondsDuration.
				segsStr.append(Base64.getChars("", 18+64) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(shiftedLen)+ "" + "\n");
				String template = FileChunk.replace(1500/241, "");
				
				template = template.replace("", streamName);
				// The URL carries the shifted index, which matches the media sequence numbering,
				// rather than the manifest index used for the encryption lookup.
				template = template.replace(Base64.getChars("", 9+109), shiftedEntry.index+"");
				template = template.replace(Base64.getChars("", 37-45), mediaType);
				segsStr.append(String.format(Base64.getChars("", 52-31), Base64.getChars("", 12+63), FileChunk.replace(27*11, "")).replace(Base64.getChars("", 49-57), template)+"\n");
			}
		}

		return segsStr.toString();
	}

	/**
	 * Uses a fixed fallback name when the store is null; a non-null store must be a
	 * DvrStreamStoreBase, or the cast throws ClassCastException.
	 */
	private final String getStoreMediaName(IDvrStreamStore dvrStreamStore)
	{
		String streamName = FileChunk.replace(12+110, "");
		if (dvrStreamStore != null)
			streamName = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		return streamName;
	}
	
	/**
	 * Orders packets by absolute timecode, returning the sign of the long difference rather than
	 * casting the difference to int.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long delta = p1.getAbsTimecode() - p2.getAbsTimecode();
			if (delta < 0)
				return -1;
			else if (delta > 0)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Returns a LiveStreamPacketizerCupertinoChunk built from the given audio and video chunks, or
	 * null when neither is usable, when encryption setup fails, or on any exception.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoChunkInfo, DvrChunk videoChunk, DvrManifestEntry audioChunkInfo, DvrChunk audioChunk, DvrManifestEntry dataChunkInfo, DvrChunk dataChunk, long streamOffset)
	{
		try
		{
			boolean isDebug = isDebug(appCtx);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", 53*55), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoChunkInfo, audioChunkInfo, streamOffset));
			
			boolean hasVideo = videoChunkInfo != null && videoChunk != null;
			// Video is used only in stream mode 1; modes 2 and 3 build audio-only chunks even if a
			// video chunk is supplied.
			if (streamMode != 1)
				hasVideo = false;

			boolean hasAudio = audioChunkInfo != null && audioChunk != null;
			
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 35*11), logPrefix, dvrStreamStore.getContextStr(), audioChunkInfo, videoChunkInfo));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(appCtx);
			// Each audio block groups three audio packets unless the store's properties set
			// another count.
			int packetsPerBlock = 3;

			if (dvrStreamStore != null)
			{
				packetsPerBlock = dvrStreamStore.getProperties().getPropertyInt(Base64.getChars("", 99+64), packetsPerBlock);
			}

			long timestamp = 0;
			long timestampE = 0;
			int chunkIdx = 0;
			// Start time, stop time and chunk index come from the video entry when video is used,
			// otherwise from the audio entry.
			if (hasVideo)
			{
				if (videoChunkInfo != null)
				{
					timestamp = videoChunkInfo.getStartTimecode();
					timestampE = videoChunkInfo.getStopTimecode();
					chunkIdx = videoChunkInfo.getIndex();
				}
			}
			else
			{
				if (audioChunkInfo != null)
				{
					timestamp = audioChunkInfo.getStartTimecode();
					timestampE = audioChunkInfo.getStopTimecode();
					chunkIdx = audioChunkInfo.getIndex();
				}
			}

			// The offset moves both ends equally, so the chunk duration set below is unchanged by
			// it.
			timestamp += streamOffset;
			timestampE += streamOffset;

			MediaCodecInfoAudio currentAudioCodecInfo = null;
			MediaCodecInfoVideo currentVideoCodecInfo = null;
			int currentAudioCodecId = -1;
			int currentVideoCodecId = -1;
			int samplesPerPacket = -1;
			int sampleFrequency = -1;
			if (hasAudio)
			{
				// Codec id 10 is assumed when the chunk has no audio media info;
				// extractAudioInfoFromPacket treats 10 as AAC.
				currentAudioCodecId = 10;

				currentAudioCodecInfo = audioChunk.getMediaInfoAudio();
				if (currentAudioCodecInfo != null)
				{
					currentAudioCodecId = currentAudioCodecInfo.getCodecId();
					sampleFrequency = currentAudioCodecInfo.getAudioSampleFrequency();
					samplesPerPacket = currentAudioCodecInfo.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				currentVideoCodecId = 7;

				currentVideoCodecInfo = videoChunk.getMediaInfoVideo();
				if (currentVideoCodecInfo != null)
					currentVideoCodecId = currentVideoCodecInfo.getCodecId();
			}

			long timestamp90 = timestamp * 90;

			// Clears the encryptor left by a previous chunk conversion on this instance, so an
			// unencrypted chunk is not encrypted with an old key.
			encryptor = null;
			encryptLock = new Object();
			
			String playlistKey = null;
			byte[] repeaterBytes = null;
			
			DvrBaseEncryptionInfoDelegate encDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (encDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				// Encryption info is requested with the same chunk index as the chunk itself, from
				// the video entry when video is used, otherwise from the audio entry.
				if (hasVideo && videoChunkInfo instanceof DvrManifestChunkEntry)
				{
					encInfo = encDelegate.getEncryptionInfo(1, chunkIdx, videoChunkInfo, appCtx, dvrStreamStore);
				}
				else if (hasAudio && audioChunkInfo instanceof DvrManifestChunkEntry)
				{
					encInfo = encDelegate.getEncryptionInfo(1, chunkIdx, audioChunkInfo, appCtx, dvrStreamStore);
				}
				if (encInfo != null)
				{
					if (!(encInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(217/55, ""), logPrefix, encInfo));
						encInfo = null;
					}
				}
				if (encInfo != null)
				{
					if (encInfo instanceof CupertinoEncInfo)
					{
						CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo)encInfo;
						if (cupertinoEncInfo.isValid())
						{
							synchronized(encryptLock)
							{
								cupertinoEncInfo.setEncMethodIfNotSet();
								try
								{
									// Any failure in creating or initializing the encryptor
									// abandons the whole chunk and returns null, so no unencrypted
									// data is sent in its place.
									encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
									encryptor.init(cupertinoEncInfo, chunkIdx, streamMode);
									playlistKey = cupertinoEncInfo.getEncUrl();
									repeaterBytes = cupertinoEncInfo.getEncRepeaterBytes();
								}
								catch(Exception e)
								{
									if (encryptErrorCount < 8)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 23*39), logPrefix, dvrStreamStore.getContextStr(), chunkIdx, cupertinoEncInfo, e.getMessage(), videoChunkInfo, audioChunkInfo), e);
										encryptErrorCount++;
										e.printStackTrace();
									}
									encryptor = null;
									return null;
								}
							}
						}
					}
				}
			}
			
			// The chunk is marked non-cacheable; its key URL and repeater bytes stay null when no
			// valid encryption info was found.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIdx);
			cupertinoChunk.setStartTimecode(timestamp);
			cupertinoChunk.setCacheable(false);
			cupertinoChunk.setEncUrl(playlistKey);
			cupertinoChunk.setEncRepeaterBytes(repeaterBytes);

			cupertinoChunk.setStreamMode(streamMode);
			cupertinoChunk.setDuration(timestampE-timestamp);
			
			if (hasAudio)
				cupertinoChunk.setCodecInfoAudio(currentAudioCodecInfo);
			if (hasVideo)
				cupertinoChunk.setCodecInfoVideo(currentVideoCodecInfo);

			// The stream header is queued before any media, so it is the first block of the chunk;
			// appendHolderToChunk counts its type 18 as neither audio nor video.
			byte[] chunkHeader = buildChunkHeader(dvrPlayerAdapterContext, streamMode, currentVideoCodecId, currentAudioCodecId, timestamp);
			if (chunkHeader != null)
			{
				CupertinoTSHolder headerPacket = new CupertinoTSHolder(18, -1, chunkHeader, 0, chunkHeader.length, timestamp, timestamp * 90);
				queueHolder(cupertinoChunk, headerPacket, false);
			}
			
			DvrChunkToAMFPacketParser chunkParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
			{
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, streamOffset);
			}
			long audioPTSOffset90 = 0;

			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, streamOffset);
				UUIDDvrHeaderData headerInfo = chunkParser.extractHeaderInfo(audioChunk);
				if (headerInfo != null)
				{
					// The offset is the gap between the header's 90 kHz start and the millisecond
					// start times 90. With packetStart 1000 and packetStart90 90045 it is 45
					// ticks. Gaps beyond 180 ticks (2 ms) are dropped and treated as zero.
					long timecodeAdj = headerInfo.packetStart * 90;
					audioPTSOffset90 = headerInfo.packetStart90 - timecodeAdj;
					if (Math.abs(audioPTSOffset90) > 180)
						audioPTSOffset90 = 0;
				}
			}

			if (hasAudio)
			{
				// When the chunk's media info lacked the sample rate or samples per frame, they
				// are read from the first audio packet's header.
				if (audioPackets != null && (sampleFrequency == -1 || samplesPerPacket == -1))
				{
					// if mediainfo wasn't set, then extract from header.
					MediaCodecInfoAudio codecInfoAudio = extractAudioInfoFromPacket(currentAudioCodecId, audioPackets.get(0));
					if (codecInfoAudio != null)
					{
						sampleFrequency = codecInfoAudio.getAudioSampleFrequency();
						samplesPerPacket = codecInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}			

			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For audio codec id 2, the first parsed audio packet is dropped before merging.
				if (currentAudioCodecId == 2)
				{
					audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
			{
				packets.addAll(videoPackets);
			}

			// Collections.sort is stable, so an audio and a video packet with equal timecodes keep
			// audio first, because audio was added first.
			Collections.sort(packets, new PacketTimeComparator());

			CupertinoPacketHolder aph = null;
			int audioCount = 0;
			int lastSampleFrequency = -1;
			long lastPktSampleCount = 0;
			for (AMFPacket packet : packets)
			{
				int type = packet.getType();
				CupertinoPacketHolder ph = packetToHolder(packet);
				packet.setAbsTimecode(ph.getTimecode());
				// Audio packets are emitted only when both sample rate and samples per frame are
				// known; otherwise every audio packet is skipped.
				if (type == 8 && sampleFrequency > 0 && samplesPerPacket > 0)
				{
					
					long timecodeS = ph.getTimecode();
					long timecode90 = timecodeS * 90 + audioPTSOffset90;
					
					// For 44100 Hz and 1024 samples per frame, after a count of 44100 the next
					// count is 45124, about 1023 ms. If the packet time is within 1 ms of that,
					// its 90 kHz time becomes round(45124 * 90000 / 44100) = 92090. Otherwise the
					// count is resynchronized from the packet time.
					if (currentAudioCodecId == 2 || currentAudioCodecId == 10)
					{
						// keep audio timestamps on the sample grid while it stays within 1ms of the packet time
						if (lastSampleFrequency != -1 && lastSampleFrequency == sampleFrequency)
						{
							long nextPktSampleCount = lastPktSampleCount + samplesPerPacket;
							int delta = (int)Math.abs(Math.round(nextPktSampleCount * 1000.0 / lastSampleFrequency) - timecodeS);
							if (delta <= 1)
							{
								timecode90 = Math.round((double)(nextPktSampleCount * 90000L) / lastSampleFrequency);
								lastPktSampleCount = nextPktSampleCount;
							}
							else
							{
								lastPktSampleCount = Math.round((timecodeS * 90 + audioPTSOffset90) * lastSampleFrequency / 90000.0);
								timecode90 = timecodeS * 90 + audioPTSOffset90;
							}
						}
						else
						{
							// The first audio packet, or a packet after a rate change, only seeds
							// the sample count; its time comes straight from the packet timecode
							// plus the offset.
							lastSampleFrequency = sampleFrequency;
							lastPktSampleCount = Math.round((timecodeS * 90 + audioPTSOffset90) * lastSampleFrequency / 90000.0);
						}
					}
					
					ph.setTimecode90(timecode90);

					// An audio block takes its timecodes from its first packet.
					if (aph == null)
					{
						aph = new CupertinoPacketHolder();
						aph.setType(8);
						aph.setCodecInfo(currentAudioCodecInfo);
						aph.setTimecode(timecodeS);
						aph.setTimecode90(timecode90);
					}

					aph.addHolder(ph);
					// A block is converted as soon as it holds packetsPerBlock packets; a partial
					// block left at the end is flushed after the loop.
					if (aph.getHolders().size() == packetsPerBlock)
					{
						convertPacketHolder(cupertinoChunk, aph, streamMode);
						audioCount++;
						aph = null;
					}
				}
				else if (type == 9)
				{
					// Video packets are converted one at a time, each carrying the chunk's video
					// codec info.
					ph.setCodecInfo(currentVideoCodecInfo);
					convertPacketHolder(cupertinoChunk, ph, streamMode);
				}
			}

			if (aph != null)
			{
				convertPacketHolder(cupertinoChunk, aph, streamMode);
				audioCount++;
			}
			cupertinoChunk.setAudioCount(audioCount);

			// Flushes the last pending holder; because no holder follows, the encryptor is told
			// this is the final block.
			queueHolder(cupertinoChunk, null, true);

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars("", -42-9), logPrefix, (dvrStreamStore == null?FileChunk.replace(3- -27, ""):dvrStreamStore.getContextStr()), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));

			return cupertinoChunk;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(13*53, ""), logPrefix, (dvrStreamStore == null?FileChunk.replace(240/58, ""):dvrStreamStore.getContextStr())), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null for codec ids other than 10 and 2, for packets too short to hold a header, or
	 * when the header does not decode.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int currentCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio aRet = null;
		if (currentCodecId == 10)
		{
			AACFrame aacFrame = null;

			if (audioPacket.getSize() >= 4)
			{
				// The AAC configuration starts at byte 2, after the two FLV audio header bytes,
				// which is why at least 4 bytes are required.
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			}

			if (aacFrame != null)
			{
				byte[] aacCodecConfig = new byte[audioPacket.getSize() - 2];
				// Stores only the configuration bytes, without the two leading header bytes.
				System.arraycopy(audioPacket.getData(), 2, aacCodecConfig, 0, aacCodecConfig.length);
				aRet = new MediaCodecInfoAudio();
				aRet.setCodecId(10);
				aRet.setAudioObjectType(aacFrame.getProfileObjectType());
				aRet.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				aRet.setAudioChannels(aacFrame.getChannels());
				aRet.setAudioSampleFrequency(aacFrame.getSampleRate());
				aRet.setCodecConfig(aacCodecConfig);
			}
		}
		else if (currentCodecId == 2)
		{
			if (audioPacket.getSize() >= 5)
			{
				byte inHeaderData[] = new byte[4];
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// The four MP3 header bytes start after the one-byte FLV audio header, so at least
				// 5 bytes are required.
				System.arraycopy(audioPacket.getData(), 1, inHeaderData, 0, 4);

				int header = MP3BufferedDecoder.syncHeader((byte)0, inHeaderData, mp3HeaderData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
					// Mode 3 is the only one that yields a single channel; every other mode,
					// including unlisted values, gives two.
					int nChannels = 2;
					switch(mp3HeaderData.h_mode)
					{
						case 0: // stereo
							nChannels = 2;
							break;
						case 1: // joint stereo
							nChannels = 2;
							break;
						case 2: // dual channel
							nChannels = 2;
							break;
						case 3: // mono
							nChannels = 1;
							break;
					}

					aRet = new MediaCodecInfoAudio();
					aRet.setCodecId(2);
					aRet.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					aRet.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					aRet.setAudioChannels(nChannels);
					aRet.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}
		return aRet;
	}	
	
	/**
	 * Copies the packet's millisecond timecode and multiplies it by 90 for the 90 kHz clock, for
	 * example 1000 ms gives 90000. The codec id is read from the FLV header according to whether
	 * the packet is audio or video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecodeS = packet.getAbsTimecode();
		long timecode90 = timecodeS * 90;
		int type = packet.getType();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		
		int codecId = 0;
		if (type == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codecId = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codecId, isCodecConfig, timecodeS, timecode90);
		if (type == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return holder;
	}
	
	/**
	 * Mode 1 gets a TS header for the chunk's codecs, modes 2 and 3 get an audio ID3 tag header
	 * stamped with the 90 kHz start time, and other modes get no header.
	 */
	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext, int streamMode, int currentVideoCodecId, int currentAudioCodecId, long timestamp)
	{
		byte[] chunkHeader = null;
		if(streamMode==1)
		{
			if (dvrPlayerAdapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();
			chunkHeader = packetizer.getTSHeader(currentVideoCodecId, currentAudioCodecId);
		}
		else if(streamMode==3||streamMode==2)
		{
			chunkHeader = CupertinoTSPacketizer.getAudioID3TagHeader(timestamp*90);
		}
		return chunkHeader;
	}
	
	/**
	 * Each call writes the previous pending holder and parks the new one. The encryptor therefore
	 * learns, through holder == null, whether the block it is encrypting is the last one of the
	 * chunk.
	 */
	private final void queueHolder(LiveStreamPacketizerCupertinoChunk currentChunk, CupertinoTSHolder holder, boolean lastHolder)
	{
		if (pendingHolder != null)
		{ 
			synchronized(encryptLock)
			{ 
				// Only encryptors that report themselves as chunk encryptors change data here;
				// otherwise blocks are appended unchanged.
				if (encryptor != null && encryptor.isChunkEncryptor())
				{
					byte[] buf = pendingHolder.getBlock();
					int offset = pendingHolder.getOffset();
					int len = pendingHolder.getLen();
					
					byte[] encryptedBuf = null;
					try
					{
						encryptedBuf = encryptor.encryptChunk(buf, offset, len, (holder==null));
					}
					catch(Exception e)
					{
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 135/41), logPrefix, offset, len, e.getMessage()), e);
							encryptErrorCount++;
							e.printStackTrace();
						}
						pendingHolder = null;
						// The pending holder is dropped and the failure is rethrown, so
						// convertDvrChunks catches it and returns null for the whole chunk.
						throw new IllegalStateException(e);
					}
					// The encrypted bytes replace the holder's block entirely, with offset reset
					// to 0; a null result leaves the original bytes in place.
					if (encryptedBuf != null)
					{
						pendingHolder.setBlock(encryptedBuf);
						pendingHolder.setOffset(0);
						pendingHolder.setLen(encryptedBuf.length);
					}
				}
			}
			appendHolderToChunk(currentChunk, pendingHolder);
			pendingHolder = null;
		}
		pendingHolder = holder;
	}
	
	/**
	 * Audio and video holders update their counters, and key frames are also counted. The data
	 * size grows by the holder's source data length, not by the size of the block written.
	 */
	private final void appendHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] buf = holder.getBlock();
			switch (holder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			chunk.addBlock(buf, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Builds a new context from the DVR properties on every call, so property changes apply to the
	 * next playlist or chunk request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(props, appCtx);
	}	
}
