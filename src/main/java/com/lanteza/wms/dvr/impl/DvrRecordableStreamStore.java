/*
 * Provides a stream store that can both record and play. It keeps chunks in a per-stream container
 * named from the application context and the normalized stream name. The file system and manifest
 * writer are created lazily, once. An optional interceptor, chosen by a property at init, can stop
 * chunks from being stored. Recording stops once the manifest's recorded duration passes the
 * configured maximum by more than 10%. Purging deletes each chunk artifact and then the individual
 * manifests of every container those chunks came from.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> ownClass = DvrRecordableStreamStore.class;
	
	protected String streamContainer;
	
	protected boolean storageSystemInitialized;
	
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	/**
	 * The stream container is fixed here from the application instance reached through dvrManager,
	 * which the superclass constructor sets.
	 */
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;
		
		IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
		streamContainer = initStreamContainer(appInstance, streamName);
	}
	
	/**
	 * Returns -1 without storing when an interceptor is set and rejects the chunks; otherwise the
	 * base class stores them.
	 */
	@Override
	public long storeChunks(int vDuration, DvrPacketHolder video, int aDuration, DvrPacketHolder audio, int dDuration, DvrPacketHolder data)
	{
		IDvrChunkInterceptorDelegate interceptor = this.chunkInterceptor;
		if (interceptor != null)
		{
			if (!interceptor.shouldStoreChunk(vDuration, video, aDuration, audio, dDuration, data))
			{
				return -1;
			}
		}
		return super.storeChunks(vDuration, video, aDuration, audio, dDuration, data);
	}

	@Override
	public void init()
	{
		super.init();
		
		// The interceptor is created only when this property names a non-empty class, and it is
		// bound to this store.
		String chunkInterceptorClass = super.properties.getPropertyStr(FileChunk.replace(21 - -54, ""), "");
		if (!StringUtils.isEmpty(chunkInterceptorClass))
		{
			chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorClass);
		}
		
	}
	
	/**
	 * Runs at most once, guarded by the flag. The file system is created before the manifest
	 * writer because the writer is given it. The flag is set even when createFileSystem fails;
	 * that failure is only logged.
	 */
	protected void initializeStorageSystem()
	{
		if (!this.storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);
			
			if(!super.fileSystem.doesFileSystemExist())
			{
				boolean bMade = super.fileSystem.createFileSystem();
				if(!bMade)
				{
					String msg = String.format(FileChunk.replace(-45 - -24, ""), Base64.getChars("", 89 + 95), getContextStr (), super.fileSystem);
					WMSLoggerFactory.getLogger(ownClass).error(msg);
				}
			}
			
			this.storageSystemInitialized = true;
		}
		return;
	}
	
	protected void stopIfMaximumRecordingReached()
	{
		// 8: audio, 9: video
		int type = 8;
		if(hasVideo())
			type = 9;

		if (super.manifest == null)
			return;
		
		// Audio duration is used only for streams without video.
		long recordedDuration = super.manifest.getRecordedDuration(type);
		
		// A max of 0 or less disables the check. Example: 3600 s allows up to 3600 × 1000 × 1.1 =
		// 3,960,000 ms before recording stops.
		if (super.maxRecordingLengthSeconds>0 && recordedDuration > 1000 * super.maxRecordingLengthSeconds * 1.1) // 10% give and take
		{ 
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.replace(162 / 51, ""), getContextStr (), super.maxRecordingLengthSeconds));
			stopRecording();
		}
	}
	
	protected void initPurgeController()
	{
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}

	protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
	{
		// Example: context "app/inst" gives "app/inst" + separator + the normalized name.
		String containerStamp = normalizeStreamName(streamName);
		return appInstance.getContextStr() + IDvrFileSystem.separator + containerStamp;
	}
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
		IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
		
		// Reads the chunk back from the path recorded in the manifest entry's artifact.
		chunk = DvrChunkReaderUtils.retrieveChunk(this, appInstance, chunkArtifact.getPath());
		return chunk;
	}
	
	@Override
	public void createManifest()
	{
		// The manifest is built with whatever manifestWriter is set at this moment, then
		// initialized and flagged as loaded.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
		return;
	}
	
	/**
	 * Adds each distinct chunk container to the sorted set. A null collection adds nothing.
	 */
	protected void getUniqueContainerSet(SortedSet<String> containers, Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
		{
			return;
		}
		
		for (DvrManifestEntry entry : entries)
		{
			addUniqueContainer(containers, entry);
		}
		
		return;
	}
	
	/**
	 * Skips null entries, entries that are not chunk entries, and chunk entries without an
	 * artifact.
	 */
	protected void addUniqueContainer(SortedSet<String> containers, DvrManifestEntry entry)
	{
		if (entry == null)
		{
			return;
		}
		
		if(!(entry instanceof DvrManifestChunkEntry))
		{
			return;			
		}

		DvrChunkArtifact chunkArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
		if (chunkArtifact == null)
		{
			return;
		}
		
		containers.add(chunkArtifact.container);
		return;
	}
	
	/**
	 * Does nothing for null or empty input or when no file system exists. Containers are gathered
	 * before deleting, so their individual manifests can be purged once the chunk files are gone.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		if (entries == null)
		{
			return;
		}
		
		if (entries.isEmpty())
		{
			return;
		}
		
		if(super.fileSystem == null)
			return;
		
		SortedSet<String> containers = new TreeSet<String>();
		getUniqueContainerSet(containers, entries);
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
			{
				continue;
			}
			
			if(!(entry instanceof DvrManifestChunkEntry))
				continue;
			
			DvrChunkArtifact chunkArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			super.fileSystem.delete(chunkArtifact.getPath());
		}
		
		super.manifestWriter.purgeIndividualManifests(containers);
		
		return;
	}
}
