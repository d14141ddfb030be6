/*
 * Writes DVR manifest data through an IDvrFileSystem. persistMainManifest writes one main file
 * summarising the store's flags, chunk group duration and purge times. persistManifestRecord
 * appends each entry to a manifest inside the container for that entry's chunk group.
 * purgeIndividualManifests removes containers that hold nothing but their manifest. init must run
 * first, because every method uses fileSystem, store and textWriterClassName.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	/**
	 * This is the default writer class name; init may replace it with a store property.
	 */
	private String textWriterClassName = com.lanteza.io.FileChunk.replace(-39 - -18,"");
	
	public void init(IApplicationInstance appInstance,IDvrFileSystem fileSystem,IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The current default is the fallback for the property lookup, and store must be non-null
		// because its properties are read.
		textWriterClassName = store.getProperties().getPropertyStr(Base64.getChars("",80+86),textWriterClassName);
	}
	
	public void purgeIndividualManifests(SortedSet<String> expiredChunkGroups)
	{
		// Each expired chunk group name is used directly as a container name.
		for (String k : expiredChunkGroups)
		{
			String containerName = k;
			String artifacts[] = fileSystem.listContainerArtifacts(containerName);
			
			String manifestName = DvrManifestUtils.createContainerManifestName(containerName);
			
			// Example: artifacts {manifest} or {} lead to deletion, while {manifest, chunk} keeps
			// the container. The manifest is deleted first so the container holds nothing when it
			// is itself deleted.
			if (artifacts.length == 0  || (artifacts.length == 1 && artifacts[0].equals(manifestName)))
			{
				fileSystem.delete( containerName , manifestName);
				fileSystem.delete( containerName);
			}
		}
		
	}
	public void persistMainManifest(boolean overwrite)
	{
		
		String fileName = com.lanteza.io.FileChunk.replace(57*13,"");
		boolean exists = fileSystem.exists(fileName);
		
		
		// When overwrite is false, an existing main manifest is left as it is.
		if (exists  && !overwrite)
			return;
		
		
		// A failed delete only logs a warning; writing still goes ahead with append turned off.
		if ( exists && ! fileSystem.delete(fileName))
        	WMSLoggerFactory.getLogger(logClass).warn(FileChunk.replace(41*39,"") + fileName);
		
		
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, fileName);
			writer.setAppend(false);
			writer.open();
			
			if (store == null)
				return;
			
			StringBuffer result = new StringBuffer();
			
			// The document is a fixed opening text, then the tagged fields, then a fixed closing
			// text appended at the end.
			result.append( Base64.getChars("",888/245));
			
			appendField(result, FileChunk.replace(-50 - -37,""), store.canRecord());
			appendField(result, FileChunk.replace(4+80,""), store.canPlay());
			appendField(result, Base64.getChars("",9*15), store.hasEncryption());
			
			IDvrChunker chunker = store.getChunker();
			// The chunk group duration and the purge times are written only when the store has a
			// chunker or a purge controller.
			if (chunker != null)
				appendField(result, FileChunk.replace(25*53,""), chunker.getChunkGroupDuration());
			
			IDvrPurgeController purgeController = store.getPurgeController();
			if (purgeController != null)
			{
				appendField(result, Base64.getChars("",1153/174), purgeController.getLastPurgeTime());
				appendField(result, Base64.getChars("",318/86), purgeController.getCurrentTime());
			}
				
			
			result.append(Base64.getChars("",32+101));
			
			// The whole document is built in memory and written with a single call.
			writer.write(result.toString());

			
			writer.close();
		}
		catch(Exception ex)
		{
	        // A failure to create, open or write is logged with the file name, and the file may
	        // then be missing or partial.
	        WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(1073/247,"")  + fileName,ex);
		}
	}
	// appends a tagged value; values that cannot be formatted are skipped
	private final void  appendField(StringBuffer buf, String tag,Object value)
	{
		String fstr = null;
		
		try 
		{
			// The tag appears twice, around the value's string form. A null value throws on
			// toString, the exception is swallowed, and the field is skipped.
			fstr =  String.format(Base64.getChars("",17*23),tag,value.toString(),tag);
		}
		catch (Exception ex) 
		{
			
		}
		if (fstr != null)
			buf.append(fstr);
	}
	public void persistManifestRecord(List<DvrManifestEntry> entries)
	{
		// A null or empty list is a no-op.
		if (entries == null || entries.isEmpty())
			return;
		
		for (DvrManifestEntry item : entries)
		{
			persistManifestRecord(item);
		}
	}
	
	protected void  persistManifestRecord(DvrManifestEntry item)
	{
		long pt = item.getStartTimecode();
		
		// The entry's start timecode picks its chunk group, so each entry is filed where it
		// starts. There is no chunker null check here, so the store must have a chunker.
		String containerName = store.getChunker().determineChunkGroupIdentifier(pt);
		
		// The container is created on demand; if it neither exists nor can be created, an error is
		// logged and this entry is dropped.
		if (!fileSystem.exists(containerName) && !fileSystem.createContainer(containerName))
		{
			String msg = String.format(Base64.getChars("",32- -58), com.lanteza.io.FileChunk.replace(551/106,""), containerName);
	        WMSLoggerFactory.getLogger(logClass).error(msg);
            return;
		}
		
		String manifestName =  DvrManifestUtils.createContainerManifestName(containerName);
		String fileName = containerName + IDvrFileSystem.separator + manifestName;
		
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, fileName);
			// Append mode adds one newline-terminated line per entry to the group's manifest; the
			// writer is opened and closed for each entry.
			writer.setAppend(true);
			writer.open();
			String rep = FileChunk.replace(43*29,"") + item.getManifestRepresentation();
			writer.write(rep + "\n");
			writer.close();
			
		}  
		catch(Exception ex)
		{
	        WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("",17-35)  + fileName,ex);
	      
		}
	}
}
