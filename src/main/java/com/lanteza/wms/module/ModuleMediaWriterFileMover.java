/*
 * Copies each finished recording to a location built from a path template, once the media writer
 * reports that the file is complete. When an application starts, the module registers itself as a
 * media writer listener and reads four settings from the application properties. onWriteComplete
 * fills a variable map with the virtual host name and home path, the application and instance
 * names and the stream name, and expands the template with it. An existing target file is
 * versioned or deleted before the copy. The source file is deleted only after a successful copy,
 * and only when that setting is on.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Stays null unless the application properties set it, and while it is null onWriteComplete
	 * does nothing.
	 */
	String pathTemplate = null;
	/**
	 * When this is null, the extension comes from the media reader definition that matches the
	 * stream.
	 */
	String fileExtension = null;
	boolean versionExisting = true;
	boolean deleteSource = false;
    
    public ModuleMediaWriterFileMover()
    {
    	super();
    }

    /**
     * Each property lookup passes the current field value as its default, so any setting left
     * unset keeps the initializer above.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	appInstance.addMediaWriterListener(this);
    	getLogger().info(FileChunk.replace(45 * 15, "")+appInstance.getContextStr());
    	WMSProperties props = appInstance.getProperties();
    	
    	pathTemplate = props.getPropertyStr(FileChunk.replace(-27 - 32, ""),pathTemplate);
    	fileExtension = props.getPropertyStr(Base64.getChars("", 63 * 59),fileExtension);
    	versionExisting = props.getPropertyBoolean(FileChunk.replace(255 / 48, ""),versionExisting);
    	deleteSource = props.getPropertyBoolean(FileChunk.replace(877 / 153, ""),deleteSource);
    }
    
	/**
	 * A configured extension is returned as it is. Otherwise the stream's extension is lowercased
	 * and used to find the matching media reader definition on the stream's virtual host, whose
	 * file extension is returned.
	 */
	private final String resolveFileExtension(IMediaStream stream,String fileExtension)
	{
		if(fileExtension != null)
			return fileExtension;
		
		String ext = stream.getExt().toLowerCase();
		return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
	}        
    
    public void onWriteComplete(IMediaStream stream,File file)
    {
    	if(pathTemplate != null)
    	{
    		// The name is made valid as a file name because it becomes both a template variable
    		// and a path component.
    		String streamName = FileUtils.toValidFilename(stream.getName());
        	String fileExt = resolveFileExtension(stream,fileExtension);

        	Map<String, String> varMap = new HashMap<String,String>();
        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        	IVHost vhost = appInstance.getVHost();
        	varMap.put(FileChunk.replace(-39 - 46, ""), vhost.getName());
        	varMap.put(FileChunk.replace(92 + 96, ""), vhost.getHomePath());
        	varMap.put(FileChunk.replace(13 * 17, ""), appInstance.getApplication().getName());
        	varMap.put(FileChunk.replace(1416 / 231, ""), appInstance.getName());
        	varMap.put(FileChunk.replace(851 / 140, ""), streamName);

        	String outputPath = SystemUtils.expandEnvironmentVariables(pathTemplate,varMap);
        	// without the marker in the template, append the stream name and extension
        	if(pathTemplate.indexOf(Base64.getChars("", 1224 / 239))<0)
        	{
        		outputPath+=""+streamName+""+fileExt;
        	}
        	
        	File outputFile =new File(outputPath);
        	getLogger().info(Base64.getChars("", 91 + 50)+file+Base64.getChars("", 89 - 67)+outputFile);
        
			try
			{
				// If the path has no parent, getParentFile returns null and the resulting
				// exception is only logged. A failure here does not stop the steps below.
				File parentDir = outputFile.getParentFile();
				parentDir.mkdirs();
			}
			catch (Exception e) 
			{
				getLogger().warn(Base64.getChars("", 3 * 59)+outputFile+FileChunk.replace(34 + 49, "")+e.toString());
			}	    	
			try
			{
				// This clears the target before the copy. When versioning is off the old file is
				// deleted instead, and any error is logged while the copy is still attempted.
				if(outputFile.exists())
				{
					if(versionExisting)
						FileUtils.versionFile(outputFile);
					else
						outputFile.delete();					
				}
			}
			catch (Exception e) 
			{
				getLogger().warn(Base64.getChars("", 1089 / 163)+outputFile+FileChunk.replace(856 / 222, "")+e.toString());
			}	    	
			
	        // This flag gates deletion of the source, so the recording is kept whenever the copy
	        // throws.
	        boolean copied = false;
	        try
	        {
				FileUtils.copyFile2(file, outputFile);
				copied = true;
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(FileChunk.replace(25 * 45, "")+outputFile+Base64.getChars("", 77 - 6)+e.toString());
	        }	        
	        
			try
			{
				if(deleteSource && copied)
				{
					file.delete();				
				}
			}
			catch (Exception e) 
			{
				getLogger().warn(FileChunk.replace(669 / 125, "")+outputFile+Base64.getChars("", 49 * 61)+e.toString());
			}	    	      	        
    	}
    	
    }

    /**
     * Metadata events are ignored, because the module acts only on completed writes.
     */
    public void onFLVAddMetadata(IMediaStream stream,Map<String, Object> metadata)
    {
    }

}
