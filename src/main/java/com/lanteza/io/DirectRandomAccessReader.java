package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{    
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction=1;
	protected boolean sentSeekError=false;
	protected IOPerformanceCounter streamIOPerformanceCounter=null;
	protected IOPerformanceCounter clientIOPerformanceCounter=null;
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        this.file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.getChars("", 74-70)+e.toString());
		}
		return 0L;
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
				
				String seekStr = Base64.getChars("", 1310/188);
				Throwable ex = e;
				if (ex != null)
				{
					StackTraceElement stack[] = ex.getStackTrace();
					if (stack != null && stack.length > 0)
						seekStr = stack[0].getClassName()+""+stack[0].getMethodName()+""+stack[0].getFileName()+""+stack[0].getLineNumber()+"";
					seekStr = ex.toString()+FileChunk.replace(615/204, "")+seekStr+"";
				}
				
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.getChars("", 5*49)+mediaName+""+seekStr+FileChunk.replace(70+61, "")+e.toString());
				e.printStackTrace();
				sentSeekError=true;
			}
		}
	}
	public int read(byte[] buffer, int offset, int nBytes)
	{
		try {
			int len = 0;
			long filePointer = 0;
			long length = 0;
			synchronized(randomFileLock)
			{
				if (randomFile !=null)
				{
					filePointer = randomFile.getFilePointer();
			 		length = randomFile.length();
				}
			}
			if (length <= 0)
			    return 0;

            int numRead = 0;
            do 
            {
                int ret = 0;
                synchronized(randomFileLock)
                {
                    if (randomFile !=null)
                        ret = randomFile.read(buffer, offset+numRead, nBytes);
                }
                if (ret > 0)
                {
                    numRead += ret;
                    nBytes  -= ret;
                }
                else
                    break;
            }
            while(nBytes > 0 && (filePointer + numRead < length));
			len = numRead;
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(len);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(len);

			return len;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.replace(51-13, "")+e.toString());
			return 0;
		}
	}

	public void open() throws IOException {
        synchronized(randomFileLock)
        {
            if (randomFile != null)
            	close();
        	randomFile = new RandomAccessFile(new File(fullPath),"");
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
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.getChars("", 33*23)+e.toString());
        }
		return 0L;
    }
    public long length()
    {
        try {
            return file.length();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.getChars("", 55*9)+e.toString());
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
