/*
 * Finds archived DVR recordings for one stream under the storage directory and loads them back
 * into the stream manager. init must run first: it copies the stream name, application instance,
 * version handler, storage directory and file system class from the manager.
 * loadArchivedRecordings calls discoverStreams, which lists the containers, groups their versions
 * by base name and renames unusable containers aside. It then passes each version set to
 * loadStreamVersions. That method reads one manifest per version and hands it to the version
 * handler, and then reassigns the manager's recording store and default streaming store from that
 * handler.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

	/**
	 * The manager given to init; version handlers receive it and store assignments are written
	 * back to it.
	 */
	protected IDvrStreamManager 			dvrMgr;
	protected IApplicationInstance 			appInstance;
	protected String 						streamName;

	protected IDvrStreamVersionHandler 		streamVersionHandler;

	/**
	 * Read each time a file system is created, so a value set through setDvrStorageDirectory after
	 * init applies to later discovery and loading.
	 */
	protected String 						dvrStorageDir;
	protected String 						fileSystemClass;

	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		
		streamVersionHandler = dvrMgr.getStreamVersionHandler();

		dvrStorageDir = dvrMgr.getDvrStorageDir();
		fileSystemClass = dvrMgr.getDvrFileSystemClass();
		
	}
	
	/**
	 * A missing storage location is only logged as a warning, and discovery still runs after it.
	 */
	public void loadArchivedRecordings()
	{
		if (!doesStorageLocationExists())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(31 * 43, ""), Base64.getChars("", 12 + 54), appInstance.getContextStr(), getDvrStorageDirectory()));

		// The map is a TreeMap, so base names are visited in sorted order.
		SortedMap<String, SortedSet<Integer>> discoveredStreams = discoverStreams();
		for (Map.Entry<String, SortedSet<Integer>> entry : discoveredStreams.entrySet())
		{
			String baseStreamName = entry.getKey();
			SortedSet<Integer> versions = entry.getValue();
			// The default shouldLoadStream accepts everything; a subclass can override it to skip
			// a base name.
			if (!shouldLoadStream(baseStreamName, versions))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(376 / 123, ""), FileChunk.replace(59 - 32, ""), appInstance.getContextStr(), baseStreamName));
				continue;
			}

			// loadStreamVersions builds container names from the streamName field, so only the
			// version set is passed on here.
			loadStreamVersions(versions);
		}
	}

	/**
	 * Builds a file system rooted at the storage directory and checks that its root exists; a null
	 * file system from the factory counts as absent.
	 */
	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if (fileSystem == null)
			return false;

		return fileSystem.exists("");
	}

	/**
	 * The set is ascending, so version 1 is handed to the handler before version 2. Rejected
	 * versions and versions whose manifest cannot be read are skipped with a log entry, and the
	 * loop goes on.
	 */
	protected void loadStreamVersions(SortedSet<Integer> sortedSet)
	{
		// Load the archived versions starting from the oldest version.
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
		for(Integer version : sortedSet)
		{
			if (!shouldLoadStreamVersion(streamName, version, sortedSet))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.replace(47 - 31, ""), Base64.getChars("", 23 + 29), appInstance.getContextStr(), streamName, version));
				continue;
			}

			String versionedStreamName = streamName + "" + version;
			DvrManifestHolder manifest = loadManifest(versionedStreamName);
			if (manifest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 21 * 17), Base64.getChars("", 5 * 7), appInstance.getContextStr(), streamName, version));
				continue;
			}
			
			// The whole version set is passed along with the single manifest, so the handler can
			// see the sibling versions.
			versionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, sortedSet, manifest);
		}

		// if streamStores exist, then we have an archive -- ensure that that it is mapped to the default streaming store
		if (!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
		{
			// determine and assign the existing recording store
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore recordingStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}

			IDvrStreamStore defaultStreamingStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (defaultStreamingStore != null)
				dvrMgr.setDefaultStreamingStore(defaultStreamingStore);
		}

	}

	/**
	 * Hook for subclasses; this implementation never filters.
	 */
	@Override
	public boolean shouldLoadStream(String baseStreamName, SortedSet<Integer> versions)
	{
		return true;
	}

	@Override
	public boolean shouldLoadStreamVersion(String baseStreamName, Integer version, SortedSet<Integer> versions)
	{
		return true;
	}

	/**
	 * Returns an empty map when the listing is null or empty. A container is kept only if it
	 * passes the name check, has a manifest and parses into a base name and a non-negative
	 * version. Any container that fails one of these checks is moved aside through
	 * handleBadDvrFolder. Duplicate versions collapse because each base name maps to a TreeSet.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> archivedVersions = new TreeMap<String, SortedSet<Integer>>();

		String contextStr = appInstance.getContextStr();
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);

		String[] files = fileSystem.listContainers();
		if (files == null || files.length <= 0)
			return archivedVersions;

		for(String containerName : files)
		{
			// does this container match the request stream base name?
			if (!isValidStreamStoreName(streamName, containerName))
				continue;

			// does this store contain a valid manifest file?
			String streamBaseName = null;
			// Uses the same -1 failure value as parseVersionedStreamForVersion, so a container
			// whose version parses as negative is treated as bad.
			int version = -1;

			boolean renameFailedDirectory = false;
			String manifest = contextStr + "" + containerName + "" + FileChunk.replace(80 + 43, "");
			if (!fileSystem.doesStreamContainerExist(manifest))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(-34 - -25, ""), FileChunk.replace(88 + 124, ""), contextStr, containerName));
				renameFailedDirectory = true;
			}
			else
			{
				// seems to be a valid folder -- lets look for a valid stream name
				streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(containerName);
				if (streamBaseName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars("", 892 / 235), FileChunk.replace(15 * 9, ""), contextStr, containerName));
					renameFailedDirectory = true;
				}
				else
				{

					// For example, a container named "cam.7" yields version 7, while "cam.-2"
					// yields -2 and is rejected by the check below.
					version = DvrStreamManagerUtils.parseVersionedStreamForVersion(containerName);
					if (version < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.replace(-66 - 42, ""), FileChunk.replace(63 + 76, ""), contextStr, containerName));
						renameFailedDirectory = true;
					}
				}
			}

			if (renameFailedDirectory)
			{
				handleBadDvrFolder(fileSystem, contextStr, containerName);
				continue;
			}

			// The set for a base name is created the first time that name is seen.
			if (!archivedVersions.containsKey(streamBaseName))
				archivedVersions.put(streamBaseName, new TreeSet<Integer>());

			archivedVersions.get(streamBaseName).add(version);
		}

		return archivedVersions;
	}

	/**
	 * Rejects any container that does not start with the stream name, then tests the text after
	 * the last separator against a pattern.
	 */
	protected boolean isValidStreamStoreName(String streamName, String containerName)
	{
		if (!containerName.startsWith(streamName+""))
			return false;

		int lastDot = containerName.lastIndexOf("");
		if (lastDot == -1)
			return false;

		return containerName.substring(lastDot+1).matches(Base64.getChars("", 58 - -39));
	}

	/**
	 * Picks an unused destination name, logs the move and renames the container. A failed rename
	 * is only logged, and the container stays where it was.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String containerName)
	{
		// move the directory out of the way under a new name
		String destFolder = determineNewBadFolderName(fileSystem, containerName);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars("", 47 * 29), FileChunk.replace(37 * 7, ""), contextStr, containerName, destFolder));

		boolean success = fileSystem.rename(containerName, destFolder);
		if (!success)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.replace(88 + 101, ""), Base64.getChars("", 57 * 3), contextStr, containerName, destFolder));

	}

	/**
	 * Tries the plain suffixed name first, then appends a counter starting at 0 until a name is
	 * free. For example, if the first two candidate names exist, the name ending in 1 is returned.
	 * The loop ends only when a free name is found.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String containerName)
	{
		String newName = containerName + Base64.getChars("", 5 * 5);
		if (!fileSystem.exists(newName))
			return newName;

		// file exists, append a number value
		int num = 0;
		while(true)
		{
			newName = containerName + FileChunk.replace(-35 - 55, "") + num;
			if (!fileSystem.exists(newName))
				return newName;

			num++;
		}

	}

	/**
	 * Roots a file system at the context path plus the versioned stream name and lets the primary
	 * manifest parser read it; a null manifest is returned unchanged, and the caller skips that
	 * version.
	 */
	private final DvrManifestHolder loadManifest(String versionedStreamName)
	{
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + versionedStreamName );
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);

		DvrManifestHolder manifest = manifestParser.retrieveManifest();
		if (manifest != null)
		{
			manifest.getPropertyBoolean(FileChunk.replace(33 * 3, ""), false);
			manifest.getPropertyBoolean(Base64.getChars("", 34 + 99), false);
		}
		
		return manifest;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	@Override
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	@Override
	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}

}
