package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Owns all stream stores under one base stream name, and tracks which one records and which one
 * serves playback by default.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public IApplicationInstance getApplicationInstance();
	public boolean isActive();
	public void touch(long curTime);
	public String getStreamBaseName();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder dvrHolder);
	/**
	 * canRecord tells whether recording is possible at all; isRecording and isRecordingPaused tell
	 * the current state.
	 */
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore stopRecording();
	public void resetStream();
	/**
	 * Chunks arrive as one duration and one packet holder per media type, in video, audio, data
	 * order.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoPacket, int audioDuration, DvrPacketHolder audioPacket, int dataDuration, DvrPacketHolder dataPacket);
	public boolean storeOnMetadata(long frameTimecodeRaw, long frameTimecodeMs, AMFPacket amfdata);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void notifyTimeReset(IDvrStreamStore storeToReset, long newFrameTimecodeMs, long frameTimecodeRawDelta, TimeMapRecord record);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore deletedStore, IDvrFileSystem fileSystem, boolean stateOK);
	public void stateChange(String streamName, DvrStreamStoreState newState);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);
	public void addRepeaterHeartBeatItem();
	/**
	 * The repeater item calls fill the list passed in rather than returning a new one.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> groupItems);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> groupItems, long lastInboundSeqId);
}
