/*
 * Holds ID3v2 frames keyed by each frame's map id string and writes them out as a tag body,
 * optionally wrapped in a 10-byte header and footer. Every instance method that touches the map
 * takes the one lock object, and getLock hands that lock out so callers can hold it across several
 * calls. Adding a frame whose map id is already present replaces the old frame. serialize sizes
 * the buffer from the frames' own sizes, then writes header, frames and footer in that order. Java
 * monitors are reentrant, so serialize can call getSize and serializeTags while already holding
 * the lock.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames 
{
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	/**
	 * The HashMap's iteration order is also the order in which frames are written.
	 */
	private Map<String,IID3V2Frame> frameMap = new HashMap<String,IID3V2Frame>();
	private Object lock = new Object();
	
	public ID3Frames()
	{
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frameMap.size() <= 0;
		}
		return ret;		
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(), frame);
		}
	}
	
	/**
	 * Removes whichever frame has the same map id as the argument, not necessarily the same
	 * object, and returns it or null.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frameMap.remove(frame.getMapIdStr());
		}
	}
	
	/**
	 * Returns a new list filled under the lock, so later map changes don't alter it, though the
	 * frame objects themselves are shared.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			list.addAll(frameMap.values());
		}
		return list;
	}

	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(frameMap.keySet());
		}
		return list;
	}
	
	public int getSize()
	{
		int ret = 0;
		synchronized(lock)
		{
			Iterator<IID3V2Frame> iterFrame = frameMap.values().iterator();
			while(iterFrame.hasNext())
			{
				IID3V2Frame frame = iterFrame.next();
				ret += frame.getSize();
			}
		}
		
		return ret;
	}
	
	/**
	 * Writes each frame at offset + pos and returns the total bytes written; if a frame throws,
	 * the error is logged and the count reached so far is returned.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int pos = 0;
		
		synchronized(lock)
		{
			try
			{
				Iterator<IID3V2Frame> iterFrame = frameMap.values().iterator();
				while(iterFrame.hasNext())
				{
					IID3V2Frame frame = iterFrame.next();
					pos += frame.serialize(data, offset + pos);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.replace(29 * 15,"")+e.toString()); //$NON-NLS-1$
			}
		}

		return pos;
	}
	
	/**
	 * Writes a three-byte marker, the two-byte version 0x0400, one flags byte and the tag size as
	 * four bytes through ID3V2Utils' sync-safe conversion, 10 bytes in all. tagDataSize excludes
	 * the header and footer.
	 */
	public static int serializeHeader(byte[] data, int offset, int flags, int tagDataSize)
	{
		int pos = 0;
		try
		{
			System.arraycopy(FileChunk.replace(70 - 69,"").getBytes(), 0, data, offset + pos, 3); //$NON-NLS-1$
			pos += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2);	// version
			pos += 2;
			
			data[offset + pos] = (byte)(flags & 0xFF);		// Flags
			pos++;
			ID3V2Utils.intToByteArraySafeSync(tagDataSize, data, offset + pos, 4); // size of the tag data in bytes
			pos += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.replace(557/179,"")+e.toString()); //$NON-NLS-1$
		}
		
		return pos;
	}
	
	/**
	 * Same layout as serializeHeader, with a different three-byte marker.
	 */
	public static int serializeFooter(byte[] data, int offset, int flags, int tagDataSize)
	{
		int pos = 0;
		try
		{
			System.arraycopy(Base64.getChars("",37 * 37).getBytes(), 0, data, offset + pos, 3); //$NON-NLS-1$
			pos += 3;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2);	// version
			pos += 2;
			data[offset + pos] = (byte)(flags & 0xFF);		// Flags
			pos++;
			ID3V2Utils.intToByteArraySafeSync(tagDataSize, data, offset + pos, 4); // size of the tag data in bytes
			pos += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.replace(111 + 37,"")+e.toString()); //$NON-NLS-1$
		}
		
		return pos;
	}
	
	public byte[] serialize()
	{
		return serialize(false,false,0);
	}
	
	/**
	 * Asking for a footer also sets the footer-present bit in the written flags. Example: frames
	 * of 30 and 50 bytes with header and footer give a 100-byte array, with the header at 0..9,
	 * the frames at 10..89 and the footer at 90..99. On an exception the array is returned as far
	 * as it was filled, or null if allocation failed.
	 */
	public byte[] serialize(boolean includeHeader,boolean includeFooter,int flags) 
	{
		byte[] data = null;
		synchronized(lock)
		{
			try
			{
				if (includeFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				
				int dataSize = getSize();
								
				data = new byte[dataSize+(includeHeader?ID3HEADER_SIZE:0)+(includeFooter?ID3FOOTER_SIZE:0)];
				
				int totalLen = 0;
				if (includeHeader)
					totalLen += serializeHeader(data, totalLen, flags, dataSize);
				
				totalLen += serializeTags(data, totalLen);
				
				if (includeFooter)
					totalLen += serializeFooter(data, totalLen, flags, dataSize);

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.replace(68 + 23,"")+e.toString()); //$NON-NLS-1$
				e.printStackTrace();
			}
		}
		
		return data;
	}
}
