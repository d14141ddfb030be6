package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Chooses which existing store a versioned stream name reuses for recording or for playing, and
 * decides what happens to archived versions.
 */
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String versionedName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String versionedName);
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamName, String versionedStreamName, SortedSet<Integer> versions, DvrManifestHolder manifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore store);
}
