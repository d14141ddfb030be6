package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// MediaWriterH264.writePackets opens its files with a hidden mode string, so these tests start behind it: the
// tracks are fed as writePackets feeds them and the sample table boxes are written as writeMOOVAtom writes them.
public class QTWriterContextTrackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	QTWriterContext context = new QTWriterContext();
	RandomAccessFile mp4;
	RandomAccessFile tmp;

	@Before
	public void open() throws Exception
	{
		mp4 = new RandomAccessFile(folder.newFile("out.mp4"), "rw");
		tmp = new RandomAccessFile(folder.newFile("out.mp4.tmp"), "rw");
		context.setTmpOut(tmp);
		mp4.write(new byte[8]);
	}

	@After
	public void close() throws Exception
	{
		mp4.close();
		tmp.close();
	}

	// the body (after the 8 byte header) of a box written to a file of its own
	byte[] box(String name, QTWriterContextTrack track) throws Exception
	{
		File file = folder.newFile(name + track.getTrackType());
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			if (name.equals("stts"))
				QTWriterUtils.writeAtomSTTS(out, context, track);
			else if (name.equals("ctts"))
				QTWriterUtils.writeAtomCTTS(out, context, track);
			else if (name.equals("stsc"))
				QTWriterUtils.writeAtomSTSC(out, context, track);
			else if (name.equals("stsz"))
				QTWriterUtils.writeAtomSTSZ(out, context, track);
			else if (name.equals("stco"))
				QTWriterUtils.writeAtomSTCO(out, context, track);
			else if (name.equals("stss"))
				QTWriterUtils.writeAtomSTSS(out, context, track);
			byte[] all = new byte[(int)out.length()];
			out.readFully(all);
			return all.length < 8 ? null : Arrays.copyOfRange(all, 8, all.length);
		}
	}

	static byte[] ints(int bytes, long... values)
	{
		byte[] out = new byte[values.length * bytes];
		for (int i = 0; i < values.length; i++)
			BufferUtils.longToByteArray(values[i], out, i * bytes, bytes);
		return out;
	}

	static byte[] table(long... values)
	{
		return ints(4, values);
	}

	void video(QTWriterContextTrack track, int size, boolean key, long ms, long ctts) throws Exception
	{
		track.addPacket(mp4, new byte[size], 0, size, key, track.millisToTimecode(ms), ctts);
	}

	void audio(QTWriterContextTrack track, int size, long ms) throws Exception
	{
		track.addPacket(mp4, new byte[size], 0, size, false, track.millisToTimecode(ms));
	}

	// interleaved audio and video: chunks form where the other track wrote in between
	@Test
	public void interleavedTracksToSampleTables() throws Exception
	{
		QTWriterContextTrack v = context.getVideoTrack();
		QTWriterContextTrack a = context.getAudioTrack();
		assertSame(v, context.getVideoTrack());
		assertEquals(90000, v.getTimescale());
		assertEquals(1000, a.getTimescale());

		video(v, 10, true, 0, 3000);
		audio(a, 4, 0);
		audio(a, 4, 23);
		video(v, 5, false, 40, 0);
		video(v, 5, false, 80, 0);
		audio(a, 6, 46);
		video(v, 8, true, 120, 0);
		assertEquals(50, mp4.length());
		context.flush(mp4);

		assertEquals(4, v.getTotalSampleCount());
		assertEquals(4 * 3600, v.getDuration());
		assertEquals(69, a.getDuration());
		assertEquals(160, context.getDuration());
		assertEquals(3, context.getNextTrackId());

		assertArrayEquals(table(0, 1, 4, 3600), box("stts", v));
		assertArrayEquals(table(0, 2, 1, 3000, 3, 0), box("ctts", v));
		assertArrayEquals(table(0, 3, 1, 1, 1, 2, 2, 1, 3, 1, 1), box("stsc", v));
		assertArrayEquals(table(0, 0, 4, 10, 5, 5, 8), box("stsz", v));
		byte[] stco = box("stco", v);
		assertArrayEquals(table(0, 3), Arrays.copyOf(stco, 8));
		assertArrayEquals(ints(8, 8, 26, 42), Arrays.copyOfRange(stco, 8, stco.length));
		assertArrayEquals(table(0, 2, 1, 4), box("stss", v));

		assertArrayEquals(table(0, 1, 3, 23), box("stts", a));
		assertNull(box("ctts", a));
		assertArrayEquals(table(0, 2, 1, 2, 1, 2, 1, 1), box("stsc", a));
		assertArrayEquals(ints(8, 18, 36), Arrays.copyOfRange(box("stco", a), 8, 24));
	}

	// more rows than a block holds: full blocks go to the temp file and are read back from there
	@Test
	public void tablesSpillToTempFile() throws Exception
	{
		QTWriterContextTrack a = context.getAudioTrack();
		int count = 4096 + 5;
		for (int i = 0; i < count; i++)
			audio(a, 1 + (i % 3), i * 20);
		context.flush(mp4);
		assertEquals(4096 * 4, tmp.length());

		byte[] stsz = box("stsz", a);
		assertArrayEquals(table(0, 0, count), Arrays.copyOf(stsz, 12));
		assertEquals(12 + 4 * count, stsz.length);
		for (int i = 0; i < count; i += 1000)
			assertEquals(1 + (i % 3), BufferUtils.byteArrayToInt(stsz, 12 + 4 * i, 4));
		assertEquals(3, BufferUtils.byteArrayToInt(stsz, 12 + 4 * (count - 1), 4));
		assertArrayEquals(table(0, 1, count, 20), box("stts", a));
		assertArrayEquals(table(0, 1, 1, count, 1), box("stsc", a));
	}

	// a sample description read back for appending, one 16 byte entry followed by zero padding
	@Test(timeout = 5000)
	public void codecConfigWithTrailingZeroPaddingCountsItsEntry()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setBytes(Arrays.copyOf(table(16, 0x61766331, 0, 0), 24));
		QTWriterContextTrack v = context.getVideoTrack();
		v.addCodecConfig(config);
		assertEquals(1, v.getCodecConfigCount());
	}
}
