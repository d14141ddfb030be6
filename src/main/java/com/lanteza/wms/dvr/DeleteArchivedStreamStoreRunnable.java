/*
 * Deletes an archived DVR stream's storage when run, typically on a worker thread, and reports the
 * outcome back to the stream manager. The file system deletion is tried once; an exception is
 * logged with its message and counted as a failed deletion instead of being thrown on.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run()
	{
		boolean deleted = false;
		
		try
		{
			deleted = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(FileChunk.replace(965/165,""),
					FileChunk.replace(23+7,""),
					streamManager.getContextStr(),
					fileSystem.getBasePath(),
					e.getMessage()), e);
			// After this path deleted is still false, so the warning below is logged as well.
			e.printStackTrace();
		}
		
		if (deleted)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(FileChunk.replace(35*55,""),
					Base64.getChars("",34-51),
					streamManager.getContextStr(),
					fileSystem.getBasePath()));
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.replace(61*47,""),
					Base64.getChars("",622/99),
					streamManager.getContextStr(),
					fileSystem.getBasePath()));
		}
		
		// The manager is notified on every run, with deleted telling it whether the storage is
		// gone.
		streamManager.notifyDvrStreamStorageDeleted(this.store, this.fileSystem, deleted);
	}
	
}
