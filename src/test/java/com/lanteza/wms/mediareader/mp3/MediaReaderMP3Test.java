package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediareader.ByteArrayReader;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3Bitstream;

import org.junit.Test;

// init() and open() find the file through RandomAccessReaderFactory with a hidden reader class name (and the ID3
// tags are read the same way), so the reader is set up here as open() sets it up, on an MP3 held in memory.
public class MediaReaderMP3Test
{
	// MPEG-1 layer III, 128kbps, 44.1kHz, joint stereo, no CRC: 417 byte frames
	static final byte[] HEADER = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40};
	/**
	 * 144 * 128000 / 44100 = 417.96, floored to 417 because the padding bit is clear.
	 */
	static final int FRAMESIZE = 417;

	static byte[] frame()
	{
		byte[] frame = new byte[FRAMESIZE];
		System.arraycopy(HEADER, 0, frame, 0, 4);
		return frame;
	}

	// ID3v2.3 tag (one TIT2 frame, 25 bytes), ten frames, ID3v1 tag
	static byte[] mp3File()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ID3v2 header: version 3.0, no flags and a syncsafe size of 15 for the TIT2 frame. The
		// tag spans 10 + 15 = 25 bytes.
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 15}, 0, 10);
		// TIT2 frame: a 10 byte header with size 5, then an encoding byte and four text bytes.
		out.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 0, 'T', 'e', 's', 't'}, 0, 15);
		for (int i = 0; i < 10; i++)
			out.write(frame(), 0, FRAMESIZE);
		// 128 byte ID3v1 tag starting with TAG. It is reported as tailOffset and is never sent as
		// a frame.
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		out.write(tag, 0, 128);
		return out.toByteArray();
	}

	static MediaReaderMP3 openReader(byte[] file) throws Exception
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		// ID3 tags are not read, yet headerOffset still lands past the ID3v2 tag.
		reader.readID3Tags = false;
		reader.fileStream = new ByteArrayReader(file);
		// Same order as open(): the wrapper reads ahead from fileStream, the bitstream reads
		// through the wrapper, and both are opened before readMetadata reads frames.
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(null, reader.fileStream, reader.readAheadSize, reader.readAheadTrigger);
		reader.fileStream.open();
		reader.fileReader.open();
		reader.bitstream = new MP3Bitstream(reader.fileReader);
		reader.readMetadata();
		return reader;
	}

	static List<AMFPacket> write(MediaReaderMP3 reader, PlaylistCursor cursor, long maxTC, PlaylistReaderWriteResults results)
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Eight stats slots: slot 0 collects bytes and slot 1 packets.
		reader.writePackets(packets, cursor, control, results, new long[8], null);
		return packets;
	}

	@Test
	public void metadataAndPackets() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		// 10 frames * 1152 samples / 44100 Hz = 261.2 ms, truncated to 261.
		assertEquals(261, reader.getDuration());
		assertEquals(44100, reader.frequency);
		assertEquals(128000, reader.bitrate);
		assertEquals(25, reader.headerOffset);
		assertEquals(128, reader.tailOffset);
		assertEquals(10, reader.maxFrames);
		assertEquals(2, reader.channels);
		assertEquals(1, reader.getMetadata().size());

		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = write(reader, cursor, 100, results);
		assertEquals(5, packets.size());
		// Frame n starts at n * 1152 / 44.1 ms, truncated. The packet at 104 is past maxTC 100, so
		// the first packet beyond the limit is still written.
		long[] timecodes = {0, 26, 52, 78, 104};
		for (int i = 0; i < 5; i++)
		{
			AMFPacket packet = packets.get(i);
			assertEquals(8, packet.getType());
			assertEquals(timecodes[i], packet.getAbsTimecode());
			assertEquals(FRAMESIZE + 1, packet.getSize());
			byte[] expected = new byte[FRAMESIZE + 1];
			// Each packet is one header byte plus the whole frame. 0x2f is the FLV audio byte for
			// MP3 (2), 44 kHz (3), 16 bit, stereo.
			expected[0] = 0x2f;
			System.arraycopy(frame(), 0, expected, 1, FRAMESIZE);
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getSize()));
		}
		assertFalse(results.isHitEnd());

		// without a limit one packet per pass; then the rest up to the ID3v1 tag
		packets = write(reader, cursor, 0, results);
		// maxTC 0 gives exactly one packet per call.
		assertEquals(1, packets.size());
		assertEquals(130, packets.get(0).getAbsTimecode());
		// Frames 6 to 9 remain; the last starts at 9 * 1152 / 44.1 = 235 ms.
		packets = write(reader, cursor, 10000, results);
		assertEquals(4, packets.size());
		assertEquals(235, packets.get(3).getAbsTimecode());
		assertTrue(results.isHitEnd());
	}

	// a position taken after some packets and restored later, as the file player does around a switch
	@Test
	public void streamPositionRoundTrip() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		PlaylistCursor cursor = new PlaylistCursor();
		write(reader, cursor, 50, new PlaylistReaderWriteResults());
		MP3StreamPosition position = (MP3StreamPosition)reader.getStreamPosition();
		// Packets 0, 26 and 52 were written, so the position is the fourth frame: sample 3456,
		// byte 25 + 3 * 417 = 1276.
		assertEquals(3 * 1152, position.getSample());
		assertEquals(25 + 3 * FRAMESIZE, position.getFilePos());

		write(reader, cursor, 10000, new PlaylistReaderWriteResults());
		reader.setStreamPosition(position);
		List<AMFPacket> packets = write(reader, cursor, 0, new PlaylistReaderWriteResults());
		assertEquals(1, packets.size());
		// The restored position replays the fourth frame: 3456 / 44.1 = 78 ms.
		assertEquals(78, packets.get(0).getAbsTimecode());
	}

	// seeking to the start goes back to the first frame after the ID3v2 tag
	@Test
	public void seekToStart() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		write(reader, new PlaylistCursor(), 10000, new PlaylistReaderWriteResults());
		// Time 0 maps to file position 25, past the ID3v2 tag, not to byte 0.
		PlaylistSeekResult result = reader.seek(0, 0);
		MP3StreamPosition position = (MP3StreamPosition)result.getStreamPos();
		assertEquals(25, position.getFilePos());
		assertEquals(0, position.getSample());
		assertEquals(0, result.getResultTimecode());
		reader.setStreamPosition(position);
		List<AMFPacket> packets = write(reader, new PlaylistCursor(), 0, new PlaylistReaderWriteResults());
		assertEquals(0, packets.get(0).getAbsTimecode());
		assertEquals(FRAMESIZE + 1, packets.get(0).getSize());
	}

	// a VBR file: duration and bit rate come from the Xing header in the first frame
	@Test
	public void xingHeader() throws Exception
	{
		byte[] file = mp3File();
		// The Xing header follows the 4 byte frame header and the 32 bytes of side info of an
		// MPEG-1 stereo frame.
		int xing = 25 + 4 + 32;
		// Flags 3 mean the frame count and the byte count are present: 100 frames and 0xa2e4 =
		// 41700 bytes.
		System.arraycopy(new byte[]{'X', 'i', 'n', 'g', 0, 0, 0, 3, 0, 0, 0, 100, 0, 0, (byte)0xa2, (byte)0xe4}, 0, file, xing, 16);
		MediaReaderMP3 reader = openReader(file);
		// 100 * 1152 / 44100 = 2.612 s, taken from the Xing frame count and not from the ten
		// frames present.
		assertEquals(2612, reader.getDuration());
		assertEquals(100, reader.maxFrames);
		// 41700 * 8 * 44100 / 115200 = 127706 bit/s.
		assertEquals(41700L * 8 * 44100 / (100 * 1152), reader.bitrate);
	}

	// MPEG-2 layer III, 80kbps, 22.05kHz, mono: 576 samples in 261 byte frames, no tags
	@Test
	public void mpeg2HalfRateMono() throws Exception
	{
		// 0xf3 is MPEG-2 layer III without CRC, 0x90 is 80 kbps at 22.05 kHz, 0xc0 is mono. 72 *
		// 80000 / 22050 = 261 byte frames.
		byte[] file = new byte[8 * 261];
		for (int i = 0; i < 8; i++)
			System.arraycopy(new byte[]{(byte)0xff, (byte)0xf3, (byte)0x90, (byte)0xc0}, 0, file, i * 261, 4);
		MediaReaderMP3 reader = openReader(file);
		// 8 * 576 / 22050 = 209 ms.
		assertEquals(209, reader.getDuration());
		assertEquals(1, reader.channels);
		List<AMFPacket> packets = write(reader, new PlaylistCursor(), 20, new PlaylistReaderWriteResults());
		assertEquals(2, packets.size());
		// 576 / 22.05 = 26 ms per frame.
		assertEquals(26, packets.get(1).getAbsTimecode());
		// 0x2a is MP3, 22 kHz, 16 bit, mono.
		assertEquals(0x2a, packets.get(1).getData()[0]);
		assertEquals(262, packets.get(1).getSize());
	}

	// a file without MPEG audio frames has no duration and gives no packets
	@Test
	public void noFramesNoDuration() throws Exception
	{
		try
		{
			// 2000 zero bytes hold no frame sync, so opening has to throw.
			openReader(new byte[2000]);
			fail();
		}
		catch (Exception e)
		{
		}
		// A reader never opened writes nothing and reports the end reached.
		MediaReaderMP3 reader = new MediaReaderMP3();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		assertTrue(write(reader, new PlaylistCursor(), 100, results).isEmpty());
		assertTrue(results.isHitEnd());
	}

	// the bytes written into a packet list are counted once in the stats, as by the stream writer
	@Test
	public void packetListCountsBytesOnce() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(100);
		long[] stats = new long[8];
		int total = reader.writePackets(new ArrayList<AMFPacket>(), new PlaylistCursor(), control, new PlaylistReaderWriteResults(), stats, null);
		// Five packets of 418 bytes = 2090, counted once in stats[0].
		assertEquals(5 * (FRAMESIZE + 1), total);
		assertEquals(total, stats[0]);
		assertEquals(5, stats[1]);
	}

	// the data rate in the metadata, put last, is in kbit/s: 4170 bytes in 261 ms, 124 kbit/s
	@Test
	public void metadataDataRateInKbits() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		AMFDataObj metadata = new AMFDataList((ByteBuffer)reader.getMetadata().get(0)).getObject(1);
		// 4170 * 8000 / 261 / 1024 = 124.8, truncated to 124.
		assertEquals(124, ((AMFDataItem)metadata.get(metadata.size() - 1)).longValue());
	}
}
