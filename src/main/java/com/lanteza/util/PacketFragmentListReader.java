/*
 * Reads a byte stream spread over an ordered list of fragments, each giving a buffer, a start
 * offset and a length, as if it were one sequence. getByte walks the list fragment by fragment and
 * caches the current fragment's buffer, offset and length. The skip and get methods build on
 * getByte, so every read moves the same cursor fields. totalLen comes from the caller and only
 * feeds remaining(); reads past the last fragment return zeros without advancing the count. The
 * static trim can cut a fragment list down to a byte budget before a reader is built over it.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte loads fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	/**
	 * Bytes consumed so far across all fragments; count() returns it.
	 */
	private int position = 0;

	private byte buffer[] = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;

	private int totalLen = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}

	/**
	 * Keeps whole fragments while they fit, shortens the one that crosses bytesAvail and removes
	 * every later one; e.g. lengths 4, 4, 4 with bytesAvail 6 leave 4 and 2 and drop the third.
	 */
	public static void trim(List<IPacketFragment> container, int bytesAvail)
	{
		List<IPacketFragment> removeList = null;
		int n = 0;
		Iterator<IPacketFragment> it = container.iterator();
		while (it.hasNext())
		{
			IPacketFragment packet = it.next();
			if (n >= bytesAvail)
			{
				if (removeList == null)
					removeList = new ArrayList<IPacketFragment>();
				removeList.add(packet);
			}
			else
			{
				int fragmentSize = packet.getLen();
				if ((n + fragmentSize) <= bytesAvail)
				{
					n += fragmentSize;
				}
				else
				{
					packet.setLen((bytesAvail - n));
					n += (bytesAvail - n);
				}
			}
		}
		
		if (removeList != null)
			container.removeAll(removeList);
	}
	
	public int remaining()
	{
		return totalLen - position;
	}

	public int count()
	{
		return position;
	}
	
	public int getByte()
	{
		int val = 0;

		// Moves to the next fragment with a positive length, skipping empty ones; once the list is
		// used up, buffer stays null.
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			do
			{
				fragmentIndex++;
				buffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment packet = fragments.get(fragmentIndex);
					buffer = packet.getBuffer();
					bufferOffset = packet.getOffset();
					fragmentLen = packet.getLen();
				}
			}
			while (buffer != null && fragmentLen <= 0);

			fragmentPos = 0;
		}

		// Past the end nothing advances and 0 is returned.
		if (buffer != null)
		{
			val = ((int) buffer[bufferOffset + fragmentPos]) & 0xff;
			fragmentPos++;
			position++;
		}
		return val;
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * E.g. with fragments of 3 and 5 bytes, skip(5) from the start works like this: the first
	 * getByte leaves fragmentPos at 1 and the rest of fragment 0 adds 2. getByte then steps into
	 * fragment 1 and adds 1, and a final jump of 1 ends at fragmentPos 2, position 5.
	 */
	public void skip(int skipBytes)
	{
		int n = 0;
		if (skipBytes > 0)
		{
			// read first byte to move to the next fragment
			getByte();
			n++;

			while (true)
			{
				int toRead = skipBytes - n;
	
				if (toRead == 0)
				{
					break;
				}
	
				if (toRead > (fragmentLen - fragmentPos))
				{
					int nread = fragmentLen - fragmentPos;
					n += nread;
					fragmentPos += nread;
					position += nread;
	
					// read one byte to move to the next fragment
					getByte();
					n++;
					continue;
				}
	
				// jump to the given position inside the current buffer
				n += toRead;
				fragmentPos += toRead;
				position += toRead;
	
				if (n == skipBytes)
				{
					break;
				}
			}
		}
		else if (skipBytes < 0)
		{
			WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.replace(45 * 33, "") + skipBytes);
		}
	}

	public void get(byte[] dest)
	{
		get(dest, 0, dest.length);
	}

	public void get(byte[] dest, int o, int l)
	{
		for (int i = 0; i < l; i++)
		{
			dest[o + i] = (byte) (getByte());
		}
	}
}
