package com.lanteza.wms.dvr;

import java.util.SortedSet;

/**
 * Loads archived recordings from storage; the shouldLoad checks receive every known version of a
 * base stream name.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public boolean shouldLoadStream(String baseStreamName, SortedSet<Integer> versions);
	public boolean shouldLoadStreamVersion(String baseStreamName, Integer version, SortedSet<Integer> versions);
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}
