/*
 * Defines a live stream that passes incoming audio, video and data packets to an ILiveReceiver,
 * and most of its methods simply forward to that receiver. init must run first. After the parent
 * setup it binds the receiver to this stream and applies two integer properties as the receiver's
 * maximum live latency (default 8000) and maximum packets per second (default 200). It then gives
 * the receiver the stream id as its source. Each add method reads the track's current size and
 * timecode under the shared lock and hands them to the receiver with the payload.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * The media stream that handles live streams
 *
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts null and is never assigned here, so a subclass must set it before init or any
	 * forwarding method runs, because all of them use it without a null check.
	 */
	protected ILiveReceiver liveReceiver = null;

    /**
     * @see com.lanteza.wms.stream.MediaStream
     */
    public MediaStreamLiveAbstract()
    {
    	super();
    }

    /**
     * @see com.lanteza.wms.stream.MediaStream
     */
    public void init(MediaStreamMap streamMap, int streamid, WMSProperties props) {
        // The parent is initialised with the map, id and properties before the receiver is bound
        // to this stream and configured from getProperties().
        super.init(streamMap, streamid, props);
        liveReceiver.init(this);
        
        // The latency limit comes from a stream property and falls back to 8000 when that property
        // is absent; the value is passed on unchanged.
        int latency = getProperties().getPropertyInt(Base64.getChars("", 3*9),8000);
        liveReceiver.setMaximumLiveLatency(latency);
        // The packet-rate cap is read the same way, with 200 as the fallback.
        int packetsPerSecond = getProperties().getPropertyInt(FileChunk.replace(115-6, ""),200);
        liveReceiver.setMaximumPacketsPerSecond(packetsPerSecond);
        
        // The receiver is tagged with this stream's id as its source.
        liveReceiver.setSrc(streamid);
    }
    
    public void startPublishing() {
    }

    public void stopPublishing() {
    }

    /**
     * @return number of missing video frames between what was not streamed yet and what is actually recorded
     */
    public int getVideoMissing() {
        // The recorded video size is copied while holding the lock, and the receiver then compares
        // it with what has not been streamed yet; the lock is released before that call.
        int totalSize = 0;
        synchronized (lock)
        {
        	totalSize = videoSize;
        }
        return liveReceiver.getVideoMissing(totalSize);
    }

    /**
     * @return number of missing data frames between what was not streamed yet and what is actually recorded
     */
    public int getDataMissing() {
        // Same pattern as the video count, using the data track size.
        int totalSize = 0;
        synchronized (lock)
        {
        	totalSize = dataSize;
        }
        return liveReceiver.getDataMissing(totalSize);
    }

    /**
     * @return number of missing audio frames between what was not streamed yet and what is actually recorded
     */
    public int getAudioMissing() {
        // Same pattern again, for the audio track size.
        int totalSize = 0;
        synchronized (lock)
        {
        	totalSize = audioSize;
        }
        return liveReceiver.getAudioMissing(totalSize);
    }

    public void addVideoData(byte[] data, int offset,int length)
    {
        // Timecode and size are read under one lock so they belong to the same moment. The payload
        // and both values then go to the receiver outside the lock, so the receiver's work does
        // not block other users of the lock.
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
    	// Same snapshot-then-forward steps as video, using the data track's timecode and size.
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
        // Same snapshot-then-forward steps, for the audio track.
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
        // The value comes from the receiver, not from the videoTC or audioTC fields read above.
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
        // The packets handed to players are whatever the receiver currently holds.
        return liveReceiver.getPlayPackets();
    }

    /**
     * trim the oldest packets from the stream, used with flushed streams
     */
    public void trim() {
    	// Only the receiver's buffered packets are trimmed; no parent trim is called.
    	liveReceiver.trim();
    }

    public void publish() {
    }

    public void shutdown() {
    	// The receiver is shut down before the parent shutdown runs.
    	liveReceiver.shutdown();
    	super.shutdown();
    }
 
    public void close() {
    	// As in shutdown, the receiver is closed before the parent.
    	liveReceiver.close();
        super.close();
    }
 
    public void resetTimecodes()
    {
    	// Only the receiver's timecodes are reset here.
    	liveReceiver.resetTimecodes();
    }

    public void updateLoggingValues() {
    	super.updateLoggingValues();
    	
    	// Receiver logging values are refreshed only when the stream is not in play mode, after
    	// the parent has updated its own.
    	if (!isPlay())
    	{
        	liveReceiver.updateLoggingValues();
    	}
    	
    }
    
    public long getTimecodeOffset()
    {
    	// Timecode and flush queries below all report the receiver's state.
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


    public AMFPacket getAudioCodecConfigPacket(long startTime) {
        // Codec config lookups take a start time and are answered by the receiver.
        return liveReceiver.getAudioCodecConfigPacket(startTime);
    }

    public AMFPacket getVideoCodecConfigPacket(long startTime) {
    	return liveReceiver.getVideoCodecConfigPacket(startTime);
    }
    
    public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket) 
    {
    	// Config packets are stored in the receiver together with their timecode.
    	liveReceiver.addAudioCodecConfigPacket(timecode, audioPacket);
    }

    public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket) 
    {
    	liveReceiver.addVideoCodecConfigPacket(timecode, videoPacket);
    }
    
    public void flush()
    {
    	// Flush only reaches the receiver.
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
    	return liveReceiver.getLiveStreamPacketizer(packetizerName);
    }
    
    public int getPublishVideoCodecId()
    {
    	// The publish codec ids are kept in the receiver rather than in this class.
    	return liveReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }
    
    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

    public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
    {
    	// The receiver decides readiness; the two flags choose whether audio, video or both are
    	// checked.
    	return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
    }

}
