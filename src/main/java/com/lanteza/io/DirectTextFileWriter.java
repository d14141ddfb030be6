package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;

	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
    protected FileWriter fileWriter = null;
    protected boolean append=false;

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
            if (fileWriter != null)
            	close();
            fileWriter = new FileWriter(file.getAbsolutePath(),append);
        }
	}

	public void close() throws IOException {
        synchronized(fileLock)
        {
            if (fileWriter != null)
            	fileWriter.close();
            fileWriter = null;
        }
	}
	public boolean isOpen() {
		boolean isOpen = false;
        
        synchronized(fileLock)
        {
        	isOpen = (fileWriter != null);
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
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 156/45)+e.toString());
        }
		return 0L;
    }
    public long length()
    {
        try {
            return file.length();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 551/90)+e.toString());
        }
		return 0L;
    }
	public String getPath()
	{
		return fullPath;
	}
	public void write(byte[] buffer, int offset, int length) {
	}
	public boolean isAppend() {
		return append;
	}
	public void setAppend(boolean append) {
		this.append = append;
	}
	public void write(char[] cbuf) throws IOException 
	{
		write(cbuf,0,cbuf.length);
	}
	public void write(char[] cbuf, int off, int len) throws IOException		
	{
		try {
            synchronized(fileLock)
            {
                if (fileWriter !=null)
                	fileWriter.write(cbuf, off, len);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 5- -3)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public void write(String s) throws IOException
	{
		write(s,0,s.length());
	}
	
	@Override
	public void write(String s, int off, int len) throws IOException
	{
		try {
            synchronized(fileLock)
            {
                if (fileWriter !=null)
                	fileWriter.write(s,off, len);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 302/65)+e.toString());
			e.printStackTrace();
		}
	}

}
