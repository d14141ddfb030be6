/*
 * Gathers the file locations of upcoming video, audio and data samples, then reads all their bytes
 * into one shared buffer in a single pass. A caller resets the request with clear(), sets the file
 * stream, trigger and cursor, and calls addPacket once per sample. run() then merges the three
 * lists by file offset, gives each packet its place in the buffer and reads runs of adjacent bytes
 * together. waitForComplete() blocks on this object's monitor until run() has finished. Packets
 * are then looked up by type and sample number.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable {

	/**
	 * Each packet array starts with this many slots and grows by this many at a time.
	 */
	static public final int BLOCKSIZE = 100;

	/**
	 * Type 8 packets: slot i holds sample number videoBase + i, and videoCount is the number of
	 * packets added since the last clear.
	 */
	H264ReadAheadPacket videoPackets[] = null;
	long videoBase = 0;
	int videoCount = 0;

	/**
	 * Type 9 packets, indexed the same way from audioBase.
	 */
	H264ReadAheadPacket audioPackets[] = null;
	long audioBase = 0;
	int audioCount = 0;

	/**
	 * Packets of any other type, indexed from dataBase.
	 */
	H264ReadAheadPacket dataPackets[] = null;
	long dataBase = 0;
	int dataCount = 0;

	/**
	 * Kept across clear() and reused by run() when it is large enough, so every packet filled by a
	 * later run on this request points into the same array.
	 */
	private byte buffer[] = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
    /**
     * run() compares this with each packet's offset in the buffer, not its offset in the file.
     */
    private long readAheadTrigger = 0;
    private H264CursorPosition cursorPosition = null;
    private QTAtomtrak dataTrack = null;
    private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264ReadAheadRequest()
	{
	}
	
    public H264CursorPosition getCursorPosition()
    {
    	return cursorPosition;
    }

	/**
	 * The packet arrays and the buffer are kept for reuse; only the counts, bases and per-request
	 * settings are reset.
	 */
	public void clear()
	{
		videoBase = 0;
		videoCount = 0;
	
		audioBase = 0;
		audioCount = 0;
		
		dataBase = 0;
		dataCount = 0;

		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	public void addPacket(int type, long sampleNum, long foffset, long size, long sampleDesc)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);

		if (type == 8)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			// The first packet after a clear fixes the base, so later sample numbers are stored
			// relative to it.
			if (videoCount == 0)
				videoBase = sampleNum;
	
			int index = (int)(sampleNum - videoBase);
			
			// The array grows by a single block, which is enough when sample numbers arrive one
			// after another.
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, temp, 0, videoPackets.length);
				videoPackets = temp;
			}
	
			videoPackets[index] = packet;
			
			videoCount++;
		}
		else if (type == 9)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (audioCount == 0)
				audioBase = sampleNum;
	
			int index = (int)(sampleNum - audioBase);
			
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, temp, 0, audioPackets.length);
				audioPackets = temp;
			}
	
			audioPackets[index] = packet;
			
			audioCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			
			if (dataCount == 0)
				dataBase = sampleNum;
	
			int index = (int)(sampleNum - dataBase);
			
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket temp[] = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, temp, 0, dataPackets.length);
				dataPackets = temp;
			}
	
			dataPackets[index] = packet;
			
			dataCount++;
		}
		
	}
	
	public void setReadAheadTrigger(long boffset)
	{
		this.readAheadTrigger = boffset;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns a packet only when its sample number falls among the slots filled since the last
	 * clear, and null otherwise.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sampleNum)
	{
		if (type == 8)
		{
			int index = (int)(sampleNum - videoBase);
			if (index >= 0 && index < videoCount)
				return(videoPackets[index]);
		}
		else if (type == 9)
		{
			int index = (int)(sampleNum - audioBase);
			if (index >= 0 && index < audioCount)
				return(audioPackets[index]);
		}
		else
		{
			int index = (int)(sampleNum - dataBase);
			if (index >= 0 && index < dataCount)
			{
				H264ReadAheadPacket packet = dataPackets[index];
				if (dataDataToAMFHandler!= null)
				{
					// Data packets go through the handler on every lookup; the new bytes are set
					// on the clone, while the stored packet keeps its buffer, offset and size.
					byte[] newData = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (newData != null) 
					{
						packet = packet.clone();
						packet.buffer = newData;
						packet.boffset = 0;
						packet.size = newData.length;
					}
				}
				return packet;
			}
		}

		return null;
	}
	
	/**
	 * Returns at once when run() has already finished; otherwise waits for its notify.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;

		synchronized(this)
		{
			// Checked again under the lock, because run() may have finished between the first
			// check and taking the monitor.
			if (complete)
				return;
			
			try
			{
				this.wait();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.replace(83 + 10, "") + e.toString());
			}
		}
	}
	
	/**
	 * Runs with this object's monitor held, so waitForComplete() cannot start waiting partway
	 * through and miss the notify.
	 */
	public void run()
	{
		synchronized(this)
		{
			// Each list is taken in index order, so the merged order follows file offsets only
			// when each list's offsets rise with sample number.
			H264ReadAheadPacket sortedPackets[] = new H264ReadAheadPacket[videoCount + audioCount + dataCount];

			int indexVideo = 0;
			int indexAudio = 0;
			int indexData = 0;
			int indexPacket = 0;

			long totalSize = 0;

			// merge the three packet lists in file offset order
			do
			{
				long fofsAudio = (indexAudio < audioCount) ? audioPackets[indexAudio].foffset : Long.MAX_VALUE;
				long fofsVideo = (indexVideo < videoCount) ? videoPackets[indexVideo].foffset : Long.MAX_VALUE;
				long fofsData = (indexData < dataCount) ? dataPackets[indexData].foffset : Long.MAX_VALUE;

				// A list that is used up counts as Long.MAX_VALUE, and on equal offsets video wins
				// over audio and audio over data; e.g. video at 100 and 300 with audio at 200
				// merge as 100, 200, 300.
				if (fofsVideo <= fofsAudio && fofsVideo <= fofsData)
				{
					sortedPackets[indexPacket] = videoPackets[indexVideo++];
				}
				else if (fofsAudio <= fofsVideo && fofsAudio <= fofsData)
				{
					sortedPackets[indexPacket] = audioPackets[indexAudio++];
				}
				else
				{
					sortedPackets[indexPacket] = dataPackets[indexData++];
				}

				totalSize += sortedPackets[indexPacket].size;
				indexPacket += 1;
				
			} while(indexPacket < sortedPackets.length);

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			// One buffer holds every packet back to back, so its size is the sum of the packet
			// sizes.
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];

			int currentPosition = 0;
			
			// Describes the pending read: its start in the file, its length, and where it starts
			// in the buffer.
			class LastBlock
			{
				long globalPosition = -1;
				long length = 0;
				int lastPosition = 0;
			};
			
			LastBlock lastBlock = null;
			
			// contiguous packets are coalesced into a single read
			for(indexPacket = 0; indexPacket < sortedPackets.length;indexPacket++)
			{
				H264ReadAheadPacket packet = sortedPackets[indexPacket];
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.globalPosition = packet.foffset;
					lastBlock.length = packet.size;
					lastBlock.lastPosition = 0;
				}
				else
				{
					// Packets at 1000 (50 bytes) and 1050 (30 bytes) become one 80-byte read into
					// buffer[0..80); a packet at 2000 first flushes that read and then starts a
					// new one at buffer offset 80.
					if (packet.foffset == lastBlock.globalPosition + lastBlock.length)
						lastBlock.length += packet.size;
					else
					{
						try
						{
							// The stream is locked during seek and read, so no other user of it
							// can move its position in between.
							synchronized(fileStream)
							{
								fileStream.seek(lastBlock.globalPosition);
								fileStream.read(buffer, lastBlock.lastPosition, (int)lastBlock.length);
							}
						}
						catch(Exception e)
						{
							logger.error(Base64.getChars("", 135 / 33) + e.toString());
						}
						
						lastBlock.globalPosition = packet.foffset;
						lastBlock.lastPosition += lastBlock.length;
						lastBlock.length = packet.size;
					}
				}

				try
				{
					int blockSize = (int)packet.size;

					// Packets are placed in merge order, which matches the buffer positions the
					// pending reads fill.
					packet.boffset = currentPosition;
					packet.isAfterTrigger = currentPosition >= readAheadTrigger;

					packet.buffer = buffer;

					currentPosition += blockSize;
				}
				catch(Exception e)
				{
					logger.error(FileChunk.replace(-56 - -45, "") + e.toString());
				}
				
			}
			
			// The last pending read is flushed here, since the loop only flushes when a gap
			// appears.
			if (lastBlock != null)
			{
				try
				{
					synchronized(fileStream)
					{
						fileStream.seek(lastBlock.globalPosition);
						fileStream.read(buffer, lastBlock.lastPosition, (int)lastBlock.length);
					}
				}
				catch(Exception e)
				{
					logger.error(FileChunk.replace(227 / 48, "") + e.toString());
				}
			}
			
			complete = true;
			
			try
			{
				// notify() wakes only one waiting thread.
				notify();
			}
			catch(Exception e)
			{
				logger.error(FileChunk.replace(774 / 135, "") + e.toString());
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}
	
	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}
	
	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
