/*
 * Rebuilds the audio, video and data packets of a published stream from pieces and queues each
 * finished packet per track, storing its timecode as a delta from the previous packet, or as the
 * absolute time for the first one. Each time a packet is queued, writeReadyChunks checks whether
 * the queued time spans a full chunk of at least five seconds. When it does, it hands that chunk's
 * lists to a MediaStreamRecordWriter, which runs on a single-thread executor, and carries later
 * packets over to the next chunk. Data packets carrying stream metadata go straight into the media
 * writer's metadata instead of the data track. publish() hands over what remains as the final
 * chunk, waits on the writer, keeps its duration and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
    /**
     * Lower bound of the chunk length in milliseconds; writeReadyChunks uses the larger of this
     * and the stream's buffer time, so a buffer time of 8000 gives 8000-ms chunks.
     */
    public static final int RECORD_CHUNKTIME = 5000;
	
	/**
	 * Package-private, unlike the other fields, so classes in this package can reach it.
	 */
	IMediaStream     mediaStream        = null;
	/**
	 * Packet being assembled for each track; null when none is in progress, and allocated at the
	 * full packet length when the first piece arrives.
	 */
	private ByteBuffer     audioBuffer        = null;
	private ByteBuffer     videoBuffer        = null;
	private ByteBuffer     dataBuffer         = null;
	
	/**
	 * Pending packets for the current chunk: each buffer list runs in parallel with its timestamp
	 * list, and the data lists also with dataTypes, index for index.
	 */
	private List	 audioBuffers       = new ArrayList();
	private List	 videoBuffers       = new ArrayList();
	private List	 dataBuffers        = new ArrayList();

	private List	 audioTimestamps    = new ArrayList();
	private List	 videoTimestamps    = new ArrayList();
	private List	 dataTimestamps     = new ArrayList();

	private List	 dataTypes          = new ArrayList();
	
	/**
	 * Last absolute timestamp seen per track, used to turn the next timestamp into a delta; -1
	 * means no packet yet.
	 */
	private long   lastAudioTime      = -1;
	private long   lastVideoTime      = -1;	
	private long   lastDataTime       = -1;
	
	/**
	 * Running track times: firstXTime keeps the first absolute time and xTime adds each delta to
	 * it, so timestamps 1000, 1040, 1080 give xTime 1000, 1040, then 1080.
	 */
	private long   audioTime          = -1;
	private long   firstAudioTime     = -1;
	private long   videoTime       	  = -1;
	private long   dataTime           = -1;

	private long   firstVideoTime     = -1;
	private long   firstDataTime      = -1;
	
	/**
	 * Packets counted per track since the last reset; a zero count leaves that track out of the
	 * chunk start and end calculations.
	 */
	private int    audioCount         = 0;
	private int    videoCount         = 0;
	private int    dataCount         = 0;

	/**
	 * Stream time at which the current chunk window opens; -1 until writeReadyChunks chooses it.
	 */
	private long   chunkStartTime     = -1;
	/**
	 * Smallest first time over the tracks present when the first chunk is cut; it is added to
	 * stored timecodes when the chunk end is tested.
	 */
	private long   baseTime           = -1;
	private boolean firstChunk        = true;
	
	/**
	 * Records whether the first entry of each track's pending list has been shifted by
	 * timestampOffset, so the shift is applied at most once per track.
	 */
	private boolean audioTimestampsAdjusted = false;
	private boolean videoTimestampsAdjusted = false;
	private boolean dataTimestampsAdjusted = false;

	private long timestampOffset = 0;
	
	private long duration             = 0;

	/**
	 * Created on demand by getExecutor and cleared by shutdownExecutor, so each recording session
	 * gets a new pool.
	 */
	private ThreadPoolExecutor             executor           = null;

	private MediaStreamRecordWriter recordWriter       = null;
	private IMediaWriter mediaWriter = null;
	private boolean recording = true;
	private boolean publishing = false;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards only the two codec id fields.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * One worker thread with an unbounded queue, so the writer tasks run one at a time, in the
	 * order they were submitted.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
	
		return executor;
	}
	
	/**
	 * shutdown() lets tasks already queued finish; the field is cleared even if the call throws,
	 * so the next getExecutor builds a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try 
			{
				executor.shutdown();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 31 - 27)+e.toString());
			}	
		}
		
		executor = null;
	}
    
    /**
     * The writer type is chosen from the stream's extension in lower case, so an extension of FLV
     * and one of flv pick the same writer.
     */
    private final IMediaWriter createMediaWriter(IMediaStream mediaStream)
    {
    	String format = mediaStream.getExt().toLowerCase();
    	
    	IMediaWriter mediaWriter = MediaWriterFactory.getInstance(mediaStream.getStreams().getVHost().getMediaWriters(), format, mediaStream);
    	// versionFile and waitForVideoKeyFrame are copied only here, so changing them later
    	// affects only the next writer created.
    	mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	return mediaWriter;
    }    

    public RecordReceiver(IMediaStream inStream)
    {
    	this.mediaStream = inStream;
    }
    
    public void init()
    {
    	recording = true;
    }
 
    /**
     * A recording ended by publish() leaves recording false, so a new publish session first clears
     * the state left behind.
     */
    public void startPublishing()
    {
    	if (recording == false)
    		resetRecord();

    	recording = true;
    	publishing = true;
    }

    public void stopPublishing()
    {
    	
    }
    
    /**
     * Replaces the pending lists with new ones rather than clearing them, so lists already given
     * to the writer stay unchanged; duration, codec ids and any packet still being assembled are
     * kept.
     */
    public void resetRecord()
    {
    	audioBuffers    = new ArrayList();
    	videoBuffers    = new ArrayList();
    	dataBuffers     = new ArrayList();
    	audioTimestamps = new ArrayList();
    	videoTimestamps = new ArrayList();
    	dataTimestamps  = new ArrayList();
    	dataTypes       = new ArrayList();
    	
    	lastAudioTime      = -1;
    	lastVideoTime      = -1;
    	lastDataTime       = -1;
    	audioTime          = -1;
    	firstAudioTime     = -1;
    	videoTime       	  = -1;
    	dataTime           = -1;
    	firstVideoTime     = -1;
    	firstDataTime      = -1;
    	audioCount         = 0;
    	videoCount         = 0;
    	dataCount         = 0;
    	chunkStartTime     = -1;
    	baseTime           = -1;
    	firstChunk        = true;
    	
    	audioTimestampsAdjusted = false;
    	videoTimestampsAdjusted = false;
    	dataTimestampsAdjusted = false;
    	timestampOffset = 0;

    	// Clearing mediaWriter makes the next ensureRecordWriter build a new writer pair.
    	mediaWriter = null;
    	recordWriter       = null;
    }

    /**
     * Called before every packet, but builds the writers only once, because the non-null
     * mediaWriter returns early.
     */
    private final void ensureRecordWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
        	// Duration starts at zero for each new writer; publish() fills it in from the writer
        	// at the end.
        	duration = 0;
		}
		catch (Exception e) 
		{
			// The failure is only logged; writeReadyChunks and publish skip the hand-off while
			// recordWriter is null.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", -59 - 13)+e.toString());
			e.printStackTrace();
		}
    }
    
    /**
     * A packet still being assembled when a new one starts is dropped, so the new packet's pieces
     * are not appended to it.
     */
    public void startVideoPacket()
    {
		if (videoBuffer != null) 
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 986 / 162));			
			videoBuffer = null;
		}    	
    }

    /**
     * Pieces are appended until the buffer holds packetLen bytes. For example, with packetLen 300,
     * pieces of 128, 128 and 44 bytes complete the packet on the third call. A piece that would
     * overflow the buffer throws, and the exception is logged.
     */
    public void addVideoData(byte[] data, int offset,int len, int packetLen, long ts)
    {
    	ensureRecordWriter();

    	try 
    	{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetLen);
			
			videoBuffer.put(data, offset, len);
			if (videoBuffer.position() == packetLen)
			{
				if (packetLen > 0)
				{
					// In an FLV video tag the codec id is in the low four bits of the first byte.
					int firstByte = videoBuffer.get(0);
					int codecId = firstByte&0x0F;

					synchronized(lock){
						videoCodecId = codecId;
					}
				}
				
				flushVideoPacket(ts);
			}
	    	
		}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.replace(70 + 65, "")+e.toString());
			e.printStackTrace();
		}
    	
    	return;
    }
    
    public void startDataPacket()
    {
		if (dataBuffer != null) 
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.getChars("", 204 / 47));			
			dataBuffer = null;
		}    	
    }

    /**
     * Assembles a data packet the same way as video, then tries to read it as an AMF list before
     * choosing whether to queue it.
     */
    public void addDataData(byte[] data, int offset,int len, int packetLen, long ts)
    {
    	ensureRecordWriter();

    	try 
    	{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetLen);
			
			dataBuffer.put(data, offset, len);
			if (dataBuffer.position() == packetLen)
			{
				boolean bShow = true;
				try
				{
					// flip() resets the position to zero before the backing array is read; array()
					// returns the whole packet, because the buffer was allocated at exactly
					// packetLen.
					dataBuffer.flip();
					byte[] aData = dataBuffer.array();
					if (aData != null && aData.length > 0)
					{
						int iStart = 0;
	
						// A leading zero byte is skipped before parsing.
						if (aData[0] == 0)
							iStart = 1;
						
						AMFDataList dataList = new AMFDataList(aData, iStart,aData.length-iStart);
						// Only a list of at least three entries, whose first two are strings
						// matching the two markers, is treated as metadata; the third entry's keys
						// go to the writer.
						if (dataList.size() >= 3 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING)
						{
							String strCat = dataList.getString(0);
							String strCmd = dataList.getString(1);
							if (strCat.equals(Base64.getChars("", 739 / 200)) && strCmd.equals(Base64.getChars("", 49 - -57)))
							{
								// metadata goes straight to the writer instead of the data track
								bShow = false;
								if(dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
								{
									AMFDataObj amfObj = (AMFDataObj)dataList.get(2);
									Iterator keyEnum = amfObj.getKeys().iterator();
									while(keyEnum.hasNext())
									{
										String keyName = (String)keyEnum.next();
										AMFData itm = amfObj.get(keyName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(keyName, itm);
									}
								}
								else if(dataList.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
								{
									AMFDataMixedArray amfList = (AMFDataMixedArray)dataList.get(2);
									Iterator itr = amfList.getKeys().iterator();
									while(itr.hasNext())
									{
										String keyName = (String)itr.next();
										AMFData itm = amfList.get(keyName);
										if (mediaWriter != null)
											mediaWriter.putMetaData(keyName, itm);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// A packet that fails to parse is still queued as ordinary data, because bShow
					// stays true.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.replace(-28 - -42, "")+e.toString());
				}  				

				// Metadata packets are discarded here after being copied into the writer, so they
				// never enter the data track.
				if (bShow)
					flushDataPacket(ts, mediaStream.getDataType());
				else 
					dataBuffer = null;
			}	    	
		}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 785 / 188)+e.toString());
			e.printStackTrace();
		}
    	
    	return;
    }
    
    public void startAudioPacket()
    {
		if (audioBuffer != null) 
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.replace(119 - 117, ""));			
			audioBuffer = null;
		}    	
    }
    
    /**
     * Same assembly as video, except that a zero-length piece is not written into the buffer.
     */
    public void addAudioData(byte[] data, int offset,int len, int packetLen, long ts)
    {
    	ensureRecordWriter();
    	
    	try 
    	{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetLen);
			
			if (len > 0)
				audioBuffer.put(data, offset, len);
			
			if (audioBuffer.position() == packetLen)
			{
				
				if (packetLen > 0)
				{
					int firstByte = audioBuffer.get(0);
					// In an FLV audio tag the sound format is in the high four bits of the first
					// byte.
					int codecId = (firstByte >> 4)&0x0F; 

					synchronized(lock){
						audioCodecId = codecId;
					}
				}
				
				flushAudioPacket(ts);
			}
		}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.replace(53 * 37, "")+e.toString());
			e.printStackTrace();
		}    	
    	return;
    }
    
    /**
     * The first packet stores its absolute time and later ones store the gap since the previous
     * packet: timestamps 2000 then 2033 are stored as 2000 and 33.
     */
    private final void flushVideoPacket(long ts)
    {
		boolean bBase = lastVideoTime == -1;
		long delta = lastVideoTime == -1 ? 0 : ts - lastVideoTime;
		long timecode = (bBase ? ts : delta);
		
		// Updated even while not recording, so the next delta is still measured from the last
		// packet received.
		lastVideoTime = ts;

		if (recording)
		{
			// Rewinding sets the position back to zero, so the writer reads the packet from its
			// start.
			videoBuffer.rewind();
			videoBuffers.add(videoBuffer);
			videoTimestamps.add(new Long(timecode));
			writeReadyChunks(-1, timecode, -1);			
		}
		
		videoBuffer = null;    	
    }

    /**
     * Same delta rule as video; the data type is stored at the same index as the packet.
     */
    private final void flushDataPacket(long ts, int dataType)
    {
		boolean bBase = lastDataTime == -1;
		long delta = lastDataTime == -1 ? 0 : ts - lastDataTime;
		long timecode = (bBase ? ts : delta);
		
		lastDataTime = ts;

		if (recording)
		{
			dataBuffer.rewind();
			dataBuffers.add(dataBuffer);
			dataTimestamps.add(new Long(timecode));
			dataTypes.add(new Integer(dataType));
			writeReadyChunks(-1, -1, timecode);
		}
		
		dataBuffer = null;    	
    }

    private final void flushAudioPacket(long ts)
    {
		boolean bBase = lastAudioTime == -1;
		long delta = lastAudioTime == -1 ? 0 : ts - lastAudioTime;
		long timecode = (bBase ? ts : delta);

		lastAudioTime = ts;
		
		if (recording)
		{
			audioBuffer.rewind();
			audioBuffers.add(audioBuffer);
			audioTimestamps.add(new Long(timecode));
			writeReadyChunks(timecode, -1, -1);
		}
		
		audioBuffer = null;
    }
    
    /**
     * Each caller passes exactly one non-negative timecode and -1 for the other two, which selects
     * the track whose counters are updated.
     */
    private final void writeReadyChunks(long audioTimeCode, long videoTimeCode,  long dataTimeCode)
    {
    	ensureRecordWriter();
    	
    	// Re-read on every call, so a change in buffer time affects the next chunk boundary.
    	int chunkTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());
		
		if (audioTimeCode >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = audioTimeCode;
				audioTime = audioTimeCode;
			}
			else
				audioTime += audioTimeCode;
		}
    	else if (videoTimeCode >=0)
    	{
    		videoCount++;
    		if (firstVideoTime == -1)
    		{
    			firstVideoTime = videoTimeCode;
    			videoTime =videoTimeCode;
    		}
			else
				videoTime += videoTimeCode;
    	}
    	else if (dataTimeCode >=0)
    	{
    		dataCount++;
    		if (firstDataTime == -1)
    		{
    			firstDataTime = dataTimeCode;
    			dataTime =dataTimeCode;
    		}
			else
				dataTime += dataTimeCode;
    	}
		
		// Once all three tracks have data, the chunk opens at the earliest first time among them.
		if (chunkStartTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			chunkStartTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		// Until then, only the first track present, in the order audio, video, data, is checked.
		// With chunkTime 5000 and audio starting at 1000, the chunk start is set to 1000 once the
		// audio time passes 6000.
		if (chunkStartTime == -1)
		{
			if (audioCount > 0)
			{
				if (audioTime > firstAudioTime + chunkTime)
					chunkStartTime = firstAudioTime;
			}
			else if (videoCount > 0)
			{
				if (videoTime > firstVideoTime + chunkTime)
					chunkStartTime = firstVideoTime;
			}
			else if (dataCount > 0)
			{
				if (dataTime > firstDataTime + chunkTime)
					chunkStartTime = firstDataTime;
			}
		}
		
		if (publishing && chunkStartTime >= 0)
		{
			// Data times are left out of the end time; with no audio and no video the end stays
			// Long.MAX_VALUE, so a data-only stream is cut on every call once a start is set.
			long endTime = Long.MAX_VALUE;
			
			if (audioCount > 0)
				endTime = audioTime;
			
			if (videoCount > 0)
				endTime = Math.min(endTime, videoTime);
				
			if (endTime >= chunkStartTime+chunkTime)
			{
				int audioListSize = audioTimestamps.size();
				int videoListSize = videoTimestamps.size();
				int dataListSize = dataTimestamps.size();
				// On the first cut, tracks with no packets yield Long.MAX_VALUE, so baseTime is
				// the earliest first time among the tracks present.
				if (firstChunk)
				{
					long firstAudioTS  = Long.MAX_VALUE;
					if (audioCount > 0)
						firstAudioTS = firstAudioTime;

					long firstVideoTS  = Long.MAX_VALUE;
					if (videoCount > 0)
						firstVideoTS = firstVideoTime;
					
					long firstDataTS  = Long.MAX_VALUE;
					if (dataCount > 0)
						firstDataTS = firstDataTime;
					
					baseTime = Math.min(firstAudioTS, Math.min(firstVideoTS, firstDataTS));
					// The offset returned here is kept so that a track with no packets at this cut
					// can later be shifted by the same amount.
					timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
					audioTimestampsAdjusted = audioListSize > 0;
					videoTimestampsAdjusted = videoListSize > 0;
					dataTimestampsAdjusted = dataListSize > 0;
				}
				
				// A track that was empty at the first cut still has an absolute first timecode; it
				// is shifted once, at the first cut where it has entries.
				if(!audioTimestampsAdjusted && audioListSize > 0)
				{
					long ts = ((Long)audioTimestamps.get(0)).longValue();
					audioTimestamps.set(0, new Long(ts - timestampOffset));
					audioTimestampsAdjusted = true;
				}

				if(!videoTimestampsAdjusted && videoListSize > 0)
				{
					long ts = ((Long)videoTimestamps.get(0)).longValue();
					videoTimestamps.set(0, new Long(ts - timestampOffset));
					videoTimestampsAdjusted = true;
				}
				
				if(!dataTimestampsAdjusted && dataListSize > 0)
				{
					long ts = ((Long)dataTimestamps.get(0)).longValue();
					dataTimestamps.set(0, new Long(ts - timestampOffset));
					dataTimestampsAdjusted = true;
				}
				
				// The full lists are detached for the writer, and new empty lists take their place
				// for packets that arrive later.
				List curAudioBuffers = audioBuffers;
				List curVideoBuffers = videoBuffers;
				List curDataBuffers = dataBuffers;
				List curAudioTimestamps = audioTimestamps;
				List curVideoTimestamps = videoTimestamps;
				List curDataTimestamps = dataTimestamps;
				List curDataTypes = dataTypes;
				
				audioBuffers    = new ArrayList();
				videoBuffers    = new ArrayList();
				dataBuffers     = new ArrayList();
				audioTimestamps = new ArrayList();
				videoTimestamps = new ArrayList();
				dataTimestamps  = new ArrayList();
				dataTypes       = new ArrayList();
				
				List tmpMediaBuffers = null;
				List tmpMediaTimecodes = null;
				List tmpDataTypes = null;
				
				long tSize = 0;

				// packets at or past the chunk end are moved back into the pending lists for the next chunk
				for (ListIterator t = curAudioTimestamps.listIterator(curAudioTimestamps.size()), b = curAudioBuffers.listIterator(curAudioBuffers.size()); t.hasPrevious() && b.hasPrevious();)
				{    
					// Walks each list from its end, moving packets whose baseTime plus stored
					// timecode reaches the chunk end back to the pending lists, and stops at the
					// first packet before the end. add(0) keeps the moved packets in their
					// original order.
					Object tvalue = t.previous();
					Object bvalue = b.previous();
					if (baseTime + ((Long)tvalue).longValue() < chunkStartTime+chunkTime)
						break;
					
					audioTimestamps.add(0, tvalue);
					audioBuffers.add(0, bvalue);
					t.remove();
					b.remove();
				}
	
				for (ListIterator t = curVideoTimestamps.listIterator(curVideoTimestamps.size()), b = curVideoBuffers.listIterator(curVideoBuffers.size()); t.hasPrevious() && b.hasPrevious();)
				{
					Object tvalue = t.previous();
					Object bvalue = b.previous();
					if (baseTime + ((Long)tvalue).longValue() < chunkStartTime+chunkTime)
						break;
					
					videoTimestamps.add(0, tvalue);
					videoBuffers.add(0, bvalue);
					t.remove();
					b.remove();
				}
				
				// The data lists are moved in step with the types list, so all three stay aligned
				// index for index.
				for (ListIterator t = curDataTimestamps.listIterator(curDataTimestamps.size()), ty = curDataTypes.listIterator(curDataTypes.size()), b = curDataBuffers.listIterator(curDataBuffers.size()); t.hasPrevious() && b.hasPrevious() && ty.hasPrevious();)
				{
					Object tvalue = t.previous();
					Object tyvalue = ty.previous();
					Object bvalue = b.previous();
					if (baseTime + ((Long)tvalue).longValue() < chunkStartTime+chunkTime)
						break;
					
					dataTimestamps.add(0, tvalue);
					dataTypes.add(0, tyvalue);
					dataBuffers.add(0, bvalue);
					t.remove();
					ty.remove();
					b.remove();
				}
				
				// The chunk is added, and the running flag checked and set, under the writer's
				// monitor, so a second cut cannot submit the same writer again while it reports
				// running.
				if (recordWriter != null)
				{
					synchronized (recordWriter)
					{
						recordWriter.add(curAudioBuffers, curVideoBuffers, curDataBuffers, curAudioTimestamps, curVideoTimestamps, curDataTimestamps, curDataTypes, firstChunk, false);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}			
					}
				}
				
				firstChunk = false;
				// Windows follow each other without gaps: a start of 1000 and chunkTime 5000 gives
				// windows at 1000, 6000, 11000.
				chunkStartTime += chunkTime;
			}
		}    		    			
    }    
    
    /**
     * Bytes still needed to complete the current audio packet: a size of 300 with 128 bytes
     * buffered gives 172; with no packet in progress it returns the full size.
     */
    public int getAudioMissing(int size)
    {
    	int missingAudio = size;
    	if (audioBuffer != null)
			missingAudio -= audioBuffer.position();
		
    	return missingAudio;
    }

    public int getVideoMissing(int size)
    {
    	int missingVideo = size;
    	if (videoBuffer != null)
			missingVideo -= videoBuffer.position();
		
    	return missingVideo;
    }

    public int getDataMissing(int size)
    {
    	int missingData = size;
    	if (dataBuffer != null)
			missingData -= dataBuffer.position();
		
    	return missingData;
    }

    /**
     * Ends a recording: does nothing unless at least one packet was counted, hands over the
     * remaining lists as the last chunk, then blocks until the writer finishes.
     */
    public void publish()
    {
    	try 
    	{
			if (recording && audioCount+videoCount+dataCount > 0)
			{
		    	ensureRecordWriter();
	    	
		    	if (recordWriter != null)
				{			    	
					synchronized (recordWriter)
					{
						int audioListSize = audioTimestamps.size();
						int videoListSize = videoTimestamps.size();
						int dataListSize = dataTimestamps.size();
						// If no chunk was ever cut, the first-chunk baseTime and offset are set up
						// here, as in writeReadyChunks.
						if (firstChunk && audioListSize+videoListSize+dataListSize > 0)
						{
							long firstAudioTS  = Long.MAX_VALUE;
							if (audioCount > 0)
								firstAudioTS = firstAudioTime;
	
							long firstVideoTS  = Long.MAX_VALUE;
							if (videoCount > 0)
								firstVideoTS = firstVideoTime;

							long firstDataTS  = Long.MAX_VALUE;
							if (dataCount > 0)
								firstDataTS = firstDataTime;
								
							baseTime = Math.min(firstAudioTS, Math.min(firstVideoTS, firstDataTS));
							timestampOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
							audioTimestampsAdjusted = audioListSize > 0;
							videoTimestampsAdjusted = videoListSize > 0;
							dataTimestampsAdjusted = dataListSize > 0;
						}
						
						if(!audioTimestampsAdjusted && audioListSize > 0)
						{
							long ts = ((Long)audioTimestamps.get(0)).longValue();
							audioTimestamps.set(0, new Long(ts - timestampOffset));
							audioTimestampsAdjusted = true;
						}

						if(!videoTimestampsAdjusted && videoListSize > 0)
						{
							long ts = ((Long)videoTimestamps.get(0)).longValue();
							videoTimestamps.set(0, new Long(ts - timestampOffset));
							videoTimestampsAdjusted = true;
						}
						
						if(!dataTimestampsAdjusted && dataListSize > 0)
						{
							long ts = ((Long)dataTimestamps.get(0)).longValue();
							dataTimestamps.set(0, new Long(ts - timestampOffset));
							dataTimestampsAdjusted = true;
						}
	
						// The last argument marks this as the final chunk; the current lists are
						// passed as they are, and resetRecord later replaces the fields with new
						// lists.
						recordWriter.add(audioBuffers, videoBuffers, dataBuffers, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstChunk, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}			
					}
					
					// wait() releases the monitor and blocks until another thread calls notify on
					// the writer; it is skipped if the writer no longer reports running.
					synchronized (recordWriter)
					{
						
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
					shutdownExecutor();
						
					// Read only after the wait, so the duration reflects the writer's final state.
					duration = recordWriter.getDuration();
				}
			}
		} 
    	catch (Exception e) 
		{
    		WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.getChars("", 603 / 200)+e.toString());
    		e.printStackTrace();
    	}
    	finally
    	{
    		// Runs even when handing off fails, so recording stops and state is always cleared;
    		// resetRecord keeps duration, so getDuration still reports the finished recording.
    		recording = false;
    		publishing = false;
        	resetRecord();
        }
    }    

	
    public long getDuration()
    {
    	return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }
    
    /**
     * Exports the recording's file path, the last segment of its split path, its size and its
     * duration as global log values when the recording state matches a marker, and zeroes size and
     * duration otherwise.
     */
    public void updateLoggingValues()
    {
    	String recordState = (String)WMSLoggerFactory.getGlobalLogValue(Base64.getChars("", 50 + 60));
    	if (recordState != null)
    	{
	    	if (recordState.equals(Base64.getChars("", 27 * 9)))
	    	{
	    		File fileParent = mediaStream.getStreamFileForRead();
	    		String recordingFilename = fileParent.getPath();
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(57 * 3, ""), recordingFilename);
	    		
	    		String recordingDirectory = "";
	    		String[] parts = recordingFilename.split(Base64.getChars("", -24 - -23));
	    		if (parts.length > 0)
	    			recordingDirectory = parts[parts.length-1];
	    			
	    		if (recordingDirectory.length() > 0)
	    			WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 89 + 9), recordingDirectory);
	    		
	    		// Duration is exported in seconds: 12500 ms becomes 12.5.
	    		WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 94 + 90), new Long(fileParent.exists() ? fileParent.length() : 0));    		WMSLoggerFactory.putGlobalLogValue(FileChunk.replace(15 * 19, ""), new Double(duration/1000.0));
	    	}
	    	else 
	    	{
		    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 70 + 114), new Long(0));
		    	WMSLoggerFactory.putGlobalLogValue(Base64.getChars("", 17 * 11), new Double(0.0));
	    	}
    	}
    }
    
    /**
     * Duration in seconds, for example 12500 ms gives 12.5.
     */
    public double length()
    {
			return duration/1000.0;
    }

    /**
     * Size in bytes of the stream file; 0 when there is no file object or the file does not exist.
     */
    public long size()
    {
    	long size = 0;
    	
    	File fileParent = mediaStream.getStreamFileForRead();
    	if (fileParent != null)
    		size = fileParent.exists() ? fileParent.length() : 0;
    	
		return size;
    }

	/**
	 * This setting and waitForVideoKeyFrame take effect only when the next media writer is
	 * created.
	 */
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Reads and writes go through the same lock, so a value set on the receiving thread is visible
	 * to other threads; the value is -1 until a complete, non-empty packet has been seen.
	 */
	public int getVideoCodecId() {
		synchronized(lock){
			return videoCodecId;
		}
	}
	
	public int getAudioCodecId() {
		synchronized(lock) {
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId) {
		synchronized(lock){
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId) {
		synchronized(lock){
			this.audioCodecId = audioCodecId;
		}
	}
}
