/*
 * Records a published stream by handing its work to a RecordReceiver, which is created in the
 * constructor and tied to this stream. init sets two flags on the receiver from the stream
 * properties and then calls receiver.init(), so it must run before any data is added. Each
 * add*Data and get*Missing call reads that track's timecode and total size under the shared lock,
 * then calls the receiver outside the lock. length, size and logging use the base-class values
 * while the stream is playing and the receiver's values otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
    private RecordReceiver receiver = null;


    public MediaStreamRecord()
    {
    	// The receiver keeps a reference back to this stream and is never replaced, so it is never
    	// null after construction.
    	receiver = new RecordReceiver(this);
    }
    
    @Override
    public void init(MediaStreamMap streams, int src, WMSProperties properties)
    {
    	super.init(streams, src, properties);
        // Both flags default to false when the property is missing. They are set before
        // receiver.init() so that init sees them.
        boolean bVersionFile = getProperties().getPropertyBoolean(Base64.getChars("", 35 * 9), false);
    	boolean bWaitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.getChars("", 226 / 50), false);
    	receiver.setVersionFile(bVersionFile);
    	receiver.setWaitForVideoKeyFrame(bWaitForVideoKeyFrame);
    	receiver.init();
    }

    public void trim()
    {
    }

    public void resetRecord()
    {
    	receiver.resetRecord();
    }

    public boolean play()
    {
    	return false;
    }
    
    public void resetNoLookup()
    {
	}
    
    @Override
    public void reset()
    {
	}
    
    public void addVideoData(byte[] buffer, int offset, int length)
    {
    	long timecode = 0L;
    	int totalSize = 0;
    	
        // Timecode and size are read together under the lock so they form one consistent pair. The
        // receiver call runs after the lock is released.
        synchronized(lock)
        {
        	timecode = videoTC;
        	totalSize = videoSize;
        }

    	receiver.addVideoData(buffer, offset, length, totalSize, timecode);
    }

    public void addDataData(byte[] buffer, int offset, int length)
    {
    	long timecode = 0L;
    	int totalSize = 0;
    	
        synchronized(lock)
        {
        	timecode = dataTC;
        	totalSize = dataSize;
        }

    	receiver.addDataData(buffer, offset, length, totalSize, timecode);
    }

    public void addAudioData(byte[] buffer, int offset, int length) 
    {
    	long timecode = 0;
    	int totalSize = 0;
    	
        synchronized(lock)
        {
	    	timecode = audioTC;
	    	totalSize = audioSize;
        }
    	
    	receiver.addAudioData(buffer, offset, length, totalSize, timecode);
    }
    
    public int getAudioMissing()
    {
    	int totalSize = 0;
        synchronized(lock)
        {
        	totalSize = audioSize;
        }
    	// The receiver works out the missing count from the size read here, not from the live
    	// field.
    	return receiver.getAudioMissing(totalSize);
    }
    
    public int getVideoMissing()
    {
    	int totalSize = 0;
        synchronized(lock)
        {
	    	totalSize = videoSize;
        }
    	return receiver.getVideoMissing(totalSize);
    }
    
    public int getDataMissing()
    {
    	int totalSize = 0;
        synchronized(lock)
        {
        	totalSize = dataSize;
        }
    	return receiver.getDataMissing(totalSize);
    }
    
    public void publish() 
    {
    	// The receiver publishes first, then the base-class reset runs, because this class's own
    	// reset() does nothing.
    	receiver.publish();
        super.reset();
	}
    
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// While playing, only the base-class logging update above applies.
		if(isPlay())
		{
			// this is updating the MediaStream version, does nothing
		}
		else
		{
	        receiver.updateLoggingValues();
		}
    }
	
    @Override
    public double length()
    {
    	// A playing stream reports the base-class length, while a recording stream reports what
    	// the receiver has taken in so far.
    	if(isPlay())
    	{
    		return super.length();
    	}
    	else
    		return receiver.length();
    }
    
    @Override
    public long size()
    {
    	if(isPlay())
    		return super.size();
    	else
    		return receiver.size();
    }
    
    public void startPublishing()
    {
    	receiver.startPublishing();
    }
    
    public void stopPublishing()
    {
    	receiver.stopPublishing();
    }
    
    public void setVersionFile(boolean versionFile)
    {
    	// This can override the versioning flag that init read from the properties.
    	receiver.setVersionFile(versionFile);
    }
    
    public void startAudioPacket()
    {
        receiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
        receiver.startVideoPacket();
    }
    
    public void startDataPacket()
    {
        receiver.startDataPacket();
    }
    
    public int getPublishVideoCodecId()
    {
    	return receiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return receiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodecId)
    {
        receiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
        receiver.setAudioCodecId(audioCodecId);
    }

}
