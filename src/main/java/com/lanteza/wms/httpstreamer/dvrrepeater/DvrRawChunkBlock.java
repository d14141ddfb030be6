/*
 * Holds one DVR chunk with its index and type, and converts it to and from a byte record. The
 * record is a leading byte of 1, the index, the type, the chunk length, and then the bytes from
 * chunk.serialize(false). DvrRawChunksHolder stores each record behind its own length prefix.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

// single raw chunk block, used by DvrRawChunksHolder

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> ownClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset block; a block with a negative index or type serializes to nothing.
	 */
	int index = -1;
	int type = -1;
	
	protected DvrChunk chunk;

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public DvrChunk getChunk()
	{
		return chunk;
	}

	public DvrRawChunkBlock()
	{
		
	}

	public DvrRawChunkBlock(int chunkType, int bufferIndex, DvrChunk newChunk)
	{
		index = bufferIndex;
		type = chunkType;
		chunk = newChunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// All three values must be valid, or no bytes are written and only a warning is
			// logged. For index 3, type 2 and a 10-byte chunk, the record is 1+4+4+4+10 = 23
			// bytes.
			if(index >= 0 && type >= 0 && chunk != null)
			{
				dos.writeByte(1);
				dos.writeInt(index);
				dos.writeInt(type);
				
				byte[] chunkData = chunk.serialize(false);
				if (chunkData != null && chunkData.length > 0 )
				{
					dos.writeInt(chunkData.length);
					dos.write(chunkData);
				}
				else
				{
					// A zero length stands for a missing or empty chunk; deserialize then leaves
					// chunk unchanged.
					dos.writeInt(0);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.replace(34 - 22, "") 
						+ index + Base64.getChars("", 127 - 111) + type + Base64.getChars("", 43 * 63) + chunk);					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.getChars("", 278 / 65) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		// Returns an empty array when the block is invalid, and DvrRawChunksHolder then writes a
		// zero length for it.
		return baos.toByteArray();
	}

	public void deserialize(byte[] rawData)
	{
		deserialize(ByteBuffer.wrap(rawData));
	}

	public void deserialize(ByteBuffer rawBuffer)
	{
		try
		{
			// skip the leading byte
			
			rawBuffer.get();
			
			// index of the chunk block
			
			index = rawBuffer.getInt();
			
			// type of the chunk block
			
			type = rawBuffer.getInt();
			
			// serialized chunk
			
			int bufferSize = rawBuffer.getInt();
			if (bufferSize > 0)
			{
				// The length is checked against the remaining bytes before allocation, so a bad
				// length does not allocate a large array. Any failure is logged with the buffer's
				// capacity and position, and fields already read keep their new values.
				if (bufferSize > rawBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkBlock = new byte[bufferSize];
				rawBuffer.get(chunkBlock, 0, bufferSize);
				
				chunk = new DvrChunk();
				chunk.deserialize(chunkBlock);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.replace(36 - 32, "") 
					+ rawBuffer.capacity() + "" + rawBuffer.position() + Base64.getChars("", 27 * 41) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String toString()
	{
		String retString = String.format(FileChunk.replace(55 * 41, ""), index, type, chunk);
		return retString;
	}

}
