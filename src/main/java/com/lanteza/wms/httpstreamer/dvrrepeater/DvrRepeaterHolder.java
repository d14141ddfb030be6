/*
 * Builds, encodes and decodes the control messages a DVR repeater sends for one stream: start,
 * end, reset, a full manifest, batches of added entries, removed entry ranges, store state, an
 * end-of-initial-manifest marker and free-text messages. A holder is filled by a constructor or
 * factory method. serialize then writes a common body (type, timecode, sequence, stream name) and
 * a type-specific block, transforms the body when a key is given, and puts a four-byte header in
 * front. deserialize reverses this with the same key, and sniffForEncryption reads only the header
 * flag. serialize writes only the payload field that matches repeaterType.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Message type codes, written as the first body byte by writeByte and read back by readByte,
	 * so each must fit in a signed byte and be the same on both ends.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;

	public static final int REPEATER_MSG = 100;
	
	public static final String PING_MSG = ""; 
	
	/**
	 * Only deserialize assigns timecode, so holders built here send 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	
	/**
	 * Payload fields: serialize writes only the one that matches repeaterType, and the others stay
	 * null.
	 */
	private IDvrManifest manifest = null;
	
	private String versionedStreamName = "";

	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	/**
	 * Used by deserialize and the factory methods; the stream name starts non-null because
	 * writeUTF throws on null.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
		
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads only the flags byte, which is the fourth header byte after the two-byte length and the
	 * version byte, and returns its low bit; under 4 bytes, or a read past the array end, gives
	 * false.
	 */
	public static boolean sniffForEncryption(byte[] data, int dataOffset, int dataLen)
	{
		boolean encryption = false;
		try
		{
			if (dataLen >= 4)
			{
				int off = dataOffset;
				
				off+=3;
				encryption = (((int)data[off] & 0x01) == 0x01);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 26 - -27)+e.toString());
			e.printStackTrace();
			encryption = false;
		}			
		return encryption;
	}

	
	/**
	 * Header layout is two-byte payload length, version byte, flags byte, then the payload. An
	 * oversize length returns a holder with type 0, any exception returns null, and otherwise the
	 * body fields are filled in the order serialize wrote them.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int dataOffset, int dataLen, String repeaterKey)
	{
		DvrRepeaterHolder repeaterMsg = new DvrRepeaterHolder();
		byte[] clone = null;
		try
		{
			if (dataLen >= 4)
			{
				int off = 0;
				
				// The length is read from the first two header bytes, where serialize writes it
				// with writeShort.
				int payloadsize = BufferUtils.byteArrayToInt(data,dataOffset+off,2); off+=2;
	
				// Example: payloadsize 500 with dataLen 300 is rejected, and the caller gets an
				// empty holder, not null.
				if (payloadsize > (dataLen-off))
				{
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(7 * 5, "")+payloadsize+""+dataLen);
					return repeaterMsg;
				}
				
				int version = BufferUtils.byteArrayToInt(data,dataOffset+off,1); off++;
				int flags = ((int)data[dataOffset+off]); off++;
				boolean encryption = ((flags & 0x01) == 0x01);
	
				// The copy starts after the four header bytes and gives decryptPayload its own
				// array.
				clone = new byte[payloadsize];
				System.arraycopy(data, dataOffset+off, clone, 0, payloadsize);
				
				// The key, not the flags bit, decides whether the payload is transformed, so
				// sender and receiver must agree on the key.
				byte[] keyClone = decryptPayload(clone, repeaterKey);
				
		    	ByteArrayInputStream bis = new ByteArrayInputStream(keyClone);
		        DataInputStream dis = new DataInputStream(bis);
	
		        repeaterMsg.repeaterType = dis.readByte();
		        repeaterMsg.timecode = dis.readLong();
				repeaterMsg.sequence = dis.readLong();
		        repeaterMsg.versionedStreamName = dis.readUTF();

				switch(repeaterMsg.repeaterType)
				{
					case REPEATER_START:
						break;				
					case REPEATER_END:
						break;				
					case REPEATER_INITIAL_MANIFEST:
					{
						// A length of 0 means the sender had no manifest, and the field stays
						// null.
						int totalLen = dis.readInt();
						if (totalLen > 0)
						{
							byte[] b = readBlock(dis, totalLen);
							repeaterMsg.manifest = new DvrInternalManifest();
							repeaterMsg.manifest.deserialize(b);
						}
						break;
					}
					case REPEATER_ADD_MANIFEST_ENTRIES:
					{
				        // A count followed by that many length-prefixed entries; entries with
				        // length 0 are skipped, so the list can be shorter than the count.
				        int entryCnt = dis.readInt();
				        if (entryCnt > 0)
				        {
				        	List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				        	for(int i=0;i<entryCnt;i++)
				        	{
								int totalLen = dis.readInt();
								if (totalLen > 0)
								{
									byte[] b = readBlock(dis, totalLen);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(b);
									entries.add(entry);
								}
				        	}
							repeaterMsg.manifestEntries = entries;
				        }
						break;
					}
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{
						int totalLen = dis.readInt();
						if (totalLen > 0)
						{
							byte[] b = readBlock(dis, totalLen);
							repeaterMsg.entryRanges = new DvrManifestEntryRangeGroup();
							repeaterMsg.entryRanges.deserialize(b);
						}
						break;
					}
					case REPEATER_RESET:
						break;
					case REPEATER_STATE_INFO:
					{
						// serialize writes no length when state is null, so this read then fails
						// and the catch below returns null.
						int totalLen = dis.readInt();
						if (totalLen > 0)
						{
							byte[] b = readBlock(dis, totalLen);
							repeaterMsg.state = DvrStreamStoreState.deserialize(b);
						}
						break;
					}
					case REPEATER_INITIAL_MANIFEST_END:
						break;
					case REPEATER_MSG:
						repeaterMsg.repeaterMessage = dis.readUTF();
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.replace(354 / 88, "")+e.toString());
			repeaterMsg = null;
		}			
		return repeaterMsg;
		
	}
	
	/**
	 * Compares the declared length with the bytes left in the in-memory stream before allocating,
	 * so a corrupt length throws EOFException instead of allocating a large array.
	 */
	private static byte[] readBlock(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException();
		byte[] b = new byte[len];
		dis.readFully(b);
		return b;
	}
	
	/**
	 * Decodes without a key, so the payload is read unchanged.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int dataOffset, int dataLen)
	{
		return deserialize(data,dataOffset, dataLen, null);
	}
	
	/**
	 * Builds a free-text message with sequence 0 and an empty stream name.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String val)
	{
		DvrRepeaterHolder repeaterMsg = new DvrRepeaterHolder();
		repeaterMsg.setRepeaterType(REPEATER_MSG);
		repeaterMsg.setRepeaterMessage(val);
		return repeaterMsg;		
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String val)
	{
		DvrRepeaterHolder repeaterMsg = new DvrRepeaterHolder();
		repeaterMsg.setRepeaterType(REPEATER_MSG);
		repeaterMsg.setRepeaterMessage(val);
		repeaterMsg.sequence = sequence;
		return repeaterMsg;		
	}
	
	/**
	 * Splits the entries into add-entries holders of at most 100 each, appended to
	 * repeaterHolders; for example, 250 entries give three holders covering 0–100, 100–200 and
	 * 200–250. A null or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		int viewableEntryCount = manifestEntries.size();
		int addCount = 100;
		for (int offset = 0;offset < viewableEntryCount;offset+=addCount)
		{
			int endIdx = Math.min(offset+addCount, viewableEntryCount);
			// subList returns a view of the caller's list, so the list must not change
			// structurally before these holders are serialized.
			DvrRepeaterHolder addEntriesHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence,versionedStreamName, manifestEntries.subList(offset, endIdx));
			repeaterHolders.add(addEntriesHolder);
		}
	}
	
	
	/**
	 * Fills the returned object's header with the length-prefixed, optionally transformed message.
	 * With an empty or null key the body is written as plain bytes and the flags bit is 0.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;	
		
		try
		{
			// This flags byte is what sniffForEncryption reads at header offset 3.
			byte encryption = (byte)(StringUtils.isEmpty(repeaterKey)?0x00:0x01);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);
	        
	        // The body order must match the reads in deserialize exactly.
	        dos.writeByte(repeaterType);
	        dos.writeLong(timecode);
	        dos.writeLong(sequence);
            dos.writeUTF(versionedStreamName);
            
			// Every type except REPEATER_RESET sets serialized.type to 9; a reset keeps its own
			// code, 3.
			switch(repeaterType)
			{
				case REPEATER_START:
					serialized.type = 9;
					break;				
				case REPEATER_END:
					serialized.type = 9;
					break;				
				case REPEATER_INITIAL_MANIFEST:
					serialized.type = 9;
					if (manifest == null)
						dos.writeInt(0);
					else
					{
						byte[] b = manifest.serialize(true);
						dos.writeInt(b.length);
						dos.write(b);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					serialized.type = 9;
					// A null or empty list is sent as count 0, which deserialize turns back into a
					// null list.
					if (manifestEntries == null || manifestEntries.isEmpty())
						dos.writeInt(0); 
					else
					{
						dos.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : manifestEntries)
						{
							byte[] b = entry.serialize();
							dos.writeInt(b.length);
							dos.write(b);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					serialized.type = 9;
					if (entryRanges == null)
						dos.writeInt(0);
					else
					{
						byte[] b = entryRanges.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_STATE_INFO:
					serialized.type = 9;
					// When state is null nothing follows the common body.
					if (state != null)
					{
						byte[] b = state.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					serialized.type = 9;
					break;
				case REPEATER_MSG:
					serialized.type = 9; 
					// A null repeaterMessage makes writeUTF throw, so the catch below leaves the
					// header unset.
					dos.writeUTF(repeaterMessage);
					break;
			}

			// The whole body is transformed as one array, so the length written next is the length
			// after transformation.
			byte[] encData = encryptPayload(bos, repeaterKey);
			
            ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
            DataOutputStream dos1 = new DataOutputStream(bos1);

            // Header: the length as a 16-bit value (writeShort keeps only the low 16 bits),
            // version 1, then the flags byte.
            dos1.writeShort(encData.length);
            dos1.writeByte((byte)0x01);
            dos1.writeByte(encryption);
            
            dos1.write(encData);
            
            byte[] b = bos1.toByteArray();
            int l = b.length;
            serialized.header = b;
            serialized.hoffset = 0;
            serialized.hlen = l;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars("", 85 + 4)+e.toString());
			e.printStackTrace();
		}
		
		return serialized;
	}

	/**
	 * With an empty key the body bytes pass through unchanged; otherwise CupertinoEncInfo
	 * transforms them using the key.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream bos, String repeaterKey)
	{
		byte[] encData = null;
		
		if (!StringUtils.isEmpty(repeaterKey))
			encData = CupertinoEncInfo.repeaterKeyToEncryptionKey(bos.toByteArray(), repeaterKey);
		else
			encData = bos.toByteArray();
		
		return encData;
	}

	/**
	 * The counterpart of encryptPayload: an empty key returns the same array, otherwise
	 * CupertinoEncInfo reverses the transform with the key.
	 */
	private static byte[] decryptPayload(byte[] b, String repeaterKey)
	{
		byte[] decData = null;
		if (!StringUtils.isEmpty(repeaterKey))
			decData = CupertinoEncInfo.encryptionKeyToRepeaterKey(b, repeaterKey);
		else
			decData = b;
		
		return decData;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	/**
	 * Maps each type code to a fixed label; an unknown code keeps the default label set first.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = Base64.getChars("", 490 / 131);
		switch(type)
		{
			case REPEATER_START:
				ret = FileChunk.replace(19 * 51, "");
				break;				
			case REPEATER_END:
				ret = Base64.getChars("", 27 - -50);
				break;				
			case REPEATER_INITIAL_MANIFEST:
				ret = FileChunk.replace(821 / 123, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				ret = FileChunk.replace(69 - 4, "");
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				ret = Base64.getChars("", -64 - 5);
				break;
			case REPEATER_RESET:
				ret = Base64.getChars("", 32 + 118);
				break;
			case REPEATER_STATE_INFO:
				ret = Base64.getChars("", 13 * 23);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				ret = FileChunk.replace(77 - 59, "");
				break;
			case REPEATER_MSG:
				ret = FileChunk.replace(-23 - -36, "");
				break;
		}
		return ret;
	}

	/**
	 * Reports the entry count as 0 when no entry list is held.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.replace(23 * 49, ""),sequence,timecode,repeaterTypeToString(repeaterType),repeaterMessage,versionedStreamName,(manifestEntries==null?0:manifestEntries.size()));
	}
}
