package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.*;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AtomParserTest
{
	/**
	 * Only timecode, composition offset, size and frame type vary; the fragment list is empty.
	 */
	static IMP4MediaPacket packet(final long timecode, final long ctts, final int size, final int frameType)
	{
		return new IMP4MediaPacket()
		{
			public long getTimecode()
			{
				return timecode;
			}

			public long getCTTS()
			{
				return ctts;
			}

			public int getSize()
			{
				return size;
			}

			public int getFrameType()
			{
				return frameType;
			}

			public PacketFragmentList getFragmentList()
			{
				return new PacketFragmentList();
			}
		};
	}

	// the track fragment boxes as the smooth streaming writer writes them (their four character types are hidden
	// strings, so the writer leaves them zero), read back box by box and written again unchanged
	@Test
	public void fragmentBoxesToTreeToDetailsToBytes()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.sequenceNumber = 7;
		media.trackId = 2;
		media.tfhdDefaultSampleFlags = 0x01010000;
		media.packets = new ArrayList<IMP4MediaPacket>();
		// Frame type 1 gives sdtp byte 0x24, type 2 gives 0x14.
		media.packets.add(packet(0, 2, 1000, 1));
		media.packets.add(packet(40, 0, 300, 2));
		media.packets.add(packet(80, 1, 200, 2));
		media.lastTimecode = 120;

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		byte[] buffer = new byte[256];
		int offset = MP4FragmentWriter.writeAtomMFHD(buffer, 0, context, media);
		offset = MP4FragmentWriter.writeAtomTFHD(buffer, offset, context, media);
		offset = MP4FragmentWriter.writeAtomTRUN(buffer, offset, context, media);
		offset = MP4FragmentWriter.writeAtomSDTP(buffer, offset, context, media);
		// mfhd 16; tfhd 20 with track id and default flags; trun 16 plus three 12 byte rows; sdtp
		// 12 plus one byte per sample.
		assertEquals(16 + 20 + 16 + 3 * 12 + 12 + 3, offset);
		byte[] bytes = Arrays.copyOf(buffer, offset);

		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		List<IAtom> atoms = root.getAtoms();
		assertEquals(4, atoms.size());
		// The root spans all the input bytes.
		assertEquals(offset, root.getAtomLength());

		assertEquals(7, AtomDetailParser.parseMfhdAtom(atoms.get(0)).sequence);

		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(atoms.get(1));
		assertEquals(2, tfhd.trackId);
		// Only default sample flags (0x20) are present, so no base data offset: -1 marks it
		// absent.
		assertEquals(0x20, tfhd.flags);
		assertEquals(0x01010000, tfhd.defaultSampleFlags);
		assertEquals(-1L, tfhd.baseDataOffset);

		TrunData trun = AtomDetailParser.parseTrunAtom(atoms.get(2));
		// 0xb00 means duration, size and composition offset per sample; no data offset or sample
		// flags, hence -1.
		assertEquals(0xb00, trun.flags);
		assertEquals(-1, trun.dataOffset);
		assertEquals(3, trun.records.size());
		// 40 ms in 100 ns units is 400000 and ctts 2 ms is 20000. The last sample runs to
		// lastTimecode: 120 - 80 = 40 ms.
		assertEquals(400000, trun.records.get(0).duration);
		assertEquals(1000, trun.records.get(0).size);
		assertEquals(20000, trun.records.get(0).ctts);
		assertEquals(-1, trun.records.get(0).sampleFlags);
		assertEquals(200, trun.records.get(2).size);
		assertEquals(400000, trun.records.get(2).duration);

		assertArrayEquals(new byte[]{0x24, 0x14, 0x14}, AtomDetailParser.parseSdtpAtom(atoms.get(3)).data);

		// Writing the parsed tree back gives the input bytes unchanged.
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));
	}

	// a DVR chunk edit: drop the atom that starts with given bytes, change another, write the nested tree
	@Test
	public void editNestedTreeAndWrite()
	{
		Atom moof = new Atom("moof");
		Atom mfhd = new Atom("mfhd");
		mfhd.setData(new byte[]{0, 0, 0, 0, 0, 0, 0, 1});
		moof.addAtom(mfhd);
		Atom uuidA = new Atom("uuid");
		uuidA.setData(new byte[]{1, 2, 3, 4});
		Atom uuidB = new Atom("uuid");
		uuidB.setData(new byte[]{5, 6, 7, 8});
		moof.addAtom(uuidA);
		moof.addAtom(uuidB);
		// getAtom matches the type and a data prefix, so 5, 6 selects the second uuid.
		assertSame(uuidB, moof.getAtom("uuid", new byte[]{5, 6}));
		// Drops only the uuid whose data begins 1, 2.
		moof.removeAtom("uuid", new byte[]{1, 2});
		((Atom)moof.getAtom("mfhd")).setData(new byte[]{0, 0, 0, 0, 0, 0, 0, 2});

		byte[] bytes = new AtomTreeToBytes().toBytes(moof);
		// moof header 8, mfhd 8 + 8, remaining uuid 8 + 4 = 36.
		assertEquals(8 + 16 + 12, bytes.length);
		assertArrayEquals(new byte[]{0, 0, 0, 36, 'm', 'o', 'o', 'f', 0, 0, 0, 16, 'm', 'f', 'h', 'd'}, Arrays.copyOf(bytes, 16));
		assertArrayEquals(new byte[]{0, 0, 0, 12, 'u', 'u', 'i', 'd', 5, 6, 7, 8}, Arrays.copyOfRange(bytes, 24, 36));

		IAtom read = new AtomBytesToTree().bytesToAtom(Arrays.copyOfRange(bytes, 24, 36));
		assertEquals("uuid", read.getId());
		assertArrayEquals(new byte[]{5, 6, 7, 8}, read.getData());
	}

	// a size beyond the data ends the parse; what came before stays
	@Test
	public void truncatedBoxEndsParse()
	{
		// A 12 byte free box, then an mdat claiming 40 bytes with only 9 present.
		byte[] bytes = {0, 0, 0, 12, 'f', 'r', 'e', 'e', 1, 2, 3, 4, 0, 0, 0, 40, 'm', 'd', 'a', 't', 9};
		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(1, root.getAtoms().size());
		assertEquals("free", root.getAtoms().get(0).getId());
		// The partial mdat is dropped whole, so only the free box is written back.
		assertArrayEquals(Arrays.copyOf(bytes, 12), new AtomTreeToBytes().toBytes(root));
	}
}
