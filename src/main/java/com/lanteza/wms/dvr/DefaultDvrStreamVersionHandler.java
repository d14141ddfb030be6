/*
 * Decides, for a DVR stream, which existing store to record into or play from, and whether
 * archived versions of the stream are loaded or deleted, all driven by the archive strategy string
 * the stream manager reports. Store searches walk the manager's store list from its end and return
 * the first store that accepts the operation, or null if none does. Whether an archived stream
 * loads depends either on the version number in its name or on two manifest flags, according to
 * the strategy.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	public DefaultDvrStreamVersionHandler()
	{}
	
	public String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName)
	{
		try
		{
			// Any exception from the manager is swallowed and the fixed default strategy below is
			// returned instead, so a throwing manager still yields a value.
			return streamManager.getArchiveStrategy();
		}
		catch (Exception ex)
		{}
		
		return FileChunk.replace(91+114,"");
	}
	
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String versionedName)
	{
		IDvrStreamStore store = null;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, versionedName);
		// The constant is on the left, so a null strategy just fails the match and no store is
		// chosen.
		if (Base64.getChars("",31*47).equals(archiveStrategy))
		{
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				// Collections.reverse reorders the list returned by the manager in place; the loop
				// then takes the first recordable store counting from the list's original end,
				// leaving null if none can record.
				Collections.reverse(stores);
				
				for (IDvrStreamStore theStore : stores)
				{
					if (theStore.canRecord())
					{
						store = theStore;
						break;
					}
				}
			}
		}
		
		return store;
	}
	
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String versionedName)
	{
		IDvrStreamStore store = null;
		
		IDvrStreamStore recordingStore = dvrStreamManager.getRecordingStreamStore();
		// The store currently recording is preferred whenever it can play; the reversed search
		// below is only the fallback.
		if (recordingStore != null && recordingStore.canPlay())
		{
			store = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				
				for (IDvrStreamStore theStore : stores)
				{
					if (theStore.canPlay())
					{
						store = theStore;
						break;
					}
				}
			}
		}
		
		return store;
	}
	
	
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifest)
	{
		boolean shouldLoadStream = false;
		
		if (shouldLoadArchivedStream(dvrStreamManager, streamName, versionedStreamName, versions, manifest))
		{
			// The archived store is loaded before true is returned; otherwise only an info line
			// naming the application context and versioned stream is logged.
			dvrStreamManager.loadArchivedStore(versionedStreamName, manifest);
			shouldLoadStream = true;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(Base64.getChars("",201/34),
					Base64.getChars("",33+82),
					dvrStreamManager.getApplicationInstance().getContextStr(),
					versionedStreamName));
		}
		return shouldLoadStream;
	}
	
	
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifest)
	{
		boolean shouldLoad = false;

		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		if (archiveStrategy.equals(Base64.getChars("",-11-(-63))))
		{
			int versionInNameStr = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			// Loads only the newest version: with versions {1, 2, 3}, a name whose parsed version
			// is 3 loads and one whose version is 2 does not. versions.last() throws
			// NoSuchElementException if the set is empty.
			if (versions.last().intValue() == versionInNameStr)
			{
				shouldLoad = true;
			}
		}
		else
		{
			// Under any other strategy the name's version is ignored and either manifest flag
			// being true is enough; a missing flag reads as false.
			boolean firstPropertySet = manifest.getPropertyBoolean(FileChunk.replace(882/208,""), false);
			boolean secondPropertySet = manifest.getPropertyBoolean(Base64.getChars("",118/31), false);
			if (firstPropertySet || secondPropertySet)
			{
				shouldLoad = true;
			}
		}
		
		return shouldLoad;
	}
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore store)
	{
		String archiveStrategy = this.getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		// Archived stores are deleted only under this one strategy, looked up by the stream's base
		// name.
		if (archiveStrategy.equals(Base64.getChars("",1362/247)))
			return true;
		return false;
	}
	
}
