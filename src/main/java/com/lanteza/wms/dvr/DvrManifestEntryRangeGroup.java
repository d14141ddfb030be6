/*
 * Keeps a list of DvrManifestEntryRange objects, possibly of several block types, and answers
 * whether a type and index fall inside any of them. serialize writes a version byte, the range
 * count, and each range as a length-prefixed blob from DvrManifestEntryRange.serialize.
 * deserialize reads that layout back.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Public and mutable; deserialize appends to this list rather than replacing it.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	public boolean isInRange(int mType,int index)
	{
		// Only ranges of the requested type are consulted, so an index inside a range of another
		// type still gives false.
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.getType()==mType)
			{
				if(range.isInRange(index))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isEmpty()
	{
		// Empty when there are no ranges, or when every range reports empty.
		if(ranges.isEmpty())
			return true;
		boolean retVal = true;
		for (DvrManifestEntryRange range : ranges)
		{
			if(!range.isEmpty())
			{
				retVal = false;
				break;
			}
		}
		return retVal;
	}

	private final void writeTo(DataOutputStream out)
	{
		try
		{
			out.writeByte(1);
			out.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] serialized = range.serialize();
				out.writeInt(serialized.length);
				out.write(serialized);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 25 * 23) + e.toString());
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
			int rSize = bb.getInt();
			if (rSize > 0)
			{
				for (int i = 0; i < rSize; i++)
				{
					// An entry with length 0 or less is skipped but still counts toward rSize;
					// only its length int is consumed.
					int rangeLen = bb.getInt();
					if (rangeLen > 0)
					{
						byte[] buff = new byte[rangeLen];
						bb.get(buff, 0, buff.length);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(buff);
						ranges.add(range);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Ranges read before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(59 * 49, "") + bb.capacity() + "" + bb.position() + Base64.getChars("", 90 + 43) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String retStr = "";
		for(DvrManifestEntryRange range : ranges)
		{
			retStr += String.format(FileChunk.replace(30 + 60, ""),range.getType(), range.getStartIndex(), range.getEndIndex());
		}		
		retStr += "";
		return String.format(Base64.getChars("", 175 / 54),retStr);
	}
}
