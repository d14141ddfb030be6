package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
    protected FileReader fileReader = null;

    
  	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
    	this.appInstance = appInstance;
    	this.stream = stream;
    	this.basePath = basePath;
        this.mediaName = mediaName;
        this.file = new File(basePath,mediaName);
        this.fullPath = this.file.getAbsolutePath();
    }

	public void open() throws IOException {
        synchronized(fileLock)
        {
            if (fileReader != null)
            	close();
            fileReader = new FileReader(file);
        }
	}

	public int read(char[] cbuf, int off, int len) throws IOException 
	{
        synchronized(fileLock)
        {
            if (fileReader == null)
            	return 0;
            return fileReader.read(cbuf, off, len);
        }
	}
	
	public boolean ready() throws IOException 
	{
        synchronized(fileLock)
        {
            if (fileReader == null)
            	return false;
            return fileReader.ready();
        }
	}
	
	public void close() throws IOException {
        synchronized(fileLock)
        {
            if (fileReader != null)
            	fileReader.close();
            fileReader = null;
        }
	}
	public boolean isOpen() {
		boolean isOpen = false;
        
        synchronized(fileLock)
        {
        	isOpen = (fileReader != null);
        }

        return isOpen;
	}
	
    public String getBasePath()
    {
        return basePath;
    }
    public String getMediaName()
    {
        return mediaName;
    }
        
    public boolean exists()
    {
    	return file.exists();
    }
    public long lastModified()
    {
        try {
            return file.lastModified();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", -27-7)+e.toString());
        }
		return 0L;
    }
    public long length()
    {
        try {
            return file.length();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 7*27)+e.toString());
        }
		return 0L;
    }
	public String getPath()
	{
		return fullPath;
	}
}
