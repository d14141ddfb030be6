package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Stores DVR artifacts under a base path, grouped into named containers. An artifact is addressed
 * either by path or by container and name.
 */
public interface IDvrFileSystem
{
	/**
	 * Separator used in store paths, whatever the host platform.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getStreamContainer();
	public String getBasePath();
	public String getAbsolutePath(String path);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String destinationStreamName);
	public boolean doesStreamContainerExist(String streamContainerName);
	public String[] listContainers();
	public String[] listContainerArtifacts(String container);
	public boolean createContainer(String container);
	public boolean rename(String oldName, String newName);
	public boolean exists(String path);
	public boolean exists(String container, String artifact);
	public boolean delete(String path);
	public boolean delete(String container, String artifact);
	public long getSize(String path);
}
