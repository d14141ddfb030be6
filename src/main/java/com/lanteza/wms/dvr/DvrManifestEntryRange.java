/*
 * Describes a span of manifest entry indexes for one block type, wrapping an IndexRange. serialize
 * writes a fixed 13-byte record: version byte 1, then type, start and end as ints. deserialize
 * reads the same layout back into this object, replacing its type and range.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * -1 marks a range with no type, as left by the no-argument constructor until deserialize
	 * runs.
	 */
	private int rangeType = -1;
	private IndexRange indexRange = new IndexRange();

	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.rangeType = type;
		// An inverted span collapses to its start; for example, (type, 5, 3) becomes 5..5.
		if(endIndex<startIndex)
		{
			endIndex = startIndex;
		}
		this.indexRange = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return rangeType;
	}

	public IndexRange getRange()
	{
		return indexRange;
	}

	public void setRange(IndexRange indexRange)
	{
		this.indexRange = indexRange;
	}
	
	public int getStartIndex()
	{
		return indexRange.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return indexRange.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return indexRange.isInRange(index);
	}

	private final void writeTo(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);
			out.writeInt(rangeType);
			out.writeInt(indexRange.getStartIndex());
			out.writeInt(indexRange.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 624 / 128) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(bos));
		return bos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		readFrom(ByteBuffer.wrap(data));
	}
	
	private final void readFrom(ByteBuffer bb)
	{
		try
		{
			//1st byte is the serialization version
			bb.get();
			// The version byte just read is ignored. Start and end are taken as stored, without
			// the inversion check the constructor applies.
			rangeType = bb.getInt();
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			indexRange = new IndexRange(startIndex, endIndex);
		}
		catch (Exception e)
		{
			// On failure the message records buffer capacity and position. rangeType may already
			// hold the new value while the range keeps its old one.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", -66 - 30) + bb.capacity() + "" + bb.position() + Base64.getChars("", 1 + 76) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty()
	{
		return indexRange.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(3 + 18, ""),FileChunk.replace(47 - 19, ""), rangeType, indexRange.getStartIndex(), indexRange.getEndIndex());
	}

}
