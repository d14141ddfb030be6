package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id;
	private int objectEncoding;
	private int type = 0;
	private int size = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Extends a 24-bit timecode to the full value, adding 0x1000000 when it wraps. Example:
	 * absTimecode 0xFFFFF0 and timecode 0x10 give 0x1000010, because 0x10 is below 0xFFFFF0 -
	 * 0x800000. It never steps down.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		long upper = absTimecode & ~0xffffffL;
		if (timecode < (absTimecode & 0xffffffL) - 0x800000L)
			upper += 0x1000000L;
		absTimecode = upper | (timecode & 0xffffffL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	/**
	 * Full once the collected byte count reaches the expected size.
	 */
	public boolean isByteContainerFull()
	{
		return byteContainerLevel >= size;
	}

	/**
	 * A new list is created, so lists returned earlier by getChunks keep their chunks.
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	/**
	 * Copies the bytes, so the caller may reuse buffer. Chunks made here always start at offset 0.
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] data = new byte[len];
		System.arraycopy(buffer, offset, data, 0, len);
		chunks.add(new AMFObjChunk(data, 0, len));
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}
}
