/*
 * Packs a list of DvrRawChunkBlock records into one byte array and unpacks it again. The format is
 * a leading byte of 1, a block count, and then, for each block, a length followed by that block's
 * own serialized bytes. A null or empty list still writes the leading byte and a count of zero, so
 * the reader always finds both fields.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// holder class used to pack a list of raw chunk blocks

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> ownClass = DvrRawChunksHolder.class;
	
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock chunkBlock)
	{
		blocks.add(chunkBlock);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers affect what serialize writes.
	 */
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}

	public void setBlockList(List<DvrRawChunkBlock> newBlocks)
	{
		blocks = newBlocks;
	}
	
	/**
	 * Handles a null list set through setBlockList by reporting zero.
	 */
	public int getNumberChunks()
	{
		if(blocks == null) 
			return 0;
		
		return blocks.size();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			if(blocks != null && !blocks.isEmpty())
			{
				dos.writeByte(1);
				
				dos.writeInt(blocks.size());
				for (DvrRawChunkBlock chunkBlock : blocks)
				{
					byte[] blockData = chunkBlock.serialize();
					// An invalid block is written as length 0 and dropped when read back. For
					// example, blocks of 23 and 0 bytes serialize to 1+4+(4+23)+4 = 36 bytes, and
					// deserializing them yields one block.
					if (blockData != null && blockData.length > 0)
					{
						dos.writeInt(blockData.length);
						dos.write(blockData);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
			else
			{
				dos.writeByte(1);
				
				// chunk holder is empty
				dos.writeInt(0);
				
				WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.replace(-15 - -24, "") + blocks);					
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.getChars("", 250 / 76) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] srcData)
	{
		deserialize(ByteBuffer.wrap(srcData));
	}

	/**
	 * Appends to the current list without clearing it, so reusing a holder merges the old blocks
	 * with the new ones.
	 */
	public void deserialize(ByteBuffer srcBuffer)
	{
		try
		{
			// skip the leading byte
			
			srcBuffer.get();
			
			// include chunk blocks
	
			int nrBlocks = srcBuffer.getInt();
			if(nrBlocks > 0)
			{
				for(int i = 0; i < nrBlocks; i++)
				{
					int blockSize = srcBuffer.getInt();
					
					if(blockSize > 0)
					{
						// A length larger than the remaining bytes stops the read. Blocks added
						// before that point stay in the list, and the failure is logged with the
						// buffer's capacity and position.
						if(blockSize > srcBuffer.remaining())
							throw new BufferUnderflowException();
						byte[] tmpBlockData = new byte[blockSize];
						srcBuffer.get(tmpBlockData, 0, blockSize);
						DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock();
						chunkBlock.deserialize(tmpBlockData);
						addChunk(chunkBlock);
					}
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.replace(-43 - 17, "") 
					+ srcBuffer.capacity() + "" + srcBuffer.position() + FileChunk.replace(-9 - 47, "") + e.toString());
			e.printStackTrace();
		}
	}

}
