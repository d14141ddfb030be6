package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each parser reads an atom's data after its 8-byte header, so data[0] is the version byte and
 * bytes 1 to 3 hold the flags.
 */
public class AtomDetailParser
{
	private static final int GUID_SIZE = 16;

	private static int flags(byte[] data)
	{
		return BufferUtils.byteArrayToInt(data, 1, 3);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int flags = flags(data);
		// Fields start at 8, after the version and flags (4 bytes) and the 4-byte value read at
		// offset 4.
		int pos = 8;
		long baseDataOffset = -1;
		int[] values = {-1, -1, -1, -1};
		// Optional fields appear in flag-bit order and only when their bit is set, so pos moves
		// only past present fields and absent ones stay -1; flags 0x01|0x08 put the 8-byte offset
		// at 8..15 and values[1] at 16..19.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		int[] bits = {0x02, 0x08, 0x10, 0x20};
		for (int i = 0; i < bits.length; i++)
		{
			if ((flags & bits[i]) == 0)
				continue;
			values[i] = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(data[0], flags, BufferUtils.byteArrayToInt(data, 4, 4), baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int flags = flags(data);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>(count);
		for (int i = 0; i < count; i++)
		{
			// Bits 0x100, 0x200, 0x400 and 0x800 each add one 4-byte field per record; an absent
			// fourth field is 0, the others -1.
			int[] values = {-1, -1, -1, 0};
			for (int b = 0; b < 4; b++)
			{
				if ((flags & (0x100 << b)) == 0)
					continue;
				values[b] = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(data[0], flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// One flag byte per sample follows the 4 version and flag bytes; data shorter than 4 bytes
		// throws NegativeArraySizeException.
		byte[] sampleFlags = new byte[data.length - 4];
		System.arraycopy(data, 4, sampleFlags, 0, sampleFlags.length);
		return new SdtpData(data[0], sampleFlags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// UUID atoms start with a 16-byte GUID and 4 version and flag bytes, so their fields begin
		// at 20.
		int pos = GUID_SIZE + 4;
		return new UUIDDurationData(BufferUtils.byteArrayToLong(data, pos + 8, 8), BufferUtils.byteArrayToLong(data, pos, 8));
	}

	// the (start time, duration) entries of the read ahead atom
	public static List<UUIDDurationData> parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + 4;
		// The entry count is one unsigned byte (0 to 255); each entry is 16 bytes, and its second
		// 8-byte value is passed to the constructor first.
		int entries = data[pos++] & 0xff;
		List<UUIDDurationData> list = new ArrayList<UUIDDurationData>(entries);
		for (int i = 0; i < entries; i++, pos += 16)
			list.add(new UUIDDurationData(BufferUtils.byteArrayToLong(data, pos + 8, 8), BufferUtils.byteArrayToLong(data, pos, 8)));
		return list;
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + 4;
		// Layout: 2-byte type, 4-byte codec, 2-byte size, then size bytes of codec info; type 9
		// builds video info, any other audio, and size 0 leaves it null.
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos + 2, 4);
		int size = BufferUtils.byteArrayToInt(data, pos + 6, 2);
		pos += 8;
		MediaCodecInfoBase codecInfo = null;
		if (size > 0)
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, pos + size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + 4;
		DvrEncryptionInfoHolder encrypts = new DvrEncryptionInfoHolder();
		// The size at pos+40 is read only when the data reaches that far; otherwise it is 0 and
		// the holder stays empty.
		int encryptionSize = pos + 40 + 4 <= data.length ? BufferUtils.byteArrayToInt(data, pos + 40, 4) : 0;
		if (encryptionSize > 0)
		{
			byte[] encryptionData = new byte[encryptionSize];
			System.arraycopy(data, pos + 44, encryptionData, 0, encryptionSize);
			encrypts.deserialize(encryptionData);
		}
		return new UUIDDvrHeaderData(data[GUID_SIZE], BufferUtils.byteArrayToLong(data, pos, 8), BufferUtils.byteArrayToLong(data, pos + 8, 8), BufferUtils.byteArrayToLong(data, pos + 16, 8),
			BufferUtils.byteArrayToLong(data, pos + 24, 8), BufferUtils.byteArrayToInt(data, pos + 32, 4), BufferUtils.byteArrayToInt(data, pos + 36, 4), encrypts);
	}

	// the AMF data of the metadata atom, as bytes
	public static String parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + 4;
		return DebugUtils.formatBytesShort(data, pos + 4, BufferUtils.byteArrayToInt(data, pos, 4));
	}

	// flags, key id and sample count of the PlayReady sample encryption atom
	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// These flags follow the GUID; bit 1 means 4 skipped bytes and a 16-byte key id come
		// before the 4-byte count.
		int flags = BufferUtils.byteArrayToInt(data, GUID_SIZE + 1, 3);
		int pos = GUID_SIZE + 4;
		String keyId = "";
		if ((flags & 1) != 0)
		{
			keyId = BufferUtils.encodeHexString(data, pos + 4, 16);
			pos += 20;
		}
		return flags + " " + keyId + " " + BufferUtils.byteArrayToInt(data, pos, 4);
	}
}
