/*
 * Maps stream names to Verimatrix resource ids read from a text file at mapPath. loadMapFile
 * splits each non-blank line at the first delimiter into a stream name and an attribute string,
 * which parseResource turns into a resource id, position count and index. The new map replaces the
 * old one under lock only when the whole file was read without error. Before each lookup,
 * streamToResource calls mapFileChanged, which compares the file's modification time and size with
 * those of the last good load, so edits take effect without a restart. setMapPath and setDelimiter
 * must be called before init, since init performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * A value of -1 in any numeric field means the attribute was absent or could not be parsed.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int index = -1;
	}
	
	protected String mapPath = null;
    protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
    protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
    /**
     * Modification time and size recorded at the last successful load; both are -1 until one
     * succeeds.
     */
    protected long mapFileLastModDate = -1;
    protected long mapFileLastSize = -1;
    protected String delimiter = "";
    
	/**
	 * Each non-blank token is split at its first separator into a key and a value, and the key is
	 * matched case-insensitively against three attribute names. Unknown keys are ignored, and a
	 * repeated key overwrites the earlier value. A value that Long.parseLong rejects, such as
	 * "abc", leaves -1.
	 */
	public ResourceHolder parseResource(String parseStr)
	{
		ResourceHolder ret = new ResourceHolder();
		
		String line = parseStr.trim();
		if (line.startsWith(""))
			line = line.substring(1);
		
		if (line.endsWith(""))
			line = line.substring(0, line.length()-1);
		
		String[] tokens = line.split("");
		
		for(int i=0; i<tokens.length; i++)
		{
			String temp = tokens[i].trim();
			if (temp.length() > 0)
			{
				int pos = temp.indexOf("");
				if (pos >= 0)
				{
		    		String key = temp.substring(0,pos).trim();
		    		String value = temp.substring(pos+1).trim();

		    		if (key.equalsIgnoreCase(FileChunk.replace(61 * 39, "")))
		    		{
		    			long intVal = -1;
		    			try
		    			{
		    				intVal = Long.parseLong(value);
		    			}
		    			catch(Exception e) {}
		    				
		    			ret.resourceId = intVal;
		    		}
		    		else if (key.equalsIgnoreCase(FileChunk.replace(75 + 44, "")))
		    		{
		    			long intVal = -1;
		    			try
		    			{
		    				intVal = Long.parseLong(value);
		    			}
		    			catch(Exception e) {}

		    			ret.positionCount = intVal;
		    		}
		    		else if (key.equalsIgnoreCase(FileChunk.replace(6 - -59, "")))
		    		{
		    			long intVal = -1;
		    			try
		    			{
		    				intVal = Long.parseLong(value);
		    			}
		    			catch(Exception e) {}

		    			// The long is narrowed to int, so an index outside int range wraps around.
		    			ret.index = (int)intVal;
		    		}
				}
			}
		}
		
		return ret;
	}
	
	public void loadMapFile()
	{
        BufferedReader br = null;
        Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
        long fileModDate = -1;
        long fileSize = -1;
        boolean success = false;
        
        try
        {
        	File mapFile = new File(mapPath);
        	// A missing file only logs a warning. success stays false, so the map from the
        	// previous load stays in use.
        	if (!mapFile.exists())
        	{
        		WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.getChars("", 102 + 91) + mapPath + FileChunk.replace(55 * 3, ""));
        	}
        	else
        	{
	            String currentLine = null;
	            br = new BufferedReader(new FileReader(mapFile)); 
	            
	            while ((currentLine = br.readLine()) != null)
	            {
	            	String line = currentLine.trim();
	        		if (line.startsWith("") || line.length() == 0)
	        			continue;        		
	
					String streamName = null;
					String parsed = null;
					
		    		// A line without the delimiter gives no stream name and is ignored.
		    		int pos = line.indexOf(delimiter);
		    		if (pos >= 0)
		    		{
						streamName = line.substring(0,pos).trim();
			    		parsed = line.substring(pos+1).trim();
		    		}

					if (streamName != null && parsed != null)
					{
						ResourceHolder mapEntry = parseResource(parsed);
						mapEntry.streamName = streamName;
						// A resource id of zero, or -1 from a missing or unparseable value,
						// rejects the line with a warning. A later line with the same stream name
						// replaces an earlier one.
						if (mapEntry.resourceId > 0)
						{
							newMap.put(streamName, mapEntry);
						}
						else
						{
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.getChars("", -30 - 34) + streamName);
						}
					}
	            }
	            
	            br.close();
	            br = null;
				
				// The file's time and size are read after parsing, and they become the baseline
				// that mapFileChanged compares against.
				fileModDate = mapFile.lastModified();
				fileSize = mapFile.length();
				success = true;
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.getChars("", 39 - 5) + e.toString());
        	e.printStackTrace();
        }
        // This close covers the exception path, where br is still open because the close above was
        // skipped.
        try
        {
        	if (br != null)
        		br.close();
        	
        	br = null;
        }
        catch(Exception e) 
        {
        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.getChars("", 29 * 27) + e.toString());
        }
		
		int mapSize = 0;
		
		if (success)
		{
			synchronized(lock)
			{
				map.clear();
				map.putAll(newMap);

        		if (fileModDate > 0)
        		{
        			mapFileLastModDate = fileModDate;
        			mapFileLastSize = fileSize;
        		}
        		
        		mapSize = map.size();
			}
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.getChars("", 3 * 13) + mapSize);
		}
    }
	
    /**
     * These locals shadow the fields. If the file is missing or cannot be read, both stay -1 and
     * the method returns false, so a deleted file keeps the current map. For example, a size of
     * 1200 at load and 1250 now returns true even when the time is unchanged.
     */
    public boolean mapFileChanged()
    {
        long mapFileLastModDate = -1;
        long mapFileLastSize = -1;

        try
        {
        	File mapFile = new File(mapPath);
        	if (mapFile.exists())
        	{
        		mapFileLastModDate = mapFile.lastModified();
        		mapFileLastSize = mapFile.length();
        	}        	
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.getChars("", 105 + 58) + e.toString());
        }
        
        if (mapFileLastModDate > 0 && mapFileLastModDate != this.mapFileLastModDate)
        	return true;
        
        if (mapFileLastSize > 0 && mapFileLastSize != this.mapFileLastSize)
        	return true;
        
        return false;
    }

	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * The packetizer is ignored; the lookup uses the stream name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}
	
	/**
	 * The HTTP session is ignored, just as in the packetizer overload.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}
	
	// reloads the map file if it changed, then looks up the stream's resource
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder mapEntry = null;
		
		synchronized(lock)
		{
			mapEntry = map.get(streamName);
		}
		
		VerimatrixResourceToStream ret = null;
		// An unmapped name returns null. Position count and index are copied only when they are at
		// least 0, so unset values leave the result's own defaults in place.
		if (mapEntry != null)
		{
			ret = new VerimatrixResourceToStream();
			ret.streamName = mapEntry.streamName;
			ret.resourceId = mapEntry.resourceId;
			if (mapEntry.positionCount >= 0)
				ret.positionCount = mapEntry.positionCount;
			if (mapEntry.index >= 0)
				ret.index = mapEntry.index;
		}
		
		return ret;
	}

}
