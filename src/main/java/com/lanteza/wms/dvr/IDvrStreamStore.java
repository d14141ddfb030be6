package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One stored stream version with its manifest, file system, chunker and purge controller, plus its
 * record and play flags.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();
	public String getStreamName();
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public IDvrStreamManager getDvrManager();
	public WMSProperties getProperties();
	public IDvrManifest getManifest();
	public IDvrFileSystem getFileSystem();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	/**
	 * Takes one duration and one packet holder per media type, in video, audio, data order.
	 */
	public long storeChunks(int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets);
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet);
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public void purgeEntries(DvrManifestEntryRangeGroup ranges);
	/**
	 * Chunk and entry lookups take a media type and then select either by index or by timecode.
	 */
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrChunk getDvrChunkNearTime(int type, long timecode, long tolerance);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit);
	public long getClosestStartTime(int type, long timecode);
}
