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
    	receiver = new RecordReceiver(this);
    }
    
    @Override
    public void init(MediaStreamMap streams, int src, WMSProperties properties)
    {
    	super.init(streams, src, properties);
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
    	long lPTS = 0L;
    	int packets = 0;
    	
        synchronized(lock)
        {
        	lPTS = videoTC;
        	packets = videoSize;
        }

    	receiver.addVideoData(buffer, offset, length, packets, lPTS);
    }

    public void addDataData(byte[] buffer, int offset, int length)
    {
    	long lPTS = 0L;
    	int packets = 0;
    	
        synchronized(lock)
        {
        	lPTS = dataTC;
        	packets = dataSize;
        }

    	receiver.addDataData(buffer, offset, length, packets, lPTS);
    }

    public void addAudioData(byte[] buffer, int offset, int length) 
    {
    	long lPTS = 0;
    	int packets = 0;
    	
        synchronized(lock)
        {
	    	lPTS = audioTC;
	    	packets = audioSize;
        }
    	
    	receiver.addAudioData(buffer, offset, length, packets, lPTS);
    }
    
    public int getAudioMissing()
    {
    	int packets = 0;
        synchronized(lock)
        {
        	packets = audioSize;
        }
    	return receiver.getAudioMissing(packets);
    }
    
    public int getVideoMissing()
    {
    	int packets = 0;
        synchronized(lock)
        {
	    	packets = videoSize;
        }
    	return receiver.getVideoMissing(packets);
    }
    
    public int getDataMissing()
    {
    	int packets = 0;
        synchronized(lock)
        {
        	packets = dataSize;
        }
    	return receiver.getDataMissing(packets);
    }
    
    public void publish() 
    {
    	receiver.publish();
        super.reset();
	}
    
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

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
