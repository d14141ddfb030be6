/*
 * Defines a DVR stream store that plays but does not record. Its constructor clears the recording
 * flags, and each of the four recording control methods logs a warning with the stream context and
 * returns false. The storage, purge and artifact-removal hooks do nothing, and chunk retrieval
 * returns null. The only state it builds itself is the DvrRepeaterManifest that createManifest
 * creates and initializes.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		// These flags are set after super() returns, so they replace whatever the base constructor
		// left.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}
	
	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
	}

	protected void initPurgeController()
	{	
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// Returns null for every entry, so this store supplies no chunk data through this hook.
		return null;
	}

	public void createManifest()
	{
		// The manifest is given this store as its owner and is initialized before createManifest
		// returns.
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
	}

	public void setIsLive(boolean isLive)
	{
		// This is the one live-state setter here; the constructor starts the store as not live.
		this.isLive = isLive;
	}

	public boolean startRecording()
	{
		// Recording is refused in every state; getContextStr() adds the stream context to the
		// warning.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-10 - -37, ""), Base64.getChars("", 36 - -3), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(-58 - 4, ""), Base64.getChars("", 911 / 232), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(57 * 9, ""), FileChunk.replace(458 / 92, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.replace(318 / 67, ""), Base64.getChars("", 455 / 72), getContextStr()));
		return false;
	}
}
