/*
 * Mutable snapshot of five store flags (recording, paused, live, can record, can play) that
 * round-trips through two bytes. serialize writes a format byte of 1 and then a bitmask of the
 * flags. deserialize reads the two bytes in the same order and rebuilds the object, returning null
 * if the read fails.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean isLive, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = isLive;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * Returns the same field as canRecord(); both accessor styles exist side by side, and the same
	 * holds for isCanPlay and canPlay.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Produces exactly two bytes unless the write fails, in which case the error is logged and the
	 * array holds whatever was written.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		serialize(dos);
		
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version
			
			// Bit values are recording 1, paused 2, live 4, canRecord 8 and canPlay 16. For
			// example, recording plus canPlay gives 1 + 16 = 17.
			int recordingState = 0;
			recordingState += (recording ? 1:0);
			recordingState += (recordingPaused ? 2:0);
			recordingState += (live ? 4:0);
			recordingState += (canRecord ? 8:0);
			recordingState += (canPlay ? 16:0);
			dos.writeByte((byte)recordingState);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 234 / 37) + e.toString());
			e.printStackTrace();
		}
	}
	
	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		return deserialize(buffer);
	}
	
	/**
	 * Reads from the buffer's current position and advances it by two. The format byte is consumed
	 * but not checked, and bits above 16 are ignored. A buffer with fewer than two bytes left
	 * throws, which is logged, and null is returned.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer buffer)
	{
		DvrStreamStoreState recordingState = null;

		try
		{
			buffer.get(); // version

			byte state = buffer.get();
			boolean recording = (state & 1) != 0;
			boolean recordingPaused = (state & 2) != 0;
			boolean live = (state & 4) != 0;
			boolean canRecord = (state & 8) != 0;
			boolean canPlay = (state & 16) != 0;

			recordingState = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars("", 80 + 32) + e.toString());
			e.printStackTrace();
		}
		
		return recordingState;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(17 * 59, ""), recording, recordingPaused, live, canRecord, canPlay);
	}


}
