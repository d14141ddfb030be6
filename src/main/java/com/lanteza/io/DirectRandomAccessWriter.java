package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
    private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    protected File file = null;
    protected RandomAccessFile randomFile = null;
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter=null;
	protected IOPerformanceCounter clientIOPerformanceCounter=null;
	
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
    	this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        this.file = appInstance.getStreamFileMapper().streamToFileForWrite(stream, mediaName, mediaExtension, stream.getQueryStr());
        this.fullPath = this.file.getAbsolutePath();
    }

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 1010/234)+e.toString());
		}

		return 0;
	}
	public void seek(long pos)
	{
		try
		{
			if (pos < 0)
				pos = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String seekStr = FileChunk.replace(98+36, "");
				
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement stack[] = ex.getStackTrace();
					if (stack != null && stack.length > 0)
						seekStr = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+"";
					seekStr = ex.toString()+Base64.getChars("", 355/104)+seekStr+"";
				}
				
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 21*55)+mediaName+""+seekStr+FileChunk.replace(902/137, "")+e.toString());
				e.printStackTrace();
				sentSeekError=true;
			}
		}
	}
	
	public void write(byte[] buf, int off, int nBytes)
	{
		try {
            synchronized(randomFileLock)
            {
                if (randomFile !=null)
                    randomFile.write(buf, off, nBytes);
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 755/197)+e.toString());
		}
	}

	public void open() throws IOException {
        synchronized(randomFileLock)
        {
            if (randomFile != null)
            	close();
        	randomFile = new RandomAccessFile(new File(fullPath),Base64.getChars("", -51-53));
        }
	}
	public void close() throws IOException {
        synchronized(randomFileLock)
        {
            if (randomFile != null)
                randomFile.close();
            randomFile = null;
        }
	}
	public boolean isOpen() {
		boolean isOpen = false;
        
        synchronized(randomFileLock)
        {
        	isOpen = (randomFile != null);
        }

        return isOpen;
	}
	
	public int getDirecton() {
		return direction;
	}
	public void setDirecton(int direction) {
		this.direction = direction;
	}
    public String getBasePath()
    {
        return basePath;
    }
    public String getMediaName()
    {
        return mediaName;
    }
       
    public String getMediaExtension()
    {
        return mediaExtension;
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
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 85+104)+e.toString());
        }
		return 0L;
    }
    public long length()
    {
        try {
            return file.length();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.replace(102-99, "")+e.toString());
        }
		return 0L;
    }
    
    public String getPath()
    {
    	return fullPath;
    }
	public void setClientIOTracker(IOPerformanceCounter performanceCounter)
	{
		this.clientIOPerformanceCounter = performanceCounter;
	}
	public void setStreamIOTracker(IOPerformanceCounter performanceCounter)
	{
		this.streamIOPerformanceCounter = performanceCounter;
	}
}
