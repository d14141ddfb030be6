/*
 * Combines recording with live delivery: each incoming audio, video and data packet goes to the
 * recording parent first and then to a LiveReceiver created by this class. init binds and
 * configures that receiver with latency (default 8000) and packet-rate (default 200) properties
 * and sets the stream id as its source. It also registers the receiver as the recording metadata
 * provider and reads a boolean property that decides whether data packets are recorded. Query,
 * codec-config and flush calls go straight to the receiver. Shutdown, close, trim and
 * resetTimecodes act on both the receiver and the recording parent in a fixed order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

/**
 * The media stream that handles live publishing and recording.
 *
 */
public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created together with the object, so it already exists when init binds it to this stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	/**
	 * When false, data packets skip recording but still reach the live receiver.
	 */
	protected boolean recordDataPackets = true;
	
    /**
     * @see com.lanteza.wms.stream.MediaStream
     */
    public MediaStreamLiveRecord()
    {
    	super();
    }

    /**
     * @see com.lanteza.wms.stream.MediaStream
     */
    public void init(MediaStreamMap streamMap, int streamid, WMSProperties props) {
        super.init(streamMap, streamid, props);
        // The parent is initialised first, then the receiver is bound to this stream and
        // configured from getProperties().
        liveReceiver.init(this);

        // Latency falls back to 8000 and the packet rate to 200 when their properties are absent.
        int latency = getProperties().getPropertyInt(FileChunk.replace(427/88, ""),8000);
        liveReceiver.setMaximumLiveLatency(latency);
        int packetsPerSecond = getProperties().getPropertyInt(Base64.getChars("", 28+48),200);
        liveReceiver.setMaximumPacketsPerSecond(packetsPerSecond);
        
        liveReceiver.setSrc(streamid);
        
        // The live receiver supplies metadata to the recording side.
        setMetaDataProvider(liveReceiver);
        
        // The field's current value is the default, so a missing property leaves data recording
        // on.
        recordDataPackets = getProperties().getPropertyBoolean(Base64.getChars("", 267/44),recordDataPackets);
    }
    
    public void addVideoData(byte[] data, int offset,int length)
    {
    	// Recording happens first. The timecode and size are read under the lock only after the
    	// parent call returns, and are then forwarded with the payload outside the lock.
    	super.addVideoData(data, offset, length);
    	
        long vTC = 0;
        int vSize = 0;
        synchronized (lock)
        {
        	vTC = videoTC;
        	vSize = videoSize;
        }
        liveReceiver.addVideoData(data, offset,length , vSize, vTC);
    }

    public void addDataData(byte[] data, int offset,int length) {
    	// Only the recording step depends on the flag; the live forwarding below always runs.
    	if (recordDataPackets)
    		super.addDataData(data, offset, length);
    	
    	long dTC = 0;
        int dSize = 0;
        synchronized (lock)
        {
        	dTC = dataTC;
        	dSize = dataSize;
        }
        liveReceiver.addDataData(data, offset,length, dSize, dTC);
    }
    
    public void addAudioData(byte[] data, int offset,int length) {
    	// Audio is always recorded, then snapshotted and forwarded like video.
    	super.addAudioData(data, offset, length);
    	
        long aTC = 0;
        int aSize = 0;
        synchronized (lock)
        {
        	aTC = audioTC;
        	aSize = audioSize;
        }
        liveReceiver.addAudioData(data, offset,length, aSize, aTC);
    }

    /**
     * @return last timecode of the stream - may not be actual last video or audio frame timecode
     */
    public long getMaxTimecode() {
        // The maximum timecode is taken from the receiver, not from the recording parent.
        return liveReceiver.getMaxTimecode();
    }

    /**
     * @return total number of recorded packets in the stream
     */
    public int getPacketCount() {
        return liveReceiver.getPacketCount();
    }

    /**
     * @return the last recorded packet
     */
    public AMFPacket getLastPacket() {
        return liveReceiver.getLastPacket();
    }

    /**
     * @return the last recorded key frame packet
     */
    public AMFPacket getLastKeyFrame() {
        return liveReceiver.getLastKeyFrame();
    }

    public List<AMFPacket> getPlayPackets() {
        return liveReceiver.getPlayPackets();
    }

    public void shutdown() {
    	// The receiver is shut down before the parent.
    	liveReceiver.shutdown();
    	super.shutdown();
    }
 
    public void close() {
        // Unlike shutdown, the parent closes first and the receiver second.
        super.close();  
    	liveReceiver.close();    	
    }
 
    public void trim() {
    	// Both the recorded data and the receiver's buffer are trimmed, parent first.
    	super.trim();
    	liveReceiver.trim();
    }

    public void updateLoggingValues() {
    	super.updateLoggingValues();
    	
    	// Receiver logging values are refreshed only when the stream is not in play mode.
    	if (!isPlay())
    	{
        	liveReceiver.updateLoggingValues();
    	}
    	
    }
    
    public long getTimecodeOffset()
    {
    	return liveReceiver.getTimecodeOffset();
    }
    
    public long getLastReceivedAudioTC()
    {
    	return liveReceiver.getLastReceivedAudioTC();
    }
    
    public long getLastReceivedVideoTC()
    {
    	return liveReceiver.getLastReceivedVideoTC();
    }
        
    public long getLastReceivedDataTC()
    {
    	return liveReceiver.getLastReceivedDataTC();
    }
    
    public long getLastSentAudioTC()
    {
    	return liveReceiver.getLastSentAudioTC();
    }
    
    public long getLastSentVideoTC()
    {
    	return liveReceiver.getLastSentVideoTC();
    }
        
    public long getLastSentDataTC()
    {
    	return liveReceiver.getLastSentDataTC();
    }
    
    public long getLastFlushAudioTC()
    {
    	return liveReceiver.getLastFlushAudioTC();
    }
    
    public long getLastFlushVideoTC()
    {
    	return liveReceiver.getLastFlushVideoTC();
    }
        
    public long getLastFlushDataTC()
    {
    	return liveReceiver.getLastFlushDataTC();
    }
    

    public long getLastFlushTimecode()
    {
    	return liveReceiver.getLastFlushTimecode();
    }
    
    public long getLastFlushRTTimecode()
    {
    	return liveReceiver.getLastFlushRTTimecode();
    }
    
    public long getLastFlushTime()
    {
    	return liveReceiver.getLastFlushTime();
    }

    public long getLastPacketTC()
    {
    	return liveReceiver.getLastPacketTC();
    }
    
    public long getFirstPacketTC()
    {
    	return liveReceiver.getFirstPacketTC();
    }
    
    public void resetTimecodes()
    {
    	// Recording state is reset as well as the receiver's timecodes, recording first.
    	super.resetRecord();
    	liveReceiver.resetTimecodes();
    }
    
    public AMFPacket getAudioCodecConfigPacket(long startTime) {
        // Codec config lookups by start time are answered by the receiver alone.
        return liveReceiver.getAudioCodecConfigPacket(startTime);
    }

    public AMFPacket getVideoCodecConfigPacket(long startTime) {
    	return liveReceiver.getVideoCodecConfigPacket(startTime);
    }
    
    public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket) 
    {
    	liveReceiver.addAudioCodecConfigPacket(timecode, audioPacket);
    }

    public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket) 
    {
    	liveReceiver.addVideoCodecConfigPacket(timecode, videoPacket);
    }
    
    public void flush()
    {
    	// Flush reaches only the receiver; the recording parent is not called here.
    	liveReceiver.flush();    	
    }

    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }
    
    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }
    
    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }
    
    public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
    {
    	// Packetizers are looked up by name in the receiver.
    	return liveReceiver.getLiveStreamPacketizer(packetizerName);
    }

    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	// Codec ids set here are stored in the receiver and read back by the matching getters.
    	liveReceiver.setVideoCodecId(videoCodecId);
    }
    
    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

    public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
    {
    	// The receiver decides readiness; the flags choose whether audio, video or both are
    	// checked.
    	return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
    }

}
