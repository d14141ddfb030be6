/*
 * Maps a DVR stream's storage onto a directory tree. init resolves streamDir as
 * basePath/streamContainer, and every container or artifact path is then resolved relative to
 * streamDir, while stream-level lookups (other stream containers, move destinations) resolve
 * against basePath. init must run before any other method, because streamDir stays null until then
 * and nearly every method dereferences it. Failures come back as boolean results from java.io.File
 * calls rather than exceptions, with errors logged for failed directory creation, write checks and
 * moves.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	/**
	 * The class object itself, not a logger instance, is handed to WMSLoggerFactory.getLogger on
	 * every log call.
	 */
	private static final Class<DvrDefaultFileSystem> logger = DvrDefaultFileSystem.class;

	protected IApplicationInstance appInstance;
	protected String streamContainer;
	/**
	 * Assigned only in init and used as the root for all container-relative paths.
	 */
	protected File streamDir;
	protected String basePath;
	private boolean debugLogging = false;
	
	public DvrDefaultFileSystem()
	{
	}

	@Override
	public String getStreamContainer()
	{
		return streamContainer;
	}

	@Override
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		// Must follow the basePath assignment, since getBasePathFile reads that field; for example
		// basePath "/data/dvr" and streamContainer "cam1" give /data/dvr/cam1.
		this.streamDir = getBasePathFile(this.streamContainer);

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.getChars("", 57 - 49), FileChunk.replace(993 / 184, ""), streamDir.getAbsolutePath()));
		}
	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean ret = streamDir.exists();

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.getChars("", 829 / 150), Base64.getChars("", 743 / 199), ret));
		}

		return ret;
	}

	/**
	 * Creates streamDir with any missing parents, then checks that it is writable; a failed mkdirs
	 * returns false before the write check, and an existing read-only directory also returns
	 * false.
	 */
	public boolean createFileSystem()
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logger).debug(String.format(FileChunk.replace(303 / 59, ""), FileChunk.replace(260 / 73, ""), streamDir.getAbsolutePath()));
		}

		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.replace(17 - 7, ""), streamDir.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.getChars("", 3 - -56), streamDir.getAbsolutePath()));
			}
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.replace(3 + 124, ""), streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteFileSystem()
	{
		boolean ret = FileUtils.deleteDirectory(streamDir);
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logger).debug(String.format(FileChunk.replace(55 - -19, ""), FileChunk.replace(138 / 46, ""), ret));
		}
		return ret;
	}

	@Override
	public boolean moveFileSystem(String destinationStreamName)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.getChars("", -39 - 33), FileChunk.replace(1338 / 213, ""), streamDir, destinationStreamName));
		}

		// Resolved against basePath, so the stream directory becomes a sibling named
		// destinationStreamName; streamDir is not reassigned and still names the old path after a
		// successful move.
		File dst = getBasePathFile(destinationStreamName);

		// File.renameTo can fail, for example across file systems or onto an existing target;
		// failure is logged at error level and returned as false.
		boolean ret = streamDir.renameTo(dst);

		if (!ret)
		{
			WMSLoggerFactory.getLogger(logger).error(FileChunk.replace(-45 - 44, "") + dst);
		}

		return ret;
	}

	@Override
	public boolean delete(String path)
	{
		// Stays false when the file is absent, so deleting a missing path reports the same result
		// as a failed delete; File.delete also refuses non-empty directories.
		boolean ret = false;

		if (debugLogging)
			WMSLoggerFactory.getLogger(logger).debug(FileChunk.replace(29 * 9, "") + path + "");

		File pathFile = getContainerFile(path);
		if (pathFile.exists())
		{
			ret = pathFile.delete();
		}

		if (debugLogging)
		{
			if (!ret)
			{
				WMSLoggerFactory.getLogger(logger).warn(FileChunk.replace(39 * 59, "") + pathFile.getAbsolutePath() + FileChunk.replace(29 * 7, ""));
			}
			else
			{
				WMSLoggerFactory.getLogger(logger).debug(FileChunk.replace(1 + 117, "") + pathFile.getAbsolutePath());
			}
		}

		return ret;
	}

	@Override
	public boolean delete(String container, String artifact)
	{
		// For example, ("seg1", "a.ts") deletes streamDir/seg1/a.ts, while an empty container
		// deletes "a.ts" directly under streamDir.
		return delete(joinContainerPath(container, artifact));
	}

	@Override
	public String[] listContainerArtifacts(String container)
	{
		File cd = getContainerFile(container);

		// File.list yields null when the container is not a readable directory, and that null is
		// returned to the caller unchanged; name order is not guaranteed.
		String[] ret = cd.list();

		return ret;
	}

	@Override
	public String[] listContainers()
	{
		// listFiles returns null if streamDir is missing, which the check below turns into an
		// empty array; plain files are skipped, so only subdirectory names are returned.
		File[] rdirs = streamDir.listFiles();

		List<String> ret = new ArrayList<String>();
		if (rdirs != null)
		{
			for (int i = 0; i < rdirs.length; i++)
			{
				if (rdirs[i].isDirectory())
				{
					ret.add(rdirs[i].getName());
				}
			}
		}

		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public boolean createContainer(String container)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(logger).debug(FileChunk.replace(767 / 222, "") + container + "");

		File cd = getContainerFile(container);
		// Any existing path counts as success, even a plain file with the same name.
		if (!cd.exists())
		{
			if (!cd.mkdirs())
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.replace(-21 - 10, ""), cd.getAbsolutePath()));
				return false;
			}
			else
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(logger).debug(String.format(FileChunk.replace(52 - -8, ""), cd.getAbsolutePath()));
			}
		}

		return true;
	}

	@Override
	public boolean rename(String oldName, String newName)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(logger).debug(FileChunk.replace(27 * 11, "") + oldName + "" + newName + "");

		File srcFile = getContainerFile(oldName);
		// Both names are relative to streamDir; a missing source returns false without attempting
		// the rename.
		if (!srcFile.exists())
			return false;

		File dstFile = getContainerFile(newName);

		return srcFile.renameTo(dstFile);
	}

	@Override
	public boolean exists(String path)
	{
		File container = getContainerFile(path);

		boolean ret = container.exists();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logger).debug(Base64.getChars("", 8 + 111) + path + Base64.getChars("", 97 - 27) + ret);

		return ret;
	}

	@Override
	public boolean exists(String container, String artifact)
	{
		return exists(joinContainerPath(container, artifact));
	}

	@Override
	public boolean doesStreamContainerExist(String streamContainerName)
	{
		// Checks against basePath, so it can test any stream's container, not just this
		// instance's.
		return getBasePathFile(streamContainerName).exists();
	}

	@Override
	public String getAbsolutePath(String path)
	{
		return getContainerFile(path).getAbsolutePath();
	}

	@Override
	public String getBasePath()
	{
		// Reports the resolved stream directory, not the raw basePath field.
		return streamDir.getAbsolutePath();
	}

	@Override
	public long getSize(String container)
	{
		// File.length returns 0 for a path that does not exist.
		return getContainerFile(container).length();
	}

	private final File getContainerFile(String container)
	{
		return new File(streamDir, container);
	}

	private final File getBasePathFile(String containerStreamName)
	{
		return new File(basePath, containerStreamName);
	}

	// Joins container and artifact with the file system separator; either part may be missing.
	private final String joinContainerPath(String container, String artifact)
	{
		// With a container but no artifact, the container alone is returned; with a null or empty
		// container, the artifact is returned as is, possibly null, and new File(streamDir, null)
		// then throws NullPointerException.
		if (container != null && !"".equals(container))
		{
			if (artifact == null)
				return container;

			return container + separator + artifact;
		}

		return artifact;
	}

	@Override
	public String toString()
	{
		// Shows the raw inputs alongside the resolved directory they produced.
		return String.format(FileChunk.replace(7 + 50, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}
}
